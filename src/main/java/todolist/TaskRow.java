package todolist;

/**
 * One row of the to-do list: a task, optionally linked to a reservation (-1 when not).
 */
public class TaskRow {
    public long todoId;
    public long subItemId;
    public long reservationId;
    private boolean expanded = false;

    public TaskRow(long todoId, long subItemId, long reservationId) {
        this.todoId = todoId;
        this.subItemId = subItemId;
        this.reservationId = reservationId;
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }
}
