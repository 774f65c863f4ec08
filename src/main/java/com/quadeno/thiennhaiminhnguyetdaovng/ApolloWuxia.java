/*
 * Hosts a Unity game on Android and gives the game's script side a set of device services:
 * permission requests, deep links, battery and disk queries, face detection, album saving,
 * clipboard, safe area and app launching. Native plugins load when the class loads, and onCreate
 * then registers lifecycle observers, requests permissions, initialises the SDKs and starts an
 * asynchronous advertising-ID lookup. Each Activity lifecycle callback is passed on to
 * GCloudAppLifecycle, but only once the shared static flag isGCloundInit is set by onStart or
 * InitGCloud. Results go back to Unity in two ways: as return values of public methods, or pushed
 * with UnitySendMessage to named game objects such as GamePortal and PermissionManager. Several
 * static helpers read curActivity, so they work only after onCreate has stored it.
 */
package com.quadeno.thiennhaiminhnguyetdaovng;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.media.FaceDetector;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.Log;
import android.view.DisplayCutout;
import android.view.View;
import android.view.WindowInsets;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.multidex.MultiDex;

import com.gcore.gcloud.plugin.GCloudAppLifecycle;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.intlgame.api.INTLSDK;
import com.qsgame.QSAudioListener;
import com.qsgame.qsvideolib.QSVideoInterface;
import com.sina.weibo.sdk.share.WbShareCallback;
import com.tencent.gcloud.permissionmanager.PermissionManager;
import com.tencent.tmgp.wuxia.NotchScreenAdapter;
import com.tencent.tmgp.wuxia.PhotoView;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;
import com.vasd.pandora.srp.ScreenRecordAssistant;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

public class ApolloWuxia extends UnityPlayerActivity implements WbShareCallback
{
    /**
     * Tries PluginUtils.loadLibrary through reflection first, so the build still compiles and runs
     * without a direct reference to that class. If any Exception comes from the lookup or the
     * call, including a wrapped failure from inside loadLibrary, it falls back to
     * System.loadLibrary with the same name.
     */
    public static void loadPluginByReflection(String pluginName) {
        try {
            Class<?> pluginUtilsClass = Class.forName("com.gcore.gcloud.plugin.PluginUtils");
            Method loadLibraryMethod = pluginUtilsClass.getDeclaredMethod("loadLibrary",String.class);
            loadLibraryMethod.invoke(pluginUtilsClass,pluginName);
        } catch (Exception e){
            e.printStackTrace();
            try {
                System.loadLibrary(pluginName);
            }catch (Exception e2){
                e2.printStackTrace();
            }
        }
    }
    static {
        // Runs once, when the class is first loaded and before any onCreate. The libraries load in
        // the listed order, so a later plugin can link against symbols from an earlier one.
        loadPluginByReflection("PluginCrosCurl");

        loadPluginByReflection("gcloud");

        loadPluginByReflection("permission_manager");

        loadPluginByReflection("INTLFoundation");

        loadPluginByReflection("INTLCore");

        loadPluginByReflection("INTLUnityAdapter");
        
    }
    /**
     * Requests made with this code are reported to Unity one by one in onRequestPermissionsResult;
     * requests made with INTLPermissionRequestCode are only passed on to the SDKs.
     */
    private static final int PermissionRequestCode=888;
    /**
     * Silently does nothing for a null activity or list, and skips null entries. It requests only
     * the permissions not yet granted, and calls requestPermissions only when at least one is
     * left. So when every permission is already granted, no dialog appears and
     * onRequestPermissionsResult never fires, which means Unity gets no JniCallback for those
     * permissions.
     */
    private static void RequestPermission(Activity act, List<String> PermissionList,int code ){
        if( act == null || PermissionList==null )
            return;
        List<String> notGrantedList = new ArrayList<String>();
        for(int i=0;i< PermissionList.size();i++){
            String key = PermissionList.get(i);
            if(key!=null ) {
                if( ContextCompat.checkSelfPermission( act.getApplicationContext(), key) != PackageManager.PERMISSION_GRANTED){
                    notGrantedList.add(key);
                }
            }
        }
        if(notGrantedList.size()> 0 )
        {
            ActivityCompat.requestPermissions(act,  notGrantedList.toArray( new String[notGrantedList.size()]), code);
        }
    }

