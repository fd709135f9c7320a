/*
 * Stands in for YuvImage's JPEG compression: converts the NV21 frame's pixels inside the given
 * rectangle to RGB one by one, builds a Bitmap from them and lets Bitmap's JPEG encoder write the
 * stream.
 */
package jp.zenvilio.members.host;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.YuvImage;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.OutputStream;

/** Host part: the phone's JPEG encoder for camera frames (NV21), which Robolectric's graphics lack; use with GraphicsMode NATIVE. */
@Implements(YuvImage.class)
public class JpegYuvImage {
    @RealObject
    private YuvImage image;

    @Implementation
    protected boolean compressToJpeg(Rect rectangle, int quality, OutputStream stream) {
        byte[] data = image.getYuvData();
        int width = image.getWidth();
        int[] pixels = new int[rectangle.width() * rectangle.height()];
        for (int y = 0; y < rectangle.height(); y++) {
            for (int x = 0; x < rectangle.width(); x++) {
                int px = rectangle.left + x;
                int py = rectangle.top + y;
                // NV21 stores all luma bytes first, then one V,U byte pair per two columns per two
                // rows; for width 4, height 2, pixel (3,1): 8 + 0 + 2 = 10, so V is byte 10, U
                // byte 11.
                int uv = width * image.getHeight() + py / 2 * width + (px & ~1);
                // Masking reads each byte unsigned, 0 to 255; chroma is then centred on 128.
                float l = data[py * width + px] & 0xff;
                float v = (data[uv] & 0xff) - 128;
                float u = (data[uv + 1] & 0xff) - 128;
                pixels[y * rectangle.width() + x] = Color.rgb(clamp(l + 1.402f * v), clamp(l - 0.344f * u - 0.714f * v), clamp(l + 1.772f * u));
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(pixels, rectangle.width(), rectangle.height(), Bitmap.Config.ARGB_8888);
        return bitmap.compress(Bitmap.CompressFormat.JPEG, quality, stream);
    }

    private static int clamp(float value) {
        // Rounds and keeps a channel in 0..255, so 300.4 gives 255 and -3 gives 0.
        return Math.max(0, Math.min(255, Math.round(value)));
    }
}
