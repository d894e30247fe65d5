package d4;

/**
 * Stand-in for the Google API client's HTTP transport (the Drive client can't be had here):
 * a() stands for newCompatibleTransport. Sends nothing.
 */
public class a_2 {
    public static a_2 a() { return new a_2(); }
}
