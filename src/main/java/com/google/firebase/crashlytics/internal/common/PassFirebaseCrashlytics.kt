/*
 * Declares the hook that builds a CrashlyticsCore from the parts Crashlytics would otherwise wire
 * up itself, and records which constructor form of CrashlyticsCore the loaded library has.
 * Subclasses implement createCrashlyticsCore, whose nullable result lets a builder give null
 * instead of a core. crashlyticsVersion is computed on its first read and then kept for the
 * process.
 */
package com.google.firebase.crashlytics.internal.common

import com.google.firebase.FirebaseApp
import com.google.firebase.crashlytics.internal.CrashlyticsNativeComponentDeferredProxy
import com.google.firebase.crashlytics.internal.analytics.AnalyticsEventLogger
import com.google.firebase.crashlytics.internal.breadcrumbs.BreadcrumbSource
import com.google.firebase.crashlytics.internal.persistence.PassFileStore
import java.util.concurrent.ExecutorService

abstract class PassFirebaseCrashlytics {
  abstract fun createCrashlyticsCore(
    app: FirebaseApp,
    idManager: IdManager,
    deferredNativeComponent: CrashlyticsNativeComponentDeferredProxy,
    arbiter: DataCollectionArbiter,
    breadcrumbSource: BreadcrumbSource,
    analyticsEventLogger: AnalyticsEventLogger,
    fileStore: PassFileStore,
    crashHandlerExecutor: ExecutorService
  ): CrashlyticsCore?

  companion object {
    /** The loaded library's form, told by the parameter count of the constructor the subclasses call. */
    val crashlyticsVersion: Lazy<CrashlyticsVersion> = lazy {
      // Only the first declared constructor is read. A count of 8 gives VERSION_13 and 9 gives
      // VERSION_14; any other count, fewer than 8 included, falls to VERSION_16.
      when (CrashlyticsCore::class.java.declaredConstructors[0].parameterCount) {
        8 -> CrashlyticsVersion.VERSION_13
        9 -> CrashlyticsVersion.VERSION_14
        else -> CrashlyticsVersion.VERSION_16
      }
    }
  }
}
