package app.reservation.ui;

/**
 * One found reservation as ReservationItemBinder.loadItems lists it: id, start, group icon
 * (-1 none), resource and employee names.
 */
public class ReservationItem {
    public final long rsvId;
    public final long startTs;
    public final int iconRes;
    public final String resourceName;
    public final String employeeName;

    public ReservationItem(long rsvId, long startTs, int iconRes, String resourceName, String employeeName) {
        this.rsvId = rsvId;
        this.startTs = startTs;
        this.iconRes = iconRes;
        this.resourceName = resourceName;
        this.employeeName = employeeName;
    }
}
