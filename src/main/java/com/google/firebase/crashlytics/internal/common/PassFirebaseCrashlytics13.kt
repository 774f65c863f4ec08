/*
 * Builds a Crashlytics core by reflection for the release whose core constructor takes eight
 * arguments, ending with the crash handler executor. A shared instance is created eagerly in the
 * companion object, and its init block runs dependency injection from the SDK core before the
 * subclass is used. Any exception from the reflective call is logged and turns into a null core
 * instead of being rethrown.
 */
package com.google.firebase.crashlytics.internal.common

import com.google.firebase.FirebaseApp
import com.google.firebase.crashlytics.internal.CrashlyticsNativeComponentDeferredProxy
import com.google.firebase.crashlytics.internal.analytics.AnalyticsEventLogger
import com.google.firebase.crashlytics.internal.breadcrumbs.BreadcrumbSource
import com.google.firebase.crashlytics.internal.persistence.PassFileStore
import vng.com.sdk.internal.core.SdkCore
import vng.com.sdk.internal.core.helper.extensions.ExceptionExtensions
import java.util.concurrent.ExecutorService

class PassFirebaseCrashlytics13 : PassFirebaseCrashlytics() {
  init {
    // Inject dependencies into this instance
    SdkCore.getInstance().getAppComponent().crashlyticsComponentBuilder().build().inject(this)
  }
  companion object {
    @JvmField
    val instance = PassFirebaseCrashlytics13()
  }

  override fun createCrashlyticsCore(
    app: FirebaseApp,
    idManager: IdManager,
    deferredNativeComponent: CrashlyticsNativeComponentDeferredProxy,
    arbiter: DataCollectionArbiter,
    breadcrumbSource: BreadcrumbSource,
    analyticsEventLogger: AnalyticsEventLogger,
    fileStore: PassFileStore,
    crashHandlerExecutor: ExecutorService
  ): CrashlyticsCore? {
    // The first declared constructor is taken whatever its visibility, and isAccessible lets a
    // non-public one be called; the argument order below must match its parameter order.
    val constructor = CrashlyticsCore::class.java.declaredConstructors[0]
    constructor.isAccessible = true
    return try {
      constructor.newInstance(
        app,
        idManager,
        deferredNativeComponent,
        arbiter,
        breadcrumbSource,
        analyticsEventLogger,
        fileStore, crashHandlerExecutor
      ) as CrashlyticsCore
    } catch (ex: Exception) {
      // A wrong constructor shape surfaces here as an exception, so the caller receives null.
      ExceptionExtensions.logException(ex)
      null
    }
  }
}
