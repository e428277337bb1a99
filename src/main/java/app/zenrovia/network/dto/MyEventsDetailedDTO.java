/*
 * Splits events into two lists, confirmed and pending, each behind a getter and setter whose names
 * are longer than the fields.
 */
package app.zenrovia.network.dto;

import java.util.List;

public class MyEventsDetailedDTO {
    private List<EventDTO> confirmed;
    private List<EventDTO> pending;

    /**
     * The accessor name differs from the field name confirmed. Gson, used in this package, maps
     * fields rather than accessors.
     */
    public List<EventDTO> getMyConfirmedEvents() {
        return confirmed;
    }

    public void setMyConfirmedEvents(List<EventDTO> myConfirmedEvents) {
        this.confirmed = myConfirmedEvents;
    }

    public List<EventDTO> getMyPendingEvents() {
        return pending;
    }

    public void setMyPendingEvents(List<EventDTO> myPendingEvents) {
        this.pending = myPendingEvents;
    }
}
