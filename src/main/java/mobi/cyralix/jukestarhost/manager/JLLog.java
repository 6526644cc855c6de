package mobi.cyralix.jukestarhost.manager;

import android.util.Log;

// JLLog takes care of our logging, and allows us to turn logging on/off easily (for use package wide)
public class JLLog {
    /**
     * LOG is a compile-time constant, so while it is false every method below does nothing; set it
     * true to reach android.util.Log.
     */
    static final boolean LOG = false;

    public static void i(String tag, String string) {
        if (LOG) Log.i(tag, string);
    }
    public static void e(String tag, String string) {
        if (LOG) Log.e(tag, string);
    }
    public static void d(String tag, String string) {
        if (LOG) Log.d(tag, string);
    }
    public static void v(String tag, String string) {
        if (LOG) Log.v(tag, string);
    }
    public static void w(String tag, String string) {
        if (LOG) Log.w(tag, string);
    }
}
