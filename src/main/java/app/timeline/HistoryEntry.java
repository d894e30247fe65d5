package app.timeline;

/**
 * One row of a history list, keyed by the history table's _id. The timeline uses id, timestamp,
 * isReservation and expanded; the history log uses reservationId, itemName, comment and selected.
 */
public class HistoryEntry {
    public long id;
    public long timestamp;
    public boolean isReservation;
    public boolean expanded = false;
    /** Above 0 for a reservation row. */
    public long reservationId = -1;
    public String itemName = "";
    public String comment = "";
    public boolean selected = false;

    public HistoryEntry(long id, long timestamp, boolean isReservation) {
        this.id = id;
        this.timestamp = timestamp;
        this.isReservation = isReservation;
    }
}
