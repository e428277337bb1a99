/*
 * Produces display text for a local event: its name through StringChooser, otherwise its category
 * label, and an empty string for a null event.
 */
package app.zenrovia.util;

import android.content.Context;

import app.zenrovia.database.CategoryDatabase;
import app.zenrovia.database.EventDatabase;

public class EventUtil {
    public static String getEventDescription(Context context, EventDatabase.EventRecord eventLocal) {
        if (eventLocal != null)
            return StringChooser.choose(eventLocal.getName()).or(() -> getCategoryName(context, eventLocal)).orNull();
        else
            return "";
    }

    /**
     * Reads the label of the category found by the event's category id.
     */
    private static String getCategoryName(Context context, EventDatabase.EventRecord eventLocal) {
        return CategoryDatabase.getCategoryById(context, eventLocal.getCategoryId()).getLabel();
    }
}
