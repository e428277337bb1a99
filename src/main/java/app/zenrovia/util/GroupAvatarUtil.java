/*
 * Loads a group avatar URL into an ImageView with Picasso, cropped to at least 100 pixels per side
 * and made circular, with the group drawable shown while loading and on failure.
 */
package app.zenrovia.util;

import android.content.Context;
import android.widget.ImageView;

import app.zenrovia.R;

import com.squareup.picasso.Picasso;

public class GroupAvatarUtil {

    public static void load(Context context, String avatarURL, ImageView into)
    {
        Picasso.with(context)
                .load(avatarURL)
                .error(R.drawable.group)
                .placeholder(R.drawable.group)
                .resize(Math.max(100,into.getWidth()), Math.max(100,into.getHeight()))
                .centerCrop()
                .transform(new PicassoCircleTransform())
                .into(into);
    }
}
