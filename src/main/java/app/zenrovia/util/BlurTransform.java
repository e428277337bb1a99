/*
 * Picasso transformation that blurs a bitmap with RenderScript's intrinsic blur at radius 10 on
 * JELLY_BEAN_MR1 and later, and returns the source unchanged on older versions. One RenderScript
 * context is created per instance and reused by every transform call.
 */
package app.zenrovia.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;

import com.squareup.picasso.Transformation;

/**
 * Blurs a bitmap using RenderScript. Only has an effect on Build.VERSION_CODES.JELLY_BEAN_MR1 and above.
 *
 */
public class BlurTransform implements Transformation {

    RenderScript rs;

    public BlurTransform(Context context) {
        rs = RenderScript.create(context);
    }


    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    @Override
    public Bitmap transform(Bitmap source) {
        Bitmap output = source;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            output = Bitmap.createBitmap(source);

            Allocation input = Allocation.createFromBitmap(rs, source, Allocation.MipmapControl.MIPMAP_FULL, Allocation.USAGE_SHARED);
            // Typed like the input allocation, so the blurred result has the same dimensions and
            // element type as the source.
            Allocation rsOutput = Allocation.createTyped(rs, input.getType());

            // U8_4 is the four-bytes-per-pixel element, matching ARGB_8888 bitmaps.
            final ScriptIntrinsicBlur script = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
            script.setInput(input);
            // set blur strength
            script.setRadius(10f);
            // start and complete processing
            script.forEach(rsOutput);

            rsOutput.copyTo(output);
        }
        return output;
    }

    @Override
    public String key() {
        // Picasso adds this key to its cache key, and because it is constant, every BlurTransform
        // instance counts as the same transformation.
        return "blur";
    }
}
