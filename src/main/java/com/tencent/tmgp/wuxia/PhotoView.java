/*
 * Runs as a short-lived activity for one camera round trip. onCreate fires the capture intent, and
 * onActivityResult turns the returned picture into a base64 PNG string for the GamePortal Unity
 * object. Every path ends in finish().
 */
package com.tencent.tmgp.wuxia;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.io.ByteArrayOutputStream;

/**
 * Asks the camera app for a picture and hands it to Unity as a base64 PNG, the form that
 * FaceDetect takes; cancelled, or with no camera app, it just finishes.
 */
public class PhotoView extends Activity {
    /**
     * Sent with the capture request and checked in onActivityResult; a result carrying any other
     * code sends nothing.
     */
    private static final int TakePhotoRequestCode = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // The activity's own intent is never read, so it starts the capture however it was
            // launched.
            startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), TakePhotoRequestCode);
        } catch (ActivityNotFoundException e) {
            Log.d("PhotoView", "no camera app: " + e);
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The camera returns its picture as the "data" extra. A non-OK result or a null intent
        // leaves photo null, and then nothing is sent.
        Bitmap photo = resultCode == RESULT_OK && data != null ? (Bitmap) data.getParcelableExtra("data") : null;
        if (requestCode == TakePhotoRequestCode && photo != null) {
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            // PNG is lossless, so the quality of 100 has no effect. NO_WRAP keeps the base64 text
            // on one line, without line breaks.
            photo.compress(Bitmap.CompressFormat.PNG, 100, png);
            UnityPlayer.UnitySendMessage("GamePortal", "OnTakePhoto", Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP));
        }
        // Runs for every result, matching or not, so the activity never stays open after the
        // camera returns.
        finish();
    }
}
