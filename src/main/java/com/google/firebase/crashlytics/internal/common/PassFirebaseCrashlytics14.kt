/*
 * Builds a Crashlytics core by reflection for the release whose core also needs an app quality
 * sessions subscriber. The subscriber is created from the data collection arbiter and registered
 * with the FirebaseSessions component fetched from the app. The same subscriber object is then
 * passed as the ninth core constructor argument. Registration happens before the core exists, and
 * any Throwable, including a missing sessions library, is logged and yields null.
 */
package com.google.firebase.crashlytics.internal.common

import com.google.firebase.FirebaseApp
import com.google.firebase.crashlytics.internal.CrashlyticsNativeComponentDeferredProxy
import com.google.firebase.crashlytics.internal.analytics.AnalyticsEventLogger
import com.google.firebase.crashlytics.internal.breadcrumbs.BreadcrumbSource
import com.google.firebase.crashlytics.internal.persistence.PassFileStore
import vng.com.sdk.internal.ReflectionHelper
import vng.com.sdk.internal.core.SdkCore
import vng.com.sdk.internal.core.helper.extensions.ExceptionExtensions
import java.util.concurrent.ExecutorService

class PassFirebaseCrashlytics14 : PassFirebaseCrashlytics() {
    init {
        // Inject dependencies into this instance
        SdkCore.getInstance().getAppComponent().crashlyticsComponentBuilder().build().inject(this)
    }

    companion object {
        @JvmField
        val instance = PassFirebaseCrashlytics14()
    }

    override fun createCrashlyticsCore(app: FirebaseApp, idManager: IdManager, deferredNativeComponent: CrashlyticsNativeComponentDeferredProxy, arbiter: DataCollectionArbiter, breadcrumbSource: BreadcrumbSource, analyticsEventLogger: AnalyticsEventLogger, fileStore: PassFileStore, crashHandlerExecutor: ExecutorService): CrashlyticsCore? {
        return try {
            // Loaded by name, so if the sessions library is absent this throws
            // ClassNotFoundException, which the catch turns into a null result.
            val firebaseSessionsClass = Class.forName("com.google.firebase.sessions.FirebaseSessions")
            val firebaseSession = app[firebaseSessionsClass]
            val appQualitySessionSubscriberConstructor = CrashlyticsAppQualitySessionsSubscriber::class.java.declaredConstructors[0]
            appQualitySessionSubscriberConstructor.isAccessible = true
            val appQualitySessionSubscriberObject = appQualitySessionSubscriberConstructor.newInstance(arbiter)
            // Registers on the instance taken from the app; the core below must get this same
            // subscriber object so both sides share it.
            ReflectionHelper.invokeMethod(firebaseSessionsClass, "register", firebaseSession, arrayOf<Any>(appQualitySessionSubscriberObject))
            val crashlyticsCoreConstructor = CrashlyticsCore::class.java.declaredConstructors[0]
            crashlyticsCoreConstructor.isAccessible = true
            crashlyticsCoreConstructor.newInstance(app, idManager, deferredNativeComponent, arbiter, breadcrumbSource, analyticsEventLogger, fileStore, crashHandlerExecutor, appQualitySessionSubscriberObject) as CrashlyticsCore
        } catch (ex: Throwable) {
            ExceptionExtensions.logException(ex)
            null
        }
    }
}
