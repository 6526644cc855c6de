/*
 * Builds one shared Retrofit RestAdapter for ApiConsts.BASE_PATH, with a Gson converter set to
 * ApiConsts.DATE_FORMAT, and adds a changeable set of default headers to each outgoing request.
 * The adapter registers itself as the request interceptor. Headers added or removed through it
 * therefore apply to every request made after the change.
 */
package mobi.cyralix.jukestarhost;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.HashMap;
import java.util.Map;

import retrofit.RequestInterceptor;
import retrofit.RestAdapter;
import retrofit.converter.GsonConverter;

public class ApiAdapter implements RequestInterceptor {
    private static ApiAdapter INSTANCE;

    private final RestAdapter restAdapter;
    private final Map<String, String> defaultHeaders;
    protected Gson gson;

    private ApiAdapter() {
        defaultHeaders = new HashMap<>();
        gson = new GsonBuilder().setDateFormat(ApiConsts.DATE_FORMAT).create();
        restAdapter = new RestAdapter.Builder().setEndpoint(ApiConsts.BASE_PATH).setRequestInterceptor(this).setConverter(new GsonConverter(gson)).build();
    }

    public static ApiAdapter getInstance() {
        // Created on the first call; later calls return the same instance and the same header map.
        if (INSTANCE == null) INSTANCE = new ApiAdapter();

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
            // A header put with a null value stays in the map but is skipped here, so it is never
            // sent.
            if (value != null) {
                request.addHeader(key, value);
            }
        }
    }

}
