package util;

/**
 * Base64 as Congress.setAlarm calls it, handed on to the platform's decoder.
 */
public class Base64 {

    public static byte[] decode(char[] data) {
        return android.util.Base64.decode(new String(data), android.util.Base64.DEFAULT);
    }
}
