package app.zenrovia.util;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.squareup.picasso.Transformation;

/**
 * Crops a bitmap to a circle: the largest centred square is cut out and everything outside its
 * inscribed circle becomes transparent.
 */
public class PicassoCircleTransform implements Transformation {

    @Override
    public Bitmap transform(Bitmap source) {
        // The shorter side sets the square; a 300x200 source gives size 200.
        int size = Math.min(source.getWidth(), source.getHeight());
        Bitmap output = cropToCircle(source, size);
        // Picasso requires the source to be recycled when a new bitmap is returned.
        if (output != source) {
            source.recycle();
        }
        return output;
    }

    /**
     * Draws the centred size x size square of source through a circular mask into a new bitmap.
     * The source is left untouched.
     */
    static Bitmap cropToCircle(Bitmap source, int size) {
        // Centres the square; for a 300x200 source the square starts at x = 50, y = 0.
        int x = (source.getWidth() - size) / 2;
        int y = (source.getHeight() - size) / 2;

        // The square is cut out first, so the shader's origin matches the output's top-left
        // corner.
        Bitmap squared = Bitmap.createBitmap(source, x, y, size, size);
        // getConfig can return null; ARGB_8888 is used then, which has an alpha channel.
        Bitmap.Config config = source.getConfig() != null ? source.getConfig() : Bitmap.Config.ARGB_8888;
        Bitmap output = Bitmap.createBitmap(size, size, config);

        Canvas canvas = new Canvas(output);
        Paint paint = new Paint();
        // CLAMP matters only past the square's edges, which the circle never reaches.
        paint.setShader(new BitmapShader(squared, BitmapShader.TileMode.CLAMP, BitmapShader.TileMode.CLAMP));
        paint.setAntiAlias(true);

        float radius = size / 2f;
        // A circle of radius size/2 centred in the bitmap touches all four edges and leaves only
        // the corners undrawn.
        canvas.drawCircle(radius, radius, radius, paint);

        // createBitmap may hand back the source itself when the square covers all of it.
        if (squared != source) {
            squared.recycle();
        }
        return output;
    }

    @Override
    public String key() {
        // Picasso caches results by this key, so it must differ from the other transforms.
        return "circle";
    }
}
