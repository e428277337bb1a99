/*
 * Opens a Google Maps query URL for a coordinate labelled with the event title, logging a Flurry
 * event each time. If no installed app can handle the intent, it shows a toast instead of starting
 * an activity.
 */
package app.zenrovia.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import app.zenrovia.R;

import com.flurry.android.FlurryAgent;

import java.util.Locale;

public class MapsUtils {
	public static void showOnMap(Context context, double latitude, double longitude, String eventTitle){
		// Locale.US keeps the decimal separator a dot. For example, 48.5 is formatted as
		// "48.500000" rather than "48,500000" under a comma locale.
		Intent geoIntent = 
		        new Intent(Intent.ACTION_VIEW,   
		            Uri.parse(String.format(Locale.US, "http://maps.google.com/maps?q=loc:%f,%f (%s)", latitude, longitude, eventTitle)));
		
		FlurryAgent.logEvent("Open Map (from event details)");
        // This check avoids the ActivityNotFoundException that startActivity would throw when no
        // handler exists.
        if (geoIntent.resolveActivity(context.getPackageManager()) == null){
            Toast.makeText(context, context.getString(R.string.maps_utils_no_map_app), Toast.LENGTH_LONG).show();
        } else {
            context.startActivity(geoIntent);
        }
	}
}
