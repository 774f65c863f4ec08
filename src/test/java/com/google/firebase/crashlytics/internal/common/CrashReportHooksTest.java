/*
 * Robolectric tests for the Crashlytics hooks. They check how ANR exit records decide which stored
 * sessions are kept, that each core builder gives a logged null here, and how ReflectionHelper
 * finds fields and methods. openSession makes a session on disk with a chosen start time and an
 * optional custom key. anr registers a fake ANR exit with a given trace. controller() builds a
 * CrashlyticsController around a real report coordinator.
 */
package com.google.firebase.crashlytics.internal.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Context;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.crashlytics.internal.CrashlyticsNativeComponentDeferredProxy;
import com.google.firebase.crashlytics.internal.DevelopmentPlatformProvider;
import com.google.firebase.crashlytics.internal.analytics.UnavailableAnalyticsEventLogger;
import com.google.firebase.crashlytics.internal.breadcrumbs.DisabledBreadcrumbSource;
import com.google.firebase.crashlytics.internal.metadata.AnrUtils;
import com.google.firebase.crashlytics.internal.metadata.UserMetadata;
import com.google.firebase.crashlytics.internal.model.ImmutableList;
import com.google.firebase.crashlytics.internal.persistence.CrashlyticsReportPersistence;
import com.google.firebase.crashlytics.internal.persistence.PassFileStore;
import com.google.firebase.crashlytics.internal.settings.Settings;
import com.google.firebase.crashlytics.internal.settings.SettingsProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivityManager.ApplicationExitInfoBuilder;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import vng.com.sdk.internal.ReflectionHelper;

