/*
 * Holds the process's single SdkCore, created on the first getInstance call, which builds the
 * Dagger AppComponent once. The Crashlytics hooks get a CrashlyticsComponent through
 * AppComponent's builder and use its inject methods to have their members filled.
 */
package vng.com.sdk.internal.core

import com.google.firebase.crashlytics.internal.common.PassFirebaseCrashlytics13
import com.google.firebase.crashlytics.internal.common.PassFirebaseCrashlytics14
import com.google.firebase.crashlytics.internal.common.PassFirebaseCrashlytics16
import dagger.Component
import dagger.Subcomponent

/** The SDK's core: one per process, holding the Dagger graph. */
class SdkCore private constructor() {
  /**
   * Built together with the instance, so every caller shares one graph.
   */
  private val appComponent: AppComponent = DaggerAppComponent.create()

  fun getAppComponent(): AppComponent = appComponent

  companion object {
    /**
     * Kotlin's lazy is synchronized by default, so concurrent first calls still create only one
     * SdkCore.
     */
    private val sdkCore by lazy { SdkCore() }

    fun getInstance(): SdkCore = sdkCore
  }
}

@Component
interface AppComponent {
  fun crashlyticsComponentBuilder(): CrashlyticsComponent.Builder
}

@Subcomponent
interface CrashlyticsComponent {
  fun inject(target: PassFirebaseCrashlytics13)

  fun inject(target: PassFirebaseCrashlytics14)

  fun inject(target: PassFirebaseCrashlytics16)

  @Subcomponent.Builder
  interface Builder {
    fun build(): CrashlyticsComponent
  }
}