    private static void INTLRequestDynamicPermissions() {
        List<String> PermissionList = new ArrayList<String>();
        PermissionList.add(android.Manifest.permission.INTERNET);
        PermissionList.add(android.Manifest.permission.ACCESS_COARSE_LOCATION);
        // curActivity must already be set here, otherwise RequestPermission returns at once;
        // onCreate assigns it before calling this.
        RequestPermission(curActivity, PermissionList, INTLPermissionRequestCode);
    }
    /**
     * Holds the most recent instance from onCreate. The static helpers that take no Activity
     * argument, such as RequestPermission(String) and WriteStringToClipboard, use it.
     */
    private static Activity curActivity=null;
    private static Bundle curBundle=null;
    /**
     * Created lazily on the first registerAudioReceiver call and then reused by later register and
     * unregister calls.
     */
    private QSAudioListener listener;

    /**
     * Gates every forwarded lifecycle call except onCreate. InitGCloud and onStart set it to true,
     * and nothing shown ever resets it.
     */
    private static boolean isGCloundInit=false;
    /**
     * Path of the latest launching or new intent's URI, or "" when there is no intent or no data
     * URI. Unity reads it by pull through GetDeepLinkParam or receives it by push through
     * PassDeepLinkParamToUnity.
     */
    private static String deepLinkPath;
    private static final int INTLPermissionRequestCode = 100;

