package todolist;

/**
 * A to-do task that stands for the start or end of a reservation (-1 fields: none).
 */
public class TaskLink {
    public long linkId;
    public long reservationId;
    public long dueTs;

    public TaskLink(long linkId, long reservationId, long dueTs) {
        this.linkId = linkId;
        this.reservationId = reservationId;
        this.dueTs = dueTs;
    }
}
