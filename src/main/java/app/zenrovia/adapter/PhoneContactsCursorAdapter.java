/*
 * Cursor-backed list adapter for phone contacts. newView inflates the given layout once per row
 * and stores its child views in a ViewHolder set as the view's tag, and bindView later reads that
 * holder back to fill the name and avatar from the cursor's current row. Binding happens only when
 * the layout is the phone-contacts square layout; with any other layout, rows are inflated but
 * left unfilled. A static Picasso helper loads a URL into an image view, using the anonymous
 * square avatar as both placeholder and error image.
 */
package app.zenrovia.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.zenrovia.R;

import com.squareup.picasso.Picasso;

import java.util.Formatter;
import java.util.Locale;

public class PhoneContactsCursorAdapter extends CursorAdapter {
    private final Context context;
    private final int layoutResourceId;

    private final Formatter periodFormatter;
    private final StringBuilder formatStringBuilder;
    private String defaultPicNoImage;
    private LayoutInflater inflater;

    /**
     * Passing false to the super constructor turns off automatic requery of the cursor.
     */
    public PhoneContactsCursorAdapter(Context context, Cursor c, int layoutResourceId) {
        super(context, c, false);
        this.context = context;
        this.layoutResourceId = layoutResourceId;
        this.inflater = LayoutInflater.from(context);

        this.formatStringBuilder = new StringBuilder(50);
        this.periodFormatter = new Formatter(formatStringBuilder, Locale.getDefault());
    }

    @SuppressLint("WrongViewCast")
    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View view = inflater.inflate(layoutResourceId, null);
        PhoneContactsCursorAdapter.ViewHolder holder = new PhoneContactsCursorAdapter.ViewHolder();
        holder.who = (TextView) view.findViewById(R.id.text_who);

        holder.userAvatar = (ImageView) view.findViewById(R.id.image_event_icon);
        holder.eventImage = (ImageView) view.findViewById(R.id.image_event);
        holder.contentPanel = (ViewGroup) view.findViewById(R.id.content_panel);

        holder.title = (TextView) view.findViewById(R.id.text_walking_distance);

        view.setTag(holder);

        return view;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // Relies on newView having set the tag; views missing from the layout leave holder fields
        // null, which is why the name and avatar are checked below.
        PhoneContactsCursorAdapter.ViewHolder holder = (PhoneContactsCursorAdapter.ViewHolder) view.getTag();

        if (layoutResourceId == R.layout.item_event_list_square_phone_contacts) {

            int displayNameIndex = cursor.getColumnIndexOrThrow(
                    ContactsContract.CommonDataKinds.SipAddress.DISPLAY_NAME);

            String displayName = cursor.getString(displayNameIndex);


            if (holder.who != null) {
                holder.who.setText(displayName);
            }

            if (holder.userAvatar != null) {

                // A null or empty photo URI falls back to the anonymous square avatar; otherwise
                // the URI string is parsed and set directly on the image view.
                if (cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.PHOTO_URI)) == null ||
                        cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.PHOTO_URI)).isEmpty()) {
                    holder.userAvatar.setImageResource(R.drawable.anon_user_square);


                } else {

                    holder.userAvatar.setImageURI(Uri.parse(cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.PHOTO_URI))));

                }


            }
        }
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    /**
     * Resizes to at least 100 by 100 pixels: a view not yet laid out reports width 0 and so gets
     * 100, while a 240-pixel-wide view keeps 240; centerCrop then fills that box.
     */
    public static void imageLoad(Context context, String url, ImageView view) {
        Picasso.with(context)
                .load(url)
                .error(R.drawable.anon_user_square)
                .placeholder(R.drawable.anon_user_square)
                .resize(Math.max(100, view.getWidth()), Math.max(100, view.getHeight()))
                .centerCrop()
                .into(view);
    }

    private class ViewHolder {
        TextView title;
        TextView who;
        ImageView userAvatar;
        ImageView eventImage;
        ViewGroup contentPanel;
    }
}