    /**
     * Returns 1 when the permission is granted, and always 1 below API 23, where permissions are
     * granted at install time. When it is not granted, it returns 2 if the system says a rationale
     * should be shown, and 0 if not. Android's "0" case covers both a permission never asked for
     * and one denied with "don't ask again".
     */
    public  int GetPermissionStatus(String Permission) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this, Permission) != PackageManager.PERMISSION_GRANTED) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, Permission)) {
                    return 2;//not granted
                } else {
                    return 0;//denied
                }
            } else {
                return 1;//granted
            }
        }
        return 1;//granted
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // All SDKs receive every result whatever the request code, in this order. Only results for
        // PermissionRequestCode are then reported to Unity.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        GCloudAppLifecycle.Instance.onRequestPermissionsResult(requestCode, permissions, grantResults);
        QSVideoInterface.onRequestPermissionsResult(requestCode,permissions,grantResults);
        PermissionManager.Instance.onRequestPermissionsResult(requestCode, permissions, grantResults);
        INTLSDK.onRequestPermissionsResult(requestCode,permissions,grantResults);
        if(PermissionRequestCode== requestCode){
            for (int i = 0; i < permissions.length; i++) {
                int status=1;//granted
                if(grantResults[i] == PackageManager.PERMISSION_GRANTED)
                {
                    status=1;//granted
                }
                else{
                    status=2;//denied
                }
                // Produces "<permission>_<status>" with 1 for granted and 2 for denied. For
                // example, a denied phone-state request yields
                // "android.permission.READ_PHONE_STATE_2". Here 2 means denied, unlike
                // GetPermissionStatus, where 2 means a rationale is due.
                String PermissionResult = permissions[i]+"_"+status;
                UnityPlayer.UnitySendMessage("PermissionManager", "JniCallback", PermissionResult);

                if (Objects.equals(permissions[i], android.Manifest.permission.READ_PHONE_STATE)) {
                    // The phone-state result also goes to the policy panel, so that panel can
                    // continue once that particular permission has been answered.
                    UnityPlayer.UnitySendMessage("PolicyConfirmPanel", "ReqPermissionDone", PermissionResult);
                }
            }
        }
    }

    private static void GCloudSDKRequestDynamicPermissions() {
        ArrayList<String> PermissionList = new ArrayList<String>();
        RequestPermission(curActivity, PermissionList, PermissionRequestCode);
    }

    /**
     * READ_PHONE_STATE is added only below Android 10 (Q). Results come back through
     * onRequestPermissionsResult under code 888.
     */
    public void RequestPermissionsBeforeLogin() {
        List<String> PermissionList = new ArrayList<String>();
        PermissionList.add(android.Manifest.permission.READ_EXTERNAL_STORAGE);
        PermissionList.add(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            PermissionList.add(android.Manifest.permission.READ_PHONE_STATE);
        }
        if(PermissionList.size() > 0) {
            RequestPermission(this, PermissionList, PermissionRequestCode);
        }
    }

    /**
     * Entry point for script code to request a single permission by name. Like the other helpers,
     * it needs curActivity and sends no callback if the permission is already granted.
     */
    public static void RequestPermission(String permissionName){
        List<String> PermissionList = new ArrayList<String>();
        PermissionList.add(permissionName);
        RequestPermission(curActivity, PermissionList, PermissionRequestCode);
    }

    /**
     * Loads the TDataMaster plugin, registers its reporting observer, starts the lifecycle and
     * sets the flag, so that later lifecycle callbacks are forwarded.
     */
    public static void InitGCloud() {
        //加载TDataMaster插件
        loadPluginByReflection("TDataMaster");
        GCloudAppLifecycle.Instance.addObserverByName("com.tdatamaster.tdm.gcloud.lifecycle.PluginReportLifecycle");
        GCloudAppLifecycle.Instance.onStart();
        isGCloundInit = true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before the permission helpers below, which read curActivity instead of taking
        // this activity as an argument.
        curActivity = this;
        curBundle = savedInstanceState;

        NotchScreenAdapter.SetContext(getApplicationContext());
        NotchScreenAdapter.SetActivity(this);
        NotchScreenAdapter.CheckNotchScreenAboveAPI28(this);
        // 添加生命周期回调观察者
        GCloudAppLifecycle.Instance.addObserverByName("com.gsdk.gcloud.GCloudAppLifecycleListener");
        GCloudAppLifecycle.Instance.addObserverByName("com.tdatamaster.tdm.gcloud.lifecycle.PluginReportLifecycle");
        // 请求动态权限
        GCloudSDKRequestDynamicPermissions();
        INTLRequestDynamicPermissions();
        // Observers are registered before this call so that they also receive the onCreate event.
        GCloudAppLifecycle.Instance.onCreate(this, savedInstanceState);
        //执行其他初始化
        NotchScreenAdapter.SetContext(getApplicationContext());
        NotchScreenAdapter.SetActivity(this);
        NotchScreenAdapter.CheckNotchScreenAboveAPI28(this);
        PermissionManager.Instance.Init(this);
        INTLSDK.initialize(this);
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O_MR1){
            setShowWhenLocked(false);
        }
        // Covers the cold-start case; warm deep links arrive through onNewIntent instead.
        handleDeepLink(getIntent());
        // Starts in the background, so GetGAID returns "" until the task finishes.
        InitGoogleAdvertisingId(this.getApplicationContext());
    }
    //DeepLink
    private void handleDeepLink(Intent intent) {
        if (intent != null) {
            Uri uri = intent.getData();
            if (uri != null) {
                String scheme = uri.getScheme();
                String host = uri.getHost();
                Log.d("DeepLink", String.format("uri path: %s", uri.getPath()));
                deepLinkPath = uri.getPath();
            }else{
                Log.d("DeepLink","uri is null");
                deepLinkPath = "";
            }
        }else{
            Log.d("DeepLink","intent is null");
            deepLinkPath = "";
        }
    }

    /**
     * Pushes the stored path to GamePortal.PassDeepLinkParamToUnity; unlike GetDeepLinkParam, the
     * value goes to Unity as a message and is not returned.
     */
    public static void PassDeepLinkParamToUnity(){
        Log.d("DeepLink", "unity call java");
        UnityPlayer.UnitySendMessage("GamePortal", "PassDeepLinkParamToUnity", deepLinkPath);
    }

    public static String GetDeepLinkParam(){
        Log.d("DeepLink", "unity call java 2");
        return deepLinkPath;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Only tells Unity that a change happened; the empty string argument carries no details,
        // so Unity has to query any new state itself.
        try {
            UnityPlayer.UnitySendMessage("GamePortal", "OnAndroidConfigurationChanged", "");
        }  catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // multidex support
        MultiDex.install(base);
    }

    @Override
    public void onStart() {
        super.onStart();
        GCloudAppLifecycle.Instance.onStart();
        // Every start marks the lifecycle as initialised, so the guarded callbacks below run from
        // the first onStart onward even if InitGCloud is never called.
        isGCloundInit = true;
    }

    @Override
    public void onResume() {
        if(getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE){
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            Log.d("onResume", "setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE)");
        }
        super.onResume();
        if (isGCloundInit) {
            GCloudAppLifecycle.Instance.onResume();
        }
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        Log.d("onResume", "setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE)");
    }
    @Override
    protected void onPostResume() {
        super.onPostResume();
        // Signals the recorder as active once resume has fully finished; focus changes then switch
        // it on and off.
        ScreenRecordAssistant.onRecorderTrigger(true);
    }
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        ScreenRecordAssistant.onRecorderTrigger(hasFocus);
    }
    @Override
    public void onPause() {
        super.onPause();
        if (isGCloundInit) {

            GCloudAppLifecycle.Instance.onPause();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (isGCloundInit) {
            GCloudAppLifecycle.Instance.onStop();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (isGCloundInit) {
            GCloudAppLifecycle.Instance.onDestroy();
        }
    }

    @Override
    public void onRestart() {
        super.onRestart();
        if (isGCloundInit) {
            GCloudAppLifecycle.Instance.onRestart();
        }
    }


    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (isGCloundInit) {
            GCloudAppLifecycle.Instance.onNewIntent(intent);
        }
        INTLSDK.onNewIntent(intent);
        // The deep link is updated before the push, so Unity receives the new path, or "" when the
        // new intent has no data.
        handleDeepLink(intent);
        PassDeepLinkParamToUnity();
    }

    // orientation requests are ignored
    @Override
    public void setRequestedOrientation(int requestedOrientation) {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every result, whatever its request code, is passed to the SDKs and checked for a Weibo
        // share response, and each receiver picks out its own.
        super.onActivityResult(requestCode, resultCode, data);
        if (isGCloundInit) {
            GCloudAppLifecycle.Instance.onActivityResult(requestCode, resultCode, data);
        }
        INTLSDK.onActivityResult(requestCode,resultCode,data);
        onWbShareCallback(data);
        ScreenRecordAssistant.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Passing a null receiver to registerReceiver returns the current sticky battery intent
     * without registering anything. EXTRA_LEVEL is passed back raw and not scaled by EXTRA_SCALE.
     * Any failure, including a null intent, is swallowed and gives 0. The API 33 branch uses the
     * variant that takes the exported flag.
     */
    public static int GetBatteryLevel(Activity activity) {
        int currentLevel = 0;
        try {
            IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
            Intent batteryStatus;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                batteryStatus = activity.registerReceiver(null, ifilter, Context.RECEIVER_EXPORTED);
            } else {
                batteryStatus = activity.registerReceiver(null, ifilter);
            }
            currentLevel = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
        } catch (Exception ex) {
        }
        return currentLevel;
    }

    /**
     * Reads the same sticky battery intent and counts both "charging" and "full" as charging. A
     * missing status, which defaults to 0, or any exception gives false.
     */
    public static boolean GetBatteryChargingState(Activity activity) {
        boolean isCharging = false;
        try {
            IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
            Intent batteryStatus;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                batteryStatus = activity.registerReceiver(null, ifilter, Context.RECEIVER_EXPORTED);
            } else {
                batteryStatus = activity.registerReceiver(null, ifilter);
            }
            int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, 0);
            isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL;
        } catch (Exception ex) {
        }
        return isCharging;
    }

    public void TakePhoto() {
        startActivity(new Intent(this, PhotoView.class));
    }

    /**
     * Expects a Base64-encoded image, and returns "" when decoding fails or no face is found. The
     * bitmap is decoded as RGB_565 because android.media.FaceDetector accepts only that config. It
     * finds up to 10 faces but uses only the first. The box is a square four eye-distances wide:
     * an eye distance of 30 px gives SizeX and SizeY of 120.0. The output string uses this exact
     * format, and a parser on the script side has to match it, including the SizeY label.
     */
    public String FaceDetect( String ImageString ) {
        Log.d("Face Detect", "Begin！");
        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inPreferredConfig = Bitmap.Config.RGB_565;
        byte[] BitmapArray = Base64.decode(ImageString, Base64.DEFAULT);
        Bitmap bitmap = BitmapFactory.decodeByteArray(BitmapArray, 0, BitmapArray.length,opt);
        if( null==bitmap)
        {
            Log.d("Face Detect", "decode image failed！");
            return "";
        }
        Log.d("Face Detect", "decode image finish！");

        // 指定和图片匹配的FaceDetector对象
        int FaceWidth= bitmap.getWidth();
        Log.d("Face Detect", String.format(Locale.ENGLISH,"face width : %d", FaceWidth));
        int FaceHeight = bitmap.getHeight();
        Log.d("Face Detect", String.format(Locale.ENGLISH,"face height : %d", FaceHeight));
        FaceDetector fdet = new FaceDetector(FaceWidth, FaceHeight,10);
        FaceDetector.Face[] faces = new FaceDetector.Face[10];
        // 查找人脸和眼睛的所有中点
        int FaceNum = fdet.findFaces(bitmap, faces);
        Log.d("Face Detect", String.format(Locale.ENGLISH,"face num : %d", FaceNum));

        if( FaceNum >= 1 ) {
            FaceDetector.Face face = faces[0];
            PointF midPoint = new PointF();
            face.getMidPoint( midPoint );
            float eyesDis = face.eyesDistance();
            Log.d("Face Detect", "end success！");
            float SizeX = eyesDis * 4;
            float SizeY = eyesDis * 4;
            return String.format(Locale.ENGLISH,"CenterX: %f, CenterY: %f, SizeX: %f, SizeY %f",  midPoint.x, midPoint.y,  SizeX, SizeY);
        }
        Log.d("Face Detect", "end failed！");
        return "";
    }


    /**
     * Returns the bytes free to this app at the path. Any Throwable, such as a path that does not
     * exist, is logged and gives 0, so callers cannot tell an error from a full disk.
     */
    public long GetFreeDiskSpace(String path) {
        long availableBytes = 0;
        try {
            StatFs statFs = new StatFs(path);
            availableBytes = statFs.getAvailableBytes();
        } catch (Throwable e) {
            Log.d("GetDiskSpace", "Error : " + e.toString());
            return availableBytes;
        }
        return availableBytes;
    }

    /**
     * The lookup blocks the calling thread while DNS resolves. It returns the text form of the
     * first address, or null when the host cannot be resolved.
     */
    public String parseHostGetIPAddress(String host) {
        try {
            return InetAddress.getByName( host ).getHostAddress();
        } catch (UnknownHostException e) {
            e.printStackTrace();
            return null;
        }
    }
    /**
     * Written on the main thread by onPostExecute, and "" until the first lookup completes.
     */
    private static String s_gaid = "";
    /**
     * Kept so that a new InitGoogleAdvertisingId call can cancel a lookup still running before it
     * starts another.
     */
    private static AsyncTask<Void, Void, String> s_gaidTask = null;
    public static String GetGAID() {
        return s_gaid;
    }
    private static class GetGoogleAdvertisingIdTask extends AsyncTask<Void, Void, String> {
        /**
         * Holds the application context, so a pending lookup does not keep the activity alive.
         */
        private WeakReference<Context> contextWeakReference;
        GetGoogleAdvertisingIdTask(Context context) {
            this.contextWeakReference = new WeakReference<>(context.getApplicationContext());
        }
        @Override
        protected String doInBackground(Void... params) {
            // AdvertisingIdClient must run off the main thread, which is why this happens in
            // doInBackground. A failed lookup leaves adInfo null, which becomes "".
            AdvertisingIdClient.Info adInfo = null;
            try {
                adInfo = AdvertisingIdClient.getAdvertisingIdInfo(contextWeakReference.get());
            } catch (Exception e) {
                e.printStackTrace();
            }
            final String id;
            try {
                id = adInfo != null ? adInfo.getId() : "";
            } catch (Exception e) {
                e.printStackTrace();
                return "";
            }
            return id;
        }
        @Override
        protected void onPostExecute(String id) {
            Log.d("GAID", "GOOGLE_ADVERTISING_ID_STRING : " + id);
            s_gaid = id;
        }
    }
    /**
     * Cancels any earlier task, then starts a new one. Exceptions thrown while starting the task
     * are only logged, and s_gaid keeps its old value.
     */
    private void InitGoogleAdvertisingId(Context context) {
        Log.d("GAID", "InitGoogleAdvertisingId");
        try {
            if (s_gaidTask != null) {
                s_gaidTask.cancel(true);
            }
            s_gaidTask = new GetGoogleAdvertisingIdTask( context );
            s_gaidTask.execute();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Returns the subscriber ID, or "" when it is null or the call throws, for example when
     * phone-state permission is missing.
     */
    public static String GetIMSI( Context context )
    {
        String result = "";
        try {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(TELEPHONY_SERVICE);
            String imsi = telephonyManager.getSubscriberId();
            if (imsi != null) {
                result = imsi;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return result;
    }

    public boolean SaveToAlbum(String urlPath, String savePath, String saveType) {
        boolean result = true;
        // For example, savePath "shot_01" with saveType "png" gives "shot_01.png". The file is
        // stored under DCIM/Wuxia in both branches.
        String fileName=savePath+"."+saveType;
        String ApolloPath=       Environment.DIRECTORY_DCIM + File.separator + "Wuxia";
        try {
            // From Android 10 the file goes through MediaStore, because direct access to public
            // directories is restricted there.
            if(Build.VERSION.SDK_INT>= Build.VERSION_CODES.Q){
                ContentResolver resolver = this.getApplicationContext().getContentResolver();
                Uri uri = MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
                ContentValues contentValues = new ContentValues();
                contentValues.put(MediaStore.Images.Media.DISPLAY_NAME, fileName);
                // Only png, jpg and jpeg (in any case) set a MIME type; for any other type the
                // entry is inserted without one.
                switch (saveType.toLowerCase()){
                    case "png" : contentValues.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
                                 break;
                    case "jpg" :
                    case "jpeg": contentValues.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
                                 break;
                }
                contentValues.put(MediaStore.Images.Media.RELATIVE_PATH, ApolloPath);
                // Marks the entry as pending, so other apps do not see it while bytes are still
                // being written; it is cleared after the copy.
                contentValues.put(MediaStore.Images.Media.IS_PENDING, 1);
                Uri fileSaveUri = resolver.insert(uri, contentValues);
 
                // Copies the source file in 1 KB chunks. On IOException the half-written entry is
                // deleted before the error is rethrown to the outer catch.
                try (OutputStream outputStream = resolver.openOutputStream(fileSaveUri);
                     FileInputStream inputStream = new FileInputStream(urlPath)) {
                    byte[] buffer = new byte[1024];
                    int length;
                    while ((length = inputStream.read(buffer)) != -1) {
                        outputStream.write(buffer, 0, length);
                    }
                } catch (IOException e) {
                    resolver.delete(fileSaveUri, null, null);
                    throw e;
                }
                contentValues.clear();
                contentValues.put(MediaStore.Images.Media.IS_PENDING, 0);
                resolver.update(fileSaveUri, contentValues, null, null);
            } else {
                // Below Android 10 the file is written straight to the public DCIM folder,
                // creating the folder if needed.
                String imagesDir=Environment.getExternalStoragePublicDirectory(ApolloPath).toString();
                File dir = new File(imagesDir);
                if(!dir.exists()) {
                    dir.mkdirs();
                }
                File file = new File(imagesDir, fileName);
                try (OutputStream outputStream = new FileOutputStream(file);
                     FileInputStream inputStream = new FileInputStream(urlPath)) {
                    byte[] buffer = new byte[1024];
                    int length;
                    while ((length = inputStream.read(buffer)) != -1) {
                        outputStream.write(buffer, 0, length);
                    }
                } catch (IOException e) {
                    file.delete();
                    throw e;
                }
                // Without this scan the new file would not appear in gallery apps until the next
                // media index pass.
                MediaScannerConnection.scanFile(this.getApplicationContext(), new String[]{file.getPath()}, null, null);
            }
        } catch (IOException e) {
            e.printStackTrace();
            result = false;
        }
        return result;
    }

    /**
     * Called for every activity result. It acts only when the extras hold "_weibo_resp_errcode". A
     * missing code defaults to -1, and any code other than 0, 1 or 2 is ignored.
     */
    private void onWbShareCallback(Intent data) {
        if (data == null) {
            return;
        }
        Bundle extras = data.getExtras();
        if (extras == null) {
            return;
        }
        int errCode = extras.getInt("_weibo_resp_errcode", -1);
        // The Weibo SDK's response codes: 0 success, 1 cancel, 2 fail.
        switch (errCode) {
            case 0: onWbShareSuccess();
                    break;
            case 1: onWbShareCancel();
                    break;
            case 2: onWbShareFail();
                    break;
        }
    }

    @Override
    public void onWbShareSuccess() {
        // Each outcome reaches GamePortal.OnWbShareCallback as one of "success", "failed" or
        // "cancel".
        UnityPlayer.UnitySendMessage("GamePortal", "OnWbShareCallback", "success");
    }

    @Override
    public void onWbShareFail() {
        UnityPlayer.UnitySendMessage("GamePortal", "OnWbShareCallback", "failed");
    }

    @Override
    public void onWbShareCancel() {
        UnityPlayer.UnitySendMessage("GamePortal", "OnWbShareCallback", "cancel");
    }
    
    /**
     * Returns the cutout safe insets in pixels, ordered left, top, right, bottom. It returns null
     * below API 28, before the view has insets, or when the display has no cutout, so callers must
     * handle null.
     */
    public int[] GetSafeArea()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
           View decorView = getWindow().getDecorView();
           if (decorView != null) {

               WindowInsets rootInsets = decorView.getRootWindowInsets();
               if (rootInsets != null) {
                   DisplayCutout displayCutout = rootInsets.getDisplayCutout();
                   if (displayCutout != null) {
                        // safeInset rect
                       return new int[] {displayCutout.getSafeInsetLeft(),
                               displayCutout.getSafeInsetTop(),
                               displayCutout.getSafeInsetRight(),
                               displayCutout.getSafeInsetBottom()};
                   }
               }
           }
       }
       return null;
    }
    public static void AddLocalNotificationAdapter(String oJsonData)
    {
       
    }
    public static void RegisterPushAdapter(String oJsonData)
    {
       
    }
    public static void UnregisterPushAdapter()
    {
       
    }
    public static void SetAccountAdapter(String JsonData)
    {
       
    }
    public static void DeleteAccountAdapter(String JsonData)
    {
       
    }
    public static void SetTagAdapter(String JsonData)
    {
       
    }
    public static void DeleteTagAdapter(String JsonData)
    {
       
    }
    public static void ClearLocalNotificationsAdapter()
    {
       
    }
    /**
     * Creates the listener once and reuses it, so repeated registration goes through the same
     * QSAudioListener instance.
     */
    public void registerAudioReceiver() {
        if (listener == null) {
            listener = new QSAudioListener(this);
        }
        listener.registerReceiver();
    }

    /**
     * Does nothing if registerAudioReceiver has never been called.
     */
    public void unregisterAudioReceiver() {
        if (listener != null) {
            listener.unregisterReceiver();
        }
    }

    /***
     * 重新启动APP
     */
    public void restartApp() {
       // The alarm fires this many milliseconds after now. That is enough time for the process
       // kill below to finish before the launch intent brings the app back.
       int restartDelayTime = 50;
        Log.d("UnityRestartApp", "restart after " + restartDelayTime + " ms");

        Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        PendingIntent restartIntent = PendingIntent.getActivity(
                this, 0, intent, 0);
        AlarmManager mgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // RTC uses wall-clock time and does not wake the device, so a sleeping device runs the
        // relaunch only once it wakes.
        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + restartDelayTime, restartIntent);
        finish();

        // Killing the process, and not only finishing the activity, makes the alarm start a fresh
        // process, which also resets every static field.
        android.os.Process.killProcess(android.os.Process.myPid());
    }



    /**
     * Builds an intent from the URL alone, with no action set, and starts it in a new task.
     * Failures such as no matching app are only logged, and the caller gets no result.
     */
    public void JumpToOtherApp(String url) {
        Log.d("WuXia_TO_OtherApp","ENTER JAVA METHOD-"+url);
        try{
            Intent jumpToURL =new Intent();
            jumpToURL.setData(Uri.parse(url));
            jumpToURL.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            this.startActivity(jumpToURL);
        }catch (Exception e){
            e.printStackTrace();
        }
    }


    /**
     * getPackageInfo throws NameNotFoundException when the package is absent, and that case gives
     * false. Other exceptions are logged and also give false.
     */
    public boolean IsAppInstalled(String packageName) {
        Log.d("WuXia_TO_OtherApp","packageName: "+ packageName);
        try {
            return packageName.equals(this.getPackageManager().getPackageInfo(packageName, 0).packageName);
        }
        catch (PackageManager.NameNotFoundException ignore) {

        }catch (Exception e){
            e.printStackTrace();
        }
            return false;
    }


    public static void WriteStringToClipboard(String strData) {

        // Uses curActivity, so it needs onCreate to have run. The label is the fixed text
        // "qs_android_clipboard", and only the text is meant to be pasted.
        ClipboardManager cmb = (ClipboardManager) (curActivity.getSystemService(Context.CLIPBOARD_SERVICE));
        cmb.setPrimaryClip(ClipData.newPlainText("qs_android_clipboard", strData));
    }


}
