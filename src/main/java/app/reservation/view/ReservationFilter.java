/*
 * Names the ways a reservation list can be filtered or searched.
 */
package app.reservation.view;

public enum ReservationFilter {
	BY_SERVICE, BY_USER, BY_GROUP, BY_EMPLOYEE, BY_TEXT;
}
