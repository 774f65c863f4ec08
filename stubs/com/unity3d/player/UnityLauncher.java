package com.unity3d.player;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import com.quadeno.thiennhaiminhnguyetdaovng.ApolloWuxia;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;

/**
 * Stand-in for Android and the Unity side: launches ApolloWuxia under Robolectric, with the launch
 * intent's data set to the URI given as the first argument, then makes one call a line of standard
 * input: a public method of ApolloWuxia and its string arguments, the word "activity" standing for
 * the launched activity. It prints what each call returns. An activity of the app that a call
 * starts is launched too, and a camera request is answered with a picture of two colours. It stops
 * at the end of input or at a line "exit" (Maven's exec:exec never ends the input it passes on).
 */
@RunWith(RobolectricTestRunner.class)
public class UnityLauncher {
    private final PausedExecutorService background = new PausedExecutorService();

    public static void main(String[] args) {
        // The test below runs in Robolectric's own class loader, so the URI goes by a property.
        System.setProperty("launch.uri", args.length > 0 ? args[0] : "");
        boolean ok = true;
        for (Failure failure : JUnitCore.runClasses(UnityLauncher.class).getFailures()) {
            System.err.println(failure.getTrace());
            ok = false;
        }
        System.exit(ok ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        ShadowPausedAsyncTask.overrideExecutor(background);
        Intent launch = new Intent(Intent.ACTION_VIEW);
        String uri = System.getProperty("launch.uri", "");
        if (!uri.isEmpty()) {
            launch.setData(Uri.parse(uri));
        }
        ActivityController<ApolloWuxia> controller = Robolectric.buildActivity(ApolloWuxia.class, launch)
                .create().start().resume().postResume();
        ApolloWuxia activity = controller.get();
        settle(activity);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null && !line.trim().equals("exit"); ) {
            String[] words = line.trim().split("\\s+");
            if (words[0].isEmpty()) {
                continue;
            }
            try {
                Method method = Arrays.stream(ApolloWuxia.class.getMethods())
                        .filter(m -> m.getName().equals(words[0]) && m.getParameterCount() == words.length - 1)
                        .findFirst().orElseThrow(() -> new NoSuchMethodException(words[0]));
                Object[] args = new Object[words.length - 1];
                for (int i = 0; i < args.length; i++) {
                    args[i] = words[i + 1].equals("activity") ? activity : words[i + 1];
                }
                Object result = method.invoke(Modifier.isStatic(method.getModifiers()) ? null : activity, args);
                settle(activity);
                if (method.getReturnType() != void.class) {
                    String shown = Arrays.deepToString(new Object[] {result});
                    System.out.println(shown.substring(1, shown.length() - 1));
                }
            } catch (Exception e) {
                System.out.println(words[0] + " failed: " + (e.getCause() != null ? e.getCause() : e));
            }
        }
        controller.pause().stop().destroy();
    }

    /** Lets background work and the main looper run, and launches the activities a call started. */
    private void settle(Activity activity) throws Exception {
        background.runAll();
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent started; (started = shadowOf(activity).getNextStartedActivity()) != null; ) {
            // An implicit intent, which Android would resolve to another app, is only printed
            // here.
            if (started.getComponent() == null) {
                System.out.println("started " + started);
                continue;
            }
            Activity child = Robolectric.buildActivity(
                    Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class), started).setup().get();
            Intent camera = shadowOf(child).getNextStartedActivity();
            // A camera request is answered at once with this fixed 64-by-64 picture, white with a
            // black centre square, where a camera app would return a photo. It comes back as a
            // Bitmap in the data extra, as camera apps return a small picture when no output URI
            // is given.
            if (camera != null && MediaStore.ACTION_IMAGE_CAPTURE.equals(camera.getAction())) {
                Bitmap picture = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
                picture.eraseColor(Color.WHITE);
                for (int y = 16; y < 48; y++) {
                    for (int x = 16; x < 48; x++) {
                        picture.setPixel(x, y, Color.BLACK);
                    }
                }
                shadowOf(child).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("data", picture));
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
