package q4;

/** Stand-in for the Google API client's JSON factory (the Drive client can't be had here). */
public class a_2 {
}
