/*
 * Deferred reload for DayModeClickListener. It rebuilds the resource column first and then redraws
 * the calendar for the listener's date, reading the mode the click just stored.
 */
package gmin.app.reservations.dds2.free;

class DayModeReloadRunnable implements Runnable {
    final DayModeClickListener parent;

    DayModeReloadRunnable(DayModeClickListener parent) {
        this.parent = parent;
    }

    public void run() {
        ReservationCalendar.buildResourceButtons(parent.activity, parent.dbAppoint, parent.appConfig,
                parent.handler, parent.reservationId);

        ReservationCalendar.refreshCalendar(parent.activity, parent.dbAppoint, parent.appConfig,
                parent.handler, parent.year, parent.month, parent.day, parent.resource, parent.reservationId);
    }

}