@RunWith(RobolectricTestRunner.class)
public class CrashReportHooksTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final PassFileStore fileStore = new PassFileStore(context);
    /**
     * Its executor runs each task directly on the calling thread, so nothing is left queued when a
     * test checks the files.
     */
    private final CrashlyticsBackgroundWorker backgroundWorker = new CrashlyticsBackgroundWorker(Runnable::run);

    /**
     * Fixed settings, returned at once and as an already completed task, so nothing waits on a
     * settings fetch.
     */
    private final SettingsProvider settings = new SettingsProvider() {
        @Override
        public Settings getSettingsSync() {
            return new Settings(Long.MAX_VALUE, new Settings.SessionData(8, 4), new Settings.FeatureFlagData(false, false, false),
                    3, 3600, 10, 1.2, 60);
        }

        @Override
        public Task<Settings> getSettingsAsync() {
            return Tasks.forResult(getSettingsSync());
        }
    };

    /**
     * Only report data capture, report persistence and their coordinator are real; every other
     * collaborator is passed as null.
     */
    private CrashlyticsController controller() {
        AppData appData = new AppData("1:1:android:1", "build-1", List.of(), null, context.getPackageName(), "325", "",
                new DevelopmentPlatformProvider(context));
        SessionReportingCoordinator coordinator = new SessionReportingCoordinator(
                new CrashlyticsReportDataCapture(context, null, appData, null, settings),
                new CrashlyticsReportPersistence(fileStore, settings, null), null, null, null, null);
        return new CrashlyticsController(context, backgroundWorker, null, null, fileStore, null, null, null, null,
                coordinator, null, null, null);
    }

    /**
     * The start-time file's modified time carries the session start. The tests compare it with the
     * ANR timestamp: the session started at 1,000,000 precedes the ANR at 2,000,000, and the one
     * started at 5,000,000 follows it.
     */
    private File openSession(String session, long startMillis, String customValue) throws Exception {
        File start = fileStore.getSessionFile(session, "start-time");
        // Fails here if the file already exists or its time can't be set, before the ANR logic
        // runs.
        assertTrue(start.createNewFile() && start.setLastModified(startMillis));
        if (customValue != null) {
            new UserMetadata(session, fileStore, backgroundWorker).setCustomKey("module", customValue);
        }
        return start.getParentFile();
    }

    /**
     * Adds one ANR exit record for this package to the ActivityManager shadow, with the trace
     * supplied as a stream.
     */
    private void anr(long timestamp, String trace) {
        shadowOf(context.getSystemService(ActivityManager.class)).addApplicationExitInfo(ApplicationExitInfoBuilder.newBuilder()
                .setReason(ApplicationExitInfo.REASON_ANR).setTimestamp(timestamp).setPid(4242)
                .setProcessName(context.getPackageName()).setImportance(100)
                .setTraceInputStream(new ByteArrayInputStream(trace.getBytes())).build());
    }

    @Test
    public void anrWhoseTraceMentionsTheSdkKeepsItsSession() throws Exception {
        File session = openSession("session-a", 1_000_000, null);
        anr(2_000_000, "\"main\" prio=5\n  at vng.com.sdk.internal.core.SdkCore.start(SdkCore.kt:12)\n");
        AtomicBoolean ran = new AtomicBoolean();
        // The last argument is a callback; each test expects it to have run.
        AnrUtils.INSTANCE.attachAnrEventsToSessions(context, fileStore, controller(), () -> ran.set(true));
        assertTrue(session.exists());
        assertTrue(ran.get());
    }

    @Test
    public void anrSessionsWithoutTheSdkAreDeletedUnlessAKeyMentionsIt() throws Exception {
        File keyed = openSession("session-keyed", 1_000_000, "vng.com.sdk.login");
        File plain = openSession("session-plain", 1_000_000, null);
        File later = openSession("session-later", 5_000_000, null);
        anr(2_000_000, "\"main\" prio=5\n  at android.os.MessageQueue.nativePollOnce(Native Method)\n");
        AtomicBoolean ran = new AtomicBoolean();
        AnrUtils.INSTANCE.attachAnrEventsToSessions(context, fileStore, controller(), () -> ran.set(true));
        assertTrue(keyed.exists());
        assertFalse(plain.exists());
        assertTrue(later.exists());
        assertTrue(ran.get());
    }

    @Test
    public void coreBuildersForOtherLibraryFormsEndInALoggedNull() {
        // Expects the nine-parameter constructor on the test classpath. All three builders, the
        // matching one included, must return null and log one throwable each.
        assertEquals(CrashlyticsVersion.VERSION_14, PassFirebaseCrashlytics.Companion.getCrashlyticsVersion().getValue());
        FirebaseApp app = FirebaseApp.initializeApp(context, new FirebaseOptions.Builder()
                .setApplicationId("1:1:android:1").setApiKey("key").setProjectId("project").build());
        DataCollectionArbiter arbiter = new DataCollectionArbiter(app);
        IdManager idManager = new IdManager(context, context.getPackageName(), null, arbiter);
        CrashlyticsNativeComponentDeferredProxy nativeComponent = new CrashlyticsNativeComponentDeferredProxy(handler -> { });
        ExecutorService executor = Executors.newSingleThreadExecutor();
        for (PassFirebaseCrashlytics builder : List.of(PassFirebaseCrashlytics13.instance, PassFirebaseCrashlytics14.instance,
                PassFirebaseCrashlytics16.instance)) {
            assertNull(builder.createCrashlyticsCore(app, idManager, nativeComponent, arbiter, new DisabledBreadcrumbSource(),
                    new UnavailableAnalyticsEventLogger(), fileStore, executor));
        }
        executor.shutdown();
        // logException logs under this tag, so three items with throwables mean one per builder.
        List<ShadowLog.LogItem> logged = ShadowLog.getLogsForTag("ExceptionExtensions");
        assertEquals(3, logged.size());
        logged.forEach(item -> assertNotNull(item.throwable));
    }

    @Test
    public void reflectionReadsFieldsAndCallsMethodsUpTheHierarchy() {
        // The parent of a session file is that session's directory; its own parent should be the
        // sessions root.
        File sessionDir = fileStore.getSessionFile("s", "x").getParentFile();
        // sessionsDir is looked up from PassFileStore, so this checks the walk up to superclass
        // fields.
        assertEquals(sessionDir.getParentFile(), ReflectionHelper.INSTANCE.getFieldValue(PassFileStore.class, "sessionsDir", fileStore));
        assertNull(ReflectionHelper.INSTANCE.getFieldValue(PassFileStore.class, "noSuchField", fileStore));
        // Field.get with a null target throws for an instance field, and getFieldValue turns that
        // into null.
        assertNull(ReflectionHelper.INSTANCE.getFieldValue(PassFileStore.class, "sessionsDir", null));
        try {
            assertEquals(sessionDir, ReflectionHelper.INSTANCE.invokeMethod(PassFileStore.class, "getSessionDir", fileStore, new Object[] {"s"}));
            // A static method, so the target is null.
            ImmutableList<?> list = (ImmutableList<?>) ReflectionHelper.INSTANCE.invokeMethod(ImmutableList.class, "from", null,
                    new Object[] {List.of("a")});
            assertEquals("a", list.get(0));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        // No getSessionDir accepts an Integer, so the lookup fails before any call.
        assertThrows(NoSuchMethodException.class,
                () -> ReflectionHelper.INSTANCE.invokeMethod(PassFileStore.class, "getSessionDir", fileStore, new Object[] {1}));
        // parseInt("x") throws inside the call; the test expects it wrapped in
        // InvocationTargetException, not unwrapped.
        assertThrows(InvocationTargetException.class,
                () -> ReflectionHelper.INSTANCE.invokeMethod(Integer.class, "parseInt", null, new Object[] {"x"}));
    }
}
