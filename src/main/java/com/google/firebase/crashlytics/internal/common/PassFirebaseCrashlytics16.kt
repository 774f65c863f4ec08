/*
 * Builds a Crashlytics core by reflection for the release whose core constructor adds a sessions
 * subscriber and a remote config proxy. The subscriber is created from the arbiter and file store
 * and registered statically on FirebaseSessionsDependencies. Next, the private componentRuntime
 * field of the app is read to get a deferred remote config interop, which is wrapped in a
 * RemoteConfigDeferredProxy. Both objects become the last two core constructor arguments.
 * Exceptions are logged and give null, while errors that are not Exception subclasses propagate.
 */
package com.google.firebase.crashlytics.internal.common

import com.google.firebase.FirebaseApp
import com.google.firebase.components.ComponentRuntime
import com.google.firebase.crashlytics.internal.CrashlyticsNativeComponentDeferredProxy
import com.google.firebase.crashlytics.internal.analytics.AnalyticsEventLogger
import com.google.firebase.crashlytics.internal.breadcrumbs.BreadcrumbSource
import com.google.firebase.crashlytics.internal.persistence.PassFileStore
import com.google.firebase.remoteconfig.interop.FirebaseRemoteConfigInterop
import vng.com.sdk.internal.ReflectionHelper
import vng.com.sdk.internal.core.SdkCore
import vng.com.sdk.internal.core.helper.extensions.ExceptionExtensions
import java.util.concurrent.ExecutorService

class PassFirebaseCrashlytics16 : PassFirebaseCrashlytics() {
    init {
        // Inject dependencies into this instance
        SdkCore.getInstance().getAppComponent().crashlyticsComponentBuilder().build().inject(this)
    }

    companion object {
        @JvmField
        val instance = PassFirebaseCrashlytics16()
    }

    override fun createCrashlyticsCore(app: FirebaseApp, idManager: IdManager, deferredNativeComponent: CrashlyticsNativeComponentDeferredProxy, arbiter: DataCollectionArbiter, breadcrumbSource: BreadcrumbSource, analyticsEventLogger: AnalyticsEventLogger, fileStore: PassFileStore, crashHandlerExecutor: ExecutorService): CrashlyticsCore? {
        return try {
            val appQualitySessionSubscriberConstructor = CrashlyticsAppQualitySessionsSubscriber::class.java.declaredConstructors[0]
            appQualitySessionSubscriberConstructor.isAccessible = true
            val appQualitySessionSubscriberObject = appQualitySessionSubscriberConstructor.newInstance(arbiter, fileStore)
            val firebaseSessionsDependenciesClass = Class.forName("com.google.firebase.sessions.api.FirebaseSessionsDependencies")
            // A null receiver makes this a static call, unlike the instance call on
            // FirebaseSessions used for the fourteen variant.
            ReflectionHelper.invokeMethod(firebaseSessionsDependenciesClass, "register", null, arrayOf<Any>(appQualitySessionSubscriberObject))
            // A null or wrongly typed field value makes this cast throw, which the catch below
            // turns into a null core.
            val componentRuntime = ReflectionHelper.getFieldValue(app.javaClass, "componentRuntime", app) as ComponentRuntime
            val remoteConfigDeferredProxyClass = Class.forName("com.google.firebase.crashlytics.internal.RemoteConfigDeferredProxy")
            val remoteConfigDeferredProxyConstructor = remoteConfigDeferredProxyClass.declaredConstructors[0]
            remoteConfigDeferredProxyConstructor.isAccessible = true
            // getDeferred hands back a Deferred handle rather than the interop itself, so the
            // proxy is built even before remote config is available.
            val remoteConfigDeferredProxy = remoteConfigDeferredProxyConstructor.newInstance(componentRuntime.getDeferred(FirebaseRemoteConfigInterop::class.java))
            val crashlyticsCoreConstructor = CrashlyticsCore::class.java.declaredConstructors[0]
            crashlyticsCoreConstructor.isAccessible = true
            crashlyticsCoreConstructor.newInstance(app, idManager, deferredNativeComponent, arbiter, breadcrumbSource, analyticsEventLogger, fileStore, crashHandlerExecutor, appQualitySessionSubscriberObject, remoteConfigDeferredProxy) as CrashlyticsCore
        } catch (ex: Exception) {
            ExceptionExtensions.logException(ex)
            null
        }
    }
}
