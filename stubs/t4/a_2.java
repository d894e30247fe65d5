package t4;

/**
 * Stand-in for the Google Drive REST client (Drive; the Drive client can't be had here) and its
 * builder a_3 (Drive.Builder: j setApplicationName, h build). The client does nothing.
 */
public class a_2 {

    public static class a_3 {
        public a_3(d4.a_2 transport, q4.a_2 jsonFactory, g4.a_2 credential) { }
        public a_3 j(String applicationName) { return this; }
        public a_2 h() { return new a_2(); }
    }
}
