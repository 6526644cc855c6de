/*
 * Gives each short logging method of JLLog a long-named static twin that passes the same tag and
 * message straight through, so either spelling logs identically.
 */
package mobi.cyralix.jukestarhost.utils;

import mobi.cyralix.jukestarhost.manager.JLLog;

/**
 * JLLog's switchable logging, with the long method names beside the short ones it inherits.
 */
public class AppLog extends JLLog {
    public static void info(String tag, String string) {
        i(tag, string);
    }
    public static void debug(String tag, String string) {
        d(tag, string);
    }
    public static void warn(String tag, String string) {
        w(tag, string);
    }
    public static void error(String tag, String string) {
        e(tag, string);
    }
}
