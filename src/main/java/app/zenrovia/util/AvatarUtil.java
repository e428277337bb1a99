/*
 * Loads avatar images into an ImageView with Picasso. Every variant shows an anonymous-user
 * drawable on error. All except loadNormal also show it while loading, resize to the view's
 * current size with a floor of 100 pixels per side, center-crop, and apply a circle
 * transformation. loadWhite uses a white circle transformation, loadBlue uses the anon_user
 * drawable instead of the grey one, and loadURI takes a Uri instead of a String.
 */
package app.zenrovia.util;

import android.content.Context;
import android.net.Uri;
import android.widget.ImageView;

import app.zenrovia.R;

import com.squareup.picasso.Picasso;

/**
 * Uses Picasso to load an avatar and transform to circle
 *
 */
public class AvatarUtil {

    public static void load(Context context, String url, ImageView imageView) {
        // Before layout getWidth and getHeight return 0, so an unmeasured view gets a 100 by 100
        // image, while a 300 by 80 view gets 300 by 100, which centerCrop then fills without
        // stretching.
        Picasso.with(context)
                .load(url)
                .error(R.drawable.anon_user_grey)         // optional
                .placeholder(R.drawable.anon_user_grey)   // optional
                .resize(Math.max(100, imageView.getWidth()), Math.max(100, imageView.getHeight()))
                .centerCrop()
                .transform(new PicassoCircleTransform())
                .into(imageView);
    }

    /**
     * No placeholder, resize, crop or transform: the image is shown as it loads, with the grey
     * anonymous drawable only on failure.
     */
    public static void loadNormal(Context context, String url, ImageView imageView) {
        Picasso.with(context)
                .load(url)
                .error(R.drawable.anon_user_grey)         // optional
                .into(imageView);
    }

    /**
     * Identical sizing and fallbacks to load; only the circle transformation differs.
     */
    public static void loadWhite(Context context, String url, ImageView imageView) {
        Picasso.with(context)
                .load(url)
                .error(R.drawable.anon_user_grey)         // optional
                .placeholder(R.drawable.anon_user_grey)   // optional
                .resize(Math.max(100, imageView.getWidth()), Math.max(100, imageView.getHeight()))
                .centerCrop()
                .transform(new PicassoCircleWhite())
                .into(imageView);
    }

    /**
     * Same pipeline as load, but anon_user serves as both error and placeholder drawable.
     */
    public static void loadBlue(Context context, String url, ImageView imageView) {
        Picasso.with(context)
                .load(url)
                .error(R.drawable.anon_user)         // optional
                .placeholder(R.drawable.anon_user)   // optional
                .resize(Math.max(100, imageView.getWidth()), Math.max(100, imageView.getHeight()))
                .centerCrop()
                .transform(new PicassoCircleTransform())
                .into(imageView);
    }

    public static void loadURI(Context context, Uri url, ImageView imageView) {
        Picasso.with(context)
                .load(url)
                .error(R.drawable.anon_user_grey)         // optional
                .placeholder(R.drawable.anon_user_grey)   // optional
                .resize(Math.max(100, imageView.getWidth()), Math.max(100, imageView.getHeight()))
                .centerCrop()
                .transform(new PicassoCircleTransform())
                .into(imageView);
    }
}
