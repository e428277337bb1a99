/*
 * Binds rows from one of two cursor shapes into contact list items. When filter equals "Contacts",
 * each row carries the device contact provider's display name, email address and photo URI
 * columns. Otherwise each row is turned into a ContactsLocationDatabase.ContactsLocationRecord and
 * shown with user ID, name, distance and avatar. newView inflates the layout and caches its child
 * views in a ViewHolder stored as the view tag, which bindView reads back on every bind.
 * getItemId, getItem and bindView all read the adapter's one cursor, so the filter given at
 * construction has to match that cursor's columns.
 */
package app.zenrovia.adapter;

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
import app.zenrovia.database.ContactsLocationDatabase;
import app.zenrovia.util.AvatarUtil;

public class shockwaeveContactsCursorAdapter extends CursorAdapter {
	/**
	 * Holds the child views found once by populateViewHolder so that bindView avoids repeated
	 * lookups; a field stays null when the inflated layout lacks that id, which is why bindView
	 * checks each one.
	 */
	protected class ViewHolder{
		TextView email, userID, name, distance;
		ImageView tick, icon;
	}

	private final Context context;
	private int layoutResourceId;
	private LayoutInflater inflater;

	/**
	 * Chooses the row format: "Contacts" means device contact columns, and any other value means
	 * location records. It is compared with contentEquals in getItemId and bindView, so it must be
	 * non-null.
	 */
	private String filter = null;

	public shockwaeveContactsCursorAdapter(Context context, Cursor c, String filter) {
		this(context, c, filter, R.layout.item_contact_for_shockwaeve);
	}

	public shockwaeveContactsCursorAdapter(Context context, Cursor data, String filter, int layoutId) {
		// Passes false for autoRequery, so the base adapter does not requery the cursor when its
		// content changes.
		super(context, data, false);
		this.context = context;
		this.layoutResourceId = layoutId;
		this.filter = filter;
		this.inflater = LayoutInflater.from(context);
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {

		// A null parent means the root layout params of the item layout are not resolved against
		// the list.
		final View view = inflater.inflate(this.layoutResourceId, null);
		// bindView casts the tag back to ViewHolder, so any override of these hooks must still
		// return and fill a ViewHolder before the tag is set.
		ViewHolder holder = buildViewHolder();

		populateViewHolder(holder, view);
		view.setTag(holder);

		return view;
	}

	protected void populateViewHolder(ViewHolder holder, View view){
		holder.userID = (TextView) view.findViewById(R.id.shockwaeve_userID);
		holder.name = (TextView) view.findViewById(R.id.shockwaeve_contact_username);
		holder.email = (TextView) view.findViewById(R.id.shockwaeve_contact_email);
		holder.icon = (ImageView) view.findViewById(R.id.shockwaeve_image_contact);
		holder.distance = (TextView) view.findViewById(R.id.shockwaeve_contact_distance);
		holder.tick = (ImageView) view.findViewById(R.id.shockwaeve_contact_selected);
	}




	protected ViewHolder buildViewHolder(){
		return new ViewHolder();
	}

	@Override
	public boolean hasStableIds() {
		// Promises that getItemId identifies a row across data changes; the ids come from the
		// cursor's _id column.
		return (true);
	}

	@Override
	public long getItemId(int position) {

		Cursor c = getCursor();
		// Saves the current cursor position because reading the id of another row moves the shared
		// cursor; both branches restore it. For example, getItemId(3) while the cursor sits on row
		// 0 reads row 3's _id and then returns the cursor to row 0.
		int oldPosition = c.getPosition();
		long result;
		c.moveToPosition(position);

		if(filter.contentEquals("Contacts"))
		{
			result = c.getLong(c.getColumnIndexOrThrow(ContactsContract.Contacts._ID));
			c.moveToPosition(oldPosition);
		}

		else
		{
			result = c.getLong(c.getColumnIndexOrThrow("_id"));
			c.moveToPosition(oldPosition);
		}


		return (result);
	}

	@Override
	public ContactsLocationDatabase.ContactsLocationRecord getItem(int position) {
		// super.getItem returns the cursor moved to position, and fromCursor then reads that
		// current row.
		Cursor c = (Cursor) super.getItem(position);


		ContactsLocationDatabase.ContactsLocationRecord record = ContactsLocationDatabase.ContactsLocationRecord
				.fromCursor(c);

		return record;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {

		ViewHolder holder = (ViewHolder) view.getTag();

		// In contacts mode the row shows name, email and photo, and the distance view is hidden.
		if(filter.contentEquals("Contacts"))
		{
			String displayName = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.Contacts.DISPLAY_NAME));
			String email = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Email.DATA));


			if (holder.name != null) {
				holder.name.setText(displayName);
			}


			if (holder.icon != null) {
				// The photo URI column is null or empty for contacts without a photo; in that case
				// the grey placeholder is set so that a recycled view does not keep another
				// contact's picture.
				if(cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.Contacts.PHOTO_URI)) != null && !cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.Contacts.PHOTO_URI)).isEmpty())
				{
					AvatarUtil.loadURI(context, Uri.parse(cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.Contacts.PHOTO_URI))), holder.icon);
				}

				else
					holder.icon.setImageResource(R.drawable.anon_user_grey);

			}

			if (holder.distance != null) {
				holder.distance.setVisibility(View.GONE);
			}

			if (holder.email != null) {
				holder.email.setVisibility(View.VISIBLE);
				holder.email.setText(email);
			}

		}
		else
		{
			ContactsLocationDatabase.ContactsLocationRecord contact = ContactsLocationDatabase.ContactsLocationRecord
					.fromCursor(cursor);



			if (holder.userID != null) {
				holder.userID.setText(contact.getUserID().toString());
			}

			if (holder.name != null) {
				holder.name.setText(contact.getName());
			}

			if (holder.distance != null) {
				// The distance value is concatenated in its default string form, followed by "
				// km".
				holder.distance.setText(contact.getDistance() + " km");
			}

			if (holder.icon != null) {
				// A null avatar URL falls back to the placeholder, which also replaces any image
				// left from a recycled row.
				if (contact.getAvatarUrl() != null)
					AvatarUtil.load(context, contact.getAvatarUrl(), holder.icon);
				else
					holder.icon.setImageResource(R.drawable.anon_user_grey);
			}

			if (holder.email != null) {
				// Email is hidden in location mode, where the row shows distance instead.
				holder.email.setVisibility(View.GONE);
			}
		}

	}

	private double deg2rad(double deg) {
		return (deg * Math.PI / 180.0);
	}

	private double rad2deg(double rad) {
		return (rad * 180 / Math.PI);
	}
}
