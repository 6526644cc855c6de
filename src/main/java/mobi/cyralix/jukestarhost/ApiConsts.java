/*
 * Holds the API endpoint paths, the Gson date pattern, and fixed codes and messages for errors
 * that arise on the device rather than from the server.
 */
package mobi.cyralix.jukestarhost;

public class ApiConsts {
    public static String BASE_PATH = "https://www.musichost.example/api/v2/";
    public static String BASE_HTTPS_PATH = "https://www.musichost.example/api/v2/";
    /**
     * In SimpleDateFormat patterns, zzzz stands for the full time zone name.
     */
    public static String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:sszzzz";

    public static final int NETWORK_ERROR_CODE = -2;
    public static final String NETWORK_ERROR_STRING = "Connection Error";
    public static final int UNEXPECTED_ERROR_CODE = -1;
    public static final String UNEXPECTED_ERROR_STRING = "Unexpected Error";
    public static final int CONVERSION_ERROR_CODE = -3;
    public static final String CONVERSION_ERROR_STRING = "Retrofit Conversion Error";
    public static final String UNSPECIFIED_ERROR_STRING = "Unspecified error";

}
