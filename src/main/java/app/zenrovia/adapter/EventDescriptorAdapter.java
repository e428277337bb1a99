/*
 * Shows each event of a cursor as one line in a single-choice list. The line is the event name, or
 * the row's category_name when the name is null. It is followed by the short-format start time and
 * location name in parentheses.
 */
package app.zenrovia.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import app.zenrovia.database.EventDatabase.EventRecord;

import org.joda.time.format.DateTimeFormat;

public class EventDescriptorAdapter extends CursorAdapter {

	public EventDescriptorAdapter(Context context, Cursor c) {
		super(context, c, false);
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		LayoutInflater inflater = LayoutInflater.from(context);
		return inflater.inflate(android.R.layout.simple_list_item_single_choice, null);
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		EventRecord event = EventRecord.fromCursor(cursor);

		StringBuilder eventDescription = new StringBuilder();
		// Only a null name triggers the category fallback; an empty name is shown as empty text.
		if (event.getName() != null) {
			eventDescription.append(event.getName());
		} else {
			eventDescription.append(cursor.getString(cursor.getColumnIndexOrThrow("category_name")));
		}

		String timeString = DateTimeFormat.shortDateTime().print(event.getStart());
		eventDescription.append(" (").append(timeString).append(", ").append(event.getLocationName()).append(')');

		((TextView) view.findViewById(android.R.id.text1)).setText(eventDescription.toString());
	}

}
