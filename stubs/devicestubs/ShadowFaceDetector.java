package devicestubs;

import android.graphics.Bitmap;
import android.media.FaceDetector;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

/**
 * Plain stand-in for the native face detector behind android.media.FaceDetector, which Robolectric
 * lacks: a bitmap that is not all of one colour holds one face, centred on the box of the pixels
 * that differ from the top-left one, its eyes a quarter of that box's width apart.
 */
@Implements(FaceDetector.class)
public class ShadowFaceDetector {
    private float midX;
    private float midY;
    private float eyesDistance;

    @Implementation
    protected int fft_detect(Bitmap bitmap) {
        int background = bitmap.getPixel(0, 0);
        int left = Integer.MAX_VALUE, top = Integer.MAX_VALUE, right = -1, bottom = -1;
        for (int y = 0; y < bitmap.getHeight(); y++) {
            for (int x = 0; x < bitmap.getWidth(); x++) {
                if (bitmap.getPixel(x, y) != background) {
                    left = Math.min(left, x);
                    right = Math.max(right, x + 1);
                    top = Math.min(top, y);
                    bottom = Math.max(bottom, y + 1);
                }
            }
        }
        if (right < 0) {
            return 0;
        }
        midX = (left + right) / 2f;
        midY = (top + bottom) / 2f;
        eyesDistance = (right - left) / 4f;
        // At most one face, found without looking for facial features; Android's detector looks
        // for real faces, up to the maximum asked for.
        return 1;
    }

    @Implementation
    protected void fft_get_face(FaceDetector.Face face, int i) {
        // Confidence is fixed at 1.
        ReflectionHelpers.setField(face, "mConfidence", 1f);
        ReflectionHelpers.setField(face, "mMidPointX", midX);
        ReflectionHelpers.setField(face, "mMidPointY", midY);
        ReflectionHelpers.setField(face, "mEyesDist", eyesDistance);
    }
}
