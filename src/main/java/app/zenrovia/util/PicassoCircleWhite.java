package app.zenrovia.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.squareup.picasso.Transformation;

/**
 * Crops a bitmap to a circle like {@link PicassoCircleTransform} and draws a white ring along its
 * edge.
 */
public class PicassoCircleWhite implements Transformation {

    /**
     * The ring width as a fraction of the diameter; a 100 px avatar gets a 4 px ring.
     */
    private static final float RING_WIDTH_RATIO = 0.04f;

    @Override
    public Bitmap transform(Bitmap source) {
        int size = Math.min(source.getWidth(), source.getHeight());
        // cropToCircle always returns a new bitmap, so the source is always recycled here.
        Bitmap output = PicassoCircleTransform.cropToCircle(source, size);
        if (output != source) {
            source.recycle();
        }

        // At least 1 px, so a 20 px image gets a visible ring rather than 0.8 px.
        float ringWidth = Math.max(1f, size * RING_WIDTH_RATIO);
        Paint ring = new Paint();
        ring.setAntiAlias(true);
        ring.setColor(Color.WHITE);
        ring.setStyle(Paint.Style.STROKE);
        ring.setStrokeWidth(ringWidth);

        // The stroke is centred on the path, so the radius is pulled in by half the width to keep
        // the whole ring inside the bitmap.
        float centre = size / 2f;
        // For a 100 px image the 4 px stroke is centred on radius 48, so it covers radius 46 to
        // 50.
        new Canvas(output).drawCircle(centre, centre, centre - ringWidth / 2f, ring);
        return output;
    }

    @Override
    public String key() {
        // Differs from "circle", so Picasso does not serve a plain circle from its cache.
        return "circle_white";
    }
}
