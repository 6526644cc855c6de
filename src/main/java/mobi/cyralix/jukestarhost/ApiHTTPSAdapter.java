/*
 * Follows the same pattern as ApiAdapter but points at ApiConsts.BASE_HTTPS_PATH. It is a
 * singleton created on first use that owns a Retrofit RestAdapter with a date-aware Gson
 * converter, and it adds its own default headers to every request that adapter sends.
 */
package mobi.cyralix.jukestarhost;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.HashMap;
import java.util.Map;

import retrofit.RequestInterceptor;
import retrofit.RestAdapter;
import retrofit.converter.GsonConverter;

public class ApiHTTPSAdapter implements RequestInterceptor {
    private static ApiHTTPSAdapter INSTANCE;

    private final RestAdapter restAdapter;
    private final Map<String, String> defaultHeaders;
    protected Gson gson;

    private ApiHTTPSAdapter() {
        defaultHeaders = new HashMap<>();
        gson = new GsonBuilder().setDateFormat(ApiConsts.DATE_FORMAT).create();
        // This header map is separate from ApiAdapter's, so a header must be added to each adapter
        // whose requests need it.
        restAdapter = new RestAdapter.Builder().setEndpoint(ApiConsts.BASE_HTTPS_PATH).setRequestInterceptor(this).setConverter(new GsonConverter(gson)).build();
    }

    public static ApiHTTPSAdapter getInstance() {
        if (INSTANCE == null) INSTANCE = new ApiHTTPSAdapter();

        return INSTANCE;
    }

    public void setGson(Gson gson) {
        this.gson = gson;
    }

    public RestAdapter getRestAdapter() {
        return restAdapter;
    }

    public void addHeader(String key, String value) {
        defaultHeaders.put(key, value);
    }

    public void removeHeader(String key) {
        defaultHeaders.remove(key);
    }

    @Override
    public void intercept(RequestFacade request) {
        for (String key : defaultHeaders.keySet()) {
            String value = defaultHeaders.get(key);
            // Entries whose value is null are kept in the map but not sent.
            if (value != null) {
                request.addHeader(key, value);
            }
        }
    }

}
