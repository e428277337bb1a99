/*
 * Loads drawable resources into ImageViews with Picasso in three styles: circular with a
 * group-chat fallback, circular without a fallback, and unaltered.
 */
package app.zenrovia.util;

import android.content.Context;
import android.widget.ImageView;

import app.zenrovia.R;

import com.squareup.picasso.Picasso;

public class ImageUtil {

    public static void load(Context context, int drawableID, ImageView into)
    {
        Picasso.with(context)
                .load(drawableID)
                .error(R.drawable.ic_group_chat)
                .placeholder(R.drawable.ic_group_chat)
                .resize(Math.max(100,into.getWidth()), Math.max(100,into.getHeight()))
                .centerCrop()
                .transform(new PicassoCircleWhite())
                .into(into);
    }

    public static void loadCategoryIcon(Context context, int drawableID, ImageView into){
        Picasso.with(context)
                .load(drawableID)
                .resize(Math.max(100, into.getWidth()), Math.max(100, into.getHeight()))
                .centerCrop()
                .transform(new PicassoCircleWhite())
                .into(into);
    }

    /**
     * No resize or transform, so the drawable is shown in its own shape.
     */
    public static void loadCategoryIconSquare(Context context, int drawableID, ImageView into){
        Picasso.with(context)
                .load(drawableID)
                .into(into);
    }
}
