/*
 * Lists the side-cut variants that a gradient button's outline can take.
 */
package app.reservation.view;

public enum CutShape { 
	SLASH, SLASH_LEFT_CUT, SLASH_RIGHT_CUT, SLASH_LR_CUT,
	SQUARE, SQUARE_LEFT_CUT, SQUARE_RIGHT_CUT, SQUARE_LR_CUT };
