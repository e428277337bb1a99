/*
 * Refreshes the local event store from the server off the UI thread. It merges the filtered list
 * from StreamFragment.getEventsFromServer with the user's confirmed and pending events, then
 * stores each event's organiser if not yet known and each event with a participation state. A
 * second pass refetches organisers whose stored gender reads "Not Visible", and finally every id
 * seen goes to deleteCancelled before notifyChange. Any exception stops the rest of the pass and
 * is only logged, so rows written before the failure remain and the deletion step is skipped.
 */
package app.zenrovia;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import app.zenrovia.adapter.DTOAdapter;
import app.zenrovia.database.DatabaseFactory;
import app.zenrovia.database.EventDatabase;
import app.zenrovia.database.EventStateDatabase;
import app.zenrovia.database.UserDatabase;
import app.zenrovia.network.ZenroviaConnection;
import app.zenrovia.network.ZenroviaConnector;
import app.zenrovia.network.dto.EventDTO;
import app.zenrovia.network.dto.MyEventsDetailedDTO;
import app.zenrovia.network.dto.UserDTO;

import java.util.ArrayList;
import java.util.List;

class EventRefreshTask extends AsyncTask<Void, Void, Void> {

    /**
     * Used only to call getEventsFromServer; the task holds this reference for as long as it runs.
     */
    final StreamFragment fragment;
    final Context context;

    EventRefreshTask(StreamFragment fragment, Context context) {
        this.fragment = fragment;
        this.context = context;
    }

    @Override
    protected Void doInBackground(Void... params) {
        // Ids of every event seen in this pass; an id can appear twice, since personal events are
        // added here and again in the main loop.
        List<Long> idsToKeep = new ArrayList<Long>();
        // Distinct organiser ids, gathered so each organiser is checked at most once in the pass
        // after the loop.
        List<Long> uniqueUserRequests = new ArrayList<Long>();
        try {

            ZenroviaConnector zenroviaConnector = ZenroviaConnection.get(context);

            List<EventDTO> events = fragment.getEventsFromServer(zenroviaConnector, context);
            MyEventsDetailedDTO myEvents = zenroviaConnector.getMyDetailedEvents();


            EventDatabase eventdb = DatabaseFactory.getEventDatabase(context);
            UserDatabase userdb = DatabaseFactory.getUserDatabase(context);

            DTOAdapter<UserDTO, UserDatabase.UserRecord> userAdapter = DTOAdapter.getUserAdapter();
            DTOAdapter<EventDTO, EventDatabase.EventRecord> eventAdapter = DTOAdapter.getEventAdapter();


            // Personal events are merged into the server list so they are stored even when the
            // current filter leaves them out; List.contains relies on EventDTO.equals to avoid a
            // second copy, and the list must accept add.
            for (EventDTO ev : myEvents.getMyConfirmedEvents()) {
                idsToKeep.add(ev.getId());
                if (!events.contains(ev)) {
                    events.add(ev);
                }
            }
            for (EventDTO ev : myEvents.getMyPendingEvents()) {
                idsToKeep.add(ev.getId());
                if (!events.contains(ev)) {
                    events.add(ev);
                }
            }
            for (final EventDTO event : events) {



                    if (uniqueUserRequests.size() >= 0) {
                        // Linear scan over the ids collected so far; the organiser id is appended
                        // only when no equal entry is found, so the list stays free of duplicates.
                        boolean doesContain = false;
                        for (int i = 0; i < uniqueUserRequests.size(); i++) {
                            Long theId = uniqueUserRequests.get(i);
                            if (theId.equals(event.getOrganiserId())) {
                                doesContain = true;
                            }

                        }
                        if (doesContain == false) {
                            uniqueUserRequests.add(event.getOrganiserId());
                        }


                    }


                idsToKeep.add(event.getId());
                long organiserId = event.getOrganiserId();
                // An organiser already stored is not overwritten here; stored organisers are
                // revisited only by the gender check after the loop.
                if (!userdb.userExists(organiserId)) {
                    DatabaseFactory.retryOnLocked(() -> {
                        userdb.insertOrUpdate(userAdapter.convert(event.getOrganizer()));
                    });
                }

                final EventDatabase.EventRecord record = eventAdapter.convert(event);

                // Confirmed wins over pending: an event in both lists is stored as PARTICIPATING,
                // one in neither list, matched only by the filter, as NONE.
                if (myEvents.getMyConfirmedEvents().contains(event)) {
                    record.setState(EventStateDatabase.EventState.PARTICIPATING);
                } else if (myEvents.getMyPendingEvents().contains(event)) {
                    record.setState(EventStateDatabase.EventState.REQUEST_PENDING);
                } else {
                    record.setState(EventStateDatabase.EventState.NONE);
                }
                DatabaseFactory.retryOnLocked(() -> {
                    eventdb.insertOrUpdate(record);
                });

            }

            // Each distinct organiser that is stored with gender "Not Visible" costs one extra
            // getUser request, and the returned user replaces the stored record.
            for (int i = 0; i < uniqueUserRequests.size(); i++) {

                if (userdb.userExists(uniqueUserRequests.get(i))) {

                    if (UserDatabase.getUser(context, uniqueUserRequests.get(i)).getGender().contentEquals("Not Visible")) {
                        final UserDTO refreshedUser = zenroviaConnector.getUser(uniqueUserRequests.get(i));
                        DatabaseFactory.retryOnLocked(() -> {
                            userdb.insertOrUpdate(userAdapter.convert(refreshedUser));
                        });

                    }

                }

            }




            // Runs only after every insert so the id list is complete when handed to
            // deleteCancelled.
            DatabaseFactory.retryOnLocked(() -> {
                eventdb.deleteCancelled(idsToKeep);
            });

            // One change signal for the whole pass, after all writes and the deletion.
            eventdb.notifyChange();

        } catch (Exception e) {
            // Network and database failures both end here; nothing is retried and no error reaches
            // the fragment.
            Log.e("Stream Fragment", "Problem getting events", e);
        }

        return null;
    }

    /**
     * Nothing runs on the UI thread after the refresh; the only signal of new data is the
     * notifyChange call in the background step.
     */
    @Override
    protected void onPostExecute(Void aVoid) {
    }
}
