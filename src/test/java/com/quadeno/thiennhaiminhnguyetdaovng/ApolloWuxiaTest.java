/*
 * Robolectric tests for the game's ApolloWuxia activity and for PhotoView, driven through their
 * public and static entry points. launch() builds the activity from a VIEW intent with an optional
 * deep link and runs it to resumed. Effects are read back from Android shadows and from ShadowLog.
 * Unity messages appear there as "UnitySendMessage Object.Method(arg)" lines tagged UnityPlayer,
 * which unityMessages() lists in order.
 */
package com.quadeno.thiennhaiminhnguyetdaovng;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.INTERNET;
import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.READ_PHONE_STATE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Looper;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.view.WindowManager;

import com.tencent.tmgp.wuxia.PhotoView;
import com.vasd.pandora.srp.ScreenRecordAssistant;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class ApolloWuxiaTest {
    /**
     * The app's own link scheme. Launching with LINK + "7" is expected to make GetDeepLinkParam
     * return "/event/7", the URI's path.
     */
    private static final String LINK = "com.quadeno.thiennhaiminhnguyetdaovng://open/event/";

    private static ActivityController<ApolloWuxia> launch(String uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        if (uri != null) {
            intent.setData(Uri.parse(uri));
        }
        // setup() takes the activity through create, start, resume and visible.
        return Robolectric.buildActivity(ApolloWuxia.class, intent).setup();
    }

    private static List<String> logs(String tag) {
        // ShadowLog keeps entries in order, so the list comparisons below check both count and
        // order.
        return ShadowLog.getLogsForTag(tag).stream().map(log -> log.msg).collect(Collectors.toList());
    }

    private static List<String> unityMessages() {
        return logs("UnityPlayer");
    }

    /**
     * Encodes the way PhotoView does, PNG and then base64 with NO_WRAP, so expected messages can
     * be compared character for character.
     */
    private static String png(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }

    @Test
    public void launchLaysOutIntoTheNotchStartsTheSdksAndLooksUpTheAdId() {
        // Clears the cached ad id so the launch must look it up again. The lookup runs on the
        // paused AsyncTask executor, so GetGAID is still empty until runAll and the main looper
        // are run.
        ReflectionHelpers.setStaticField(ApolloWuxia.class, "s_gaid", "");
        PausedExecutorService background = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(background);
        ApolloWuxia activity = launch(LINK + "7").get();
        assertEquals("", ApolloWuxia.GetGAID());
        background.runAll();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES,
                activity.getWindow().getAttributes().layoutInDisplayCutoutMode);
        assertTrue(logs("GCloudAppLifecycle").containsAll(List.of("onCreate", "onStart", "onResume")));
        assertTrue(logs("PermissionManager").contains("Init ApolloWuxia"));
        assertTrue(logs("INTLSDK").contains("initialize ApolloWuxia"));
        // Launch is expected to ask for INTERNET and coarse location under request code 100.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(100, request.requestCode);
        assertArrayEquals(new String[] {INTERNET, ACCESS_COARSE_LOCATION}, request.requestedPermissions);
        assertEquals("/event/7", ApolloWuxia.GetDeepLinkParam());
        // Parsing and printing it as a UUID must give the same text, so the id must be in
        // canonical lowercase UUID form.
        assertEquals(ApolloWuxia.GetGAID(), UUID.fromString(ApolloWuxia.GetGAID()).toString());
    }

    @Test
    public void lifecycleIsForwardedOnceGCloudIsInitialised() {
        // Resets the static flag so the activity starts with GCloud not initialised; onNewIntent
        // before InitGCloud must not be forwarded.
        ReflectionHelpers.setStaticField(ApolloWuxia.class, "isGCloundInit", false);
        ActivityController<ApolloWuxia> controller = Robolectric.buildActivity(ApolloWuxia.class).create();
        controller.get().onNewIntent(new Intent());
        assertFalse(logs("GCloudAppLifecycle").contains("onNewIntent"));

        // After InitGCloud, onStart is expected in the lifecycle log although the controller has
        // only been created, and TDataMaster is loaded through PluginUtils.
        ApolloWuxia.InitGCloud();
        assertTrue(logs("PluginUtils").contains("loadLibrary TDataMaster: no native plug-in in this build"));
        assertTrue(logs("GCloudAppLifecycle").contains("onStart"));
        controller.get().onNewIntent(new Intent());
        controller.start().resume().pause().stop().destroy();
        assertTrue(logs("GCloudAppLifecycle").containsAll(List.of("onNewIntent", "onResume", "onPause", "onStop", "onDestroy")));
    }

    @Test
    public void permissionStatusRequestsAndResults() {
        ApolloWuxia activity = launch(null).get();
        // Expected codes: 0 when not granted without a rationale, 2 when not granted with a
        // rationale to show, 1 once granted.
        assertEquals(0, activity.GetPermissionStatus(CAMERA));
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(CAMERA, true);
        assertEquals(2, activity.GetPermissionStatus(CAMERA));
        shadowOf(activity.getApplication()).grantPermissions(CAMERA);
        assertEquals(1, activity.GetPermissionStatus(CAMERA));

        // Expected to request external storage read and write under code 888.
        activity.RequestPermissionsBeforeLogin();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(888, request.requestCode);
        assertArrayEquals(new String[] {READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
        ApolloWuxia.RequestPermission(READ_PHONE_STATE);
        assertArrayEquals(new String[] {READ_PHONE_STATE}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        // CAMERA was granted above, so no new request is expected and the last one still names
        // READ_PHONE_STATE.
        ApolloWuxia.RequestPermission(CAMERA);
        assertEquals(READ_PHONE_STATE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        // Code 100 results are only logged to INTLSDK, with the permission and result arrays as
        // text; Unity gets nothing.
        activity.onRequestPermissionsResult(100, new String[] {INTERNET}, new int[] {PackageManager.PERMISSION_DENIED});
        assertTrue(unityMessages().isEmpty());
        assertTrue(logs("INTLSDK").contains("onRequestPermissionsResult 100 [" + INTERNET + "] [-1]"));
        // Code 888 results go to PermissionManager.JniCallback as name_code: the granted one with
        // _1, the denied one with _2. Only the granted READ_PHONE_STATE also reaches
        // PolicyConfirmPanel.ReqPermissionDone.
        activity.onRequestPermissionsResult(888, new String[] {READ_PHONE_STATE, CAMERA},
                new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        assertEquals(List.of(
                "UnitySendMessage PermissionManager.JniCallback(" + READ_PHONE_STATE + "_1)",
                "UnitySendMessage PolicyConfirmPanel.ReqPermissionDone(" + READ_PHONE_STATE + "_1)",
                "UnitySendMessage PermissionManager.JniCallback(" + CAMERA + "_2)"), unityMessages());
    }

    @Test
    public void deepLinkComesFromTheLaunchOrANewIntent() {
        ActivityController<ApolloWuxia> controller = launch(null);
        // Launched without data, the link reads as an empty string, not null.
        assertEquals("", ApolloWuxia.GetDeepLinkParam());
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(LINK + "9")));
        assertEquals("/event/9", ApolloWuxia.GetDeepLinkParam());
        // Two identical messages are expected: one from the new intent and one from this explicit
        // call.
        ApolloWuxia.PassDeepLinkParamToUnity();
        assertEquals(List.of("UnitySendMessage GamePortal.PassDeepLinkParamToUnity(/event/9)",
                "UnitySendMessage GamePortal.PassDeepLinkParamToUnity(/event/9)"), unityMessages());
    }

    @Test
    public void configurationFocusAndResumeReachUnityAndTheRecorder() {
        ActivityController<ApolloWuxia> controller = launch(null);
        // A configuration change is expected to send one argument-less message to GamePortal.
        controller.get().onConfigurationChanged(new Configuration(controller.get().getResources().getConfiguration()));
        assertEquals(List.of("UnitySendMessage GamePortal.OnAndroidConfigurationChanged()"), unityMessages());
        // Losing focus is expected to turn the recorder off, and the later resume to turn it back
        // on.
        controller.windowFocusChanged(false);
        assertFalse(ScreenRecordAssistant.recorderEnabled);
        controller.pause().resume().postResume();
        assertTrue(ScreenRecordAssistant.recorderEnabled);
    }

    @Test
    public void batteryLevelAndChargingStateComeFromTheBatteryBroadcast() {
        ApolloWuxia activity = launch(null).get();
        // Before any battery broadcast the level reads 0 and charging false. A sticky broadcast
        // with level 57 and status FULL then gives 57 and true, so a full battery counts as
        // charging.
        assertEquals(0, ApolloWuxia.GetBatteryLevel(activity));
        assertFalse(ApolloWuxia.GetBatteryChargingState(activity));
        activity.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 57)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_FULL));
        assertEquals(57, ApolloWuxia.GetBatteryLevel(activity));
        assertTrue(ApolloWuxia.GetBatteryChargingState(activity));
    }

    @Test
    public void takePhotoSendsTheCameraPictureToUnityAndFaceDetectFindsItsFace() {
        ApolloWuxia activity = launch(null).get();
        activity.TakePhoto();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(PhotoView.class.getName(), started.getComponent().getClassName());
        // Started from the intent ApolloWuxia sent, PhotoView fires the capture intent as soon as
        // it is created.
        PhotoView photoView = Robolectric.buildActivity(PhotoView.class, started).setup().get();
        Intent camera = shadowOf(photoView).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // A 40 by 40 white picture with a black block at x 10 to 29 and y 8 to 23, 20 pixels wide
        // and 16 tall.
        Bitmap picture = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.WHITE);
        for (int y = 8; y < 24; y++) {
            for (int x = 10; x < 30; x++) {
                picture.setPixel(x, y, Color.BLACK);
            }
        }
        // The picture comes back as the "data" extra, which PhotoView encodes and sends before it
        // finishes.
        shadowOf(photoView).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("data", picture));
        assertTrue(photoView.isFinishing());
        String base64 = png(picture);
        assertEquals(List.of("UnitySendMessage GamePortal.OnTakePhoto(" + base64 + ")"), unityMessages());

        // The expected centre (20, 16) is the block's centre, ((10 + 30) / 2, (8 + 24) / 2). SizeY
        // is 20 although the block is 16 tall. The string must match exactly.
        assertEquals("CenterX: 20.000000, CenterY: 16.000000, SizeX: 20.000000, SizeY 20.000000", activity.FaceDetect(base64));
    }

    @Test
    public void cancelledPhotoSendsNothing() {
        PhotoView photoView = Robolectric.buildActivity(PhotoView.class).setup().get();
        Intent camera = shadowOf(photoView).getNextStartedActivity();
        // A cancelled result with null data leaves no picture, so PhotoView only finishes.
        shadowOf(photoView).receiveResult(camera, Activity.RESULT_CANCELED, null);
        assertTrue(photoView.isFinishing());
        assertTrue(unityMessages().isEmpty());
    }

    @Test
    public void faceDetectFindsNoFaceInAPlainOrUndecodableImage() {
        ApolloWuxia activity = launch(null).get();
        Bitmap plain = Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888);
        plain.eraseColor(Color.GRAY);
        // A uniform grey image gives an empty string and logs "face num : 0". Bytes that are not
        // an image also give an empty string.
        assertEquals("", activity.FaceDetect(png(plain)));
        assertTrue(logs("Face Detect").contains("face num : 0"));
        assertEquals("", activity.FaceDetect(Base64.encodeToString("not an image".getBytes(), Base64.NO_WRAP)));
    }

    @Test
    public void deviceQueries() throws Exception {
        ApolloWuxia activity = launch(null).get();
        File data = activity.getFilesDir();
        // registerStats takes total, free and available block counts. The expected result, 10 ×
        // BLOCK_SIZE, uses the available count, not the free one.
        ShadowStatFs.registerStats(data, 100, 20, 10);
        assertEquals(10L * ShadowStatFs.BLOCK_SIZE, activity.GetFreeDiskSpace(data.getPath()));
        assertEquals("127.0.0.1", activity.parseHostGetIPAddress("localhost"));
        // .invalid names never resolve, so null is expected rather than an exception.
        assertNull(activity.parseHostGetIPAddress("no-such-host.invalid"));
        assertTrue(activity.IsAppInstalled(activity.getPackageName()));
        assertFalse(activity.IsAppInstalled("com.example.not.installed"));
    }

    @Test
    public void imsiIsTheSubscriberIdOrEmpty() {
        ApolloWuxia activity = launch(null).get();
        shadowOf(activity.getApplication()).grantPermissions(READ_PHONE_STATE);
        // With the permission granted but no subscriber id set, an empty string is expected, not
        // null.
        assertEquals("", ApolloWuxia.GetIMSI(activity));
        shadowOf(activity.getSystemService(TelephonyManager.class)).setSubscriberId("452040000000001");
        assertEquals("452040000000001", ApolloWuxia.GetIMSI(activity));
    }

    @Test
    public void saveToAlbumCopiesTheFileIntoTheMediaStore() throws Exception {
        ApolloWuxia activity = launch(null).get();
        File source = new File(activity.getCacheDir(), "shot.png");
        Files.write(source.toPath(), new byte[] {1, 2, 3});
        // Expected to insert a MediaStore image row named "shot_1.png", with MIME type image/png
        // under DCIM/Wuxia, then clear IS_PENDING with an update. A missing source file gives
        // false.
        assertTrue(activity.SaveToAlbum(source.getPath(), "shot_1", "png"));
        ContentValues saved = shadowOf(activity.getContentResolver()).getInsertStatements().get(0).getContentValues();
        assertEquals("shot_1.png", saved.getAsString(MediaStore.Images.Media.DISPLAY_NAME));
        assertEquals("image/png", saved.getAsString(MediaStore.Images.Media.MIME_TYPE));
        assertEquals("DCIM/Wuxia", saved.getAsString(MediaStore.Images.Media.RELATIVE_PATH));
        assertEquals(0, (int) shadowOf(activity.getContentResolver()).getUpdateStatements().get(0)
                .getContentValues().getAsInteger(MediaStore.Images.Media.IS_PENDING));

        assertFalse(activity.SaveToAlbum(new File(activity.getCacheDir(), "missing.png").getPath(), "shot_2", "png"));
    }

    @Test
    public void weiboShareResultReachesUnity() {
        ActivityController<ApolloWuxia> controller = launch(null);
        // Request code 1 with _weibo_resp_errcode 0, 1 or 2 maps to success, cancel or failed.
        // Code 7 and a null intent send nothing.
        for (int code : new int[] {0, 1, 2, 7}) {
            controller.get().onActivityResult(1, Activity.RESULT_OK, new Intent().putExtra("_weibo_resp_errcode", code));
        }
        controller.get().onActivityResult(1, Activity.RESULT_OK, null);
        assertEquals(List.of("UnitySendMessage GamePortal.OnWbShareCallback(success)",
                "UnitySendMessage GamePortal.OnWbShareCallback(cancel)",
                "UnitySendMessage GamePortal.OnWbShareCallback(failed)"), unityMessages());
    }

    @Test
    public void safeAreaIsNullWithoutACutout() {
        // The default Robolectric window has no display cutout, so no safe area is expected.
        assertNull(launch(null).get().GetSafeArea());
    }

    @Test
    public void audioReceiverHearsTheHeadsetUntilUnregistered() {
        ApolloWuxia activity = launch(null).get();
        activity.registerAudioReceiver();
        // Idling the main looper delivers the broadcast. Only the state 1 event sent while
        // registered should be logged; the one after unregistering is not heard.
        activity.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        shadowOf(Looper.getMainLooper()).idle();
        activity.unregisterAudioReceiver();
        activity.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("headset state 1"), logs("QSAudioListener"));
    }

    @Test
    public void restartAppSchedulesTheLauncherAndKillsTheProcess() {
        ApolloWuxia activity = launch(null).get();
        // Expected to schedule an alarm that relaunches ApolloWuxia, finish the activity and kill
        // the current process.
        activity.restartApp();
        AlarmManager alarms = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        Intent relaunch = shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent();
        assertEquals(ApolloWuxia.class.getName(), relaunch.getComponent().getClassName());
        assertTrue(activity.isFinishing());
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    @Test
    public void jumpToOtherAppAndClipboard() {
        ApolloWuxia activity = launch(null).get();
        // The URL is expected to be opened with a VIEW intent carrying FLAG_ACTIVITY_NEW_TASK.
        activity.JumpToOtherApp("https://example.com/page");
        Intent jump = shadowOf(activity).getNextStartedActivity();
        assertEquals(Uri.parse("https://example.com/page"), jump.getData());
        assertTrue((jump.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        ApolloWuxia.WriteStringToClipboard("invite-42");
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("invite-42", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void pluginsLoadThroughTheGCloudLoader() {
        // The loader is expected to log the plug-in name with the no-plug-in message and nothing
        // else under PluginUtils.
        ApolloWuxia.loadPluginByReflection("INTLCore");
        assertEquals(List.of("loadLibrary INTLCore: no native plug-in in this build"), logs("PluginUtils"));
    }
}
