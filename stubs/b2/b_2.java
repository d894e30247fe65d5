package b2;

/** Stand-in for the Google Mobile Ads initialisation status; holds nothing. */
public class b_2 {
}
