package app.booking;

/**
 * Escapes one field value for the backup text, where values sit between tags made of '<' and
 * '>' and every record is one line: '&', '<', '>', CR and LF become entities. decode is the exact
 * inverse of encode.
 */
public class StringCodec {

    /** Format code of the escaped values (the only one), handed to TextCodec.importBackup. */
    public static final int encoding = 1;

    public static String encode(String value) {
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\n", "&#10;").replace("\r", "&#13;");
    }

    public static String decode(String value) {
        // Every '&' of an encoded text starts an entity, so no replacement can match across two;
        // "&amp;" goes last so that an escaped "&lt;" stays text.
        return value.replace("&#13;", "\r").replace("&#10;", "\n").replace("&gt;", ">")
                .replace("&lt;", "<").replace("&amp;", "&");
    }
}
