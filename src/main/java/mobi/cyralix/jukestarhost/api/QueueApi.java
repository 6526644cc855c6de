/*
 * Sends the queue and version requests through a Retrofit service built from the shared
 * ApiAdapter, and reports each result asynchronously to the caller's ApiCallback. On success the
 * parsed model is handed on unchanged. On failure the RetrofitError is turned into an ApiError
 * according to its kind, so each Retrofit success or failure leads to one onSuccess or onError
 * call. Both public methods use the same failure mapping.
 */
package mobi.cyralix.jukestarhost.api;

import android.util.Log;

import com.google.gson.Gson;

import mobi.cyralix.jukestarhost.ApiAdapter;
import mobi.cyralix.jukestarhost.ApiCallback;
import mobi.cyralix.jukestarhost.ApiConsts;
import mobi.cyralix.jukestarhost.ApiError;
import mobi.cyralix.jukestarhost.api.model.Queue;
import mobi.cyralix.jukestarhost.api.model.Versions;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.mime.TypedByteArray;

/**
 * QueueApi
 * Issues the queue and version API calls through Retrofit and maps Retrofit failures
 * to {@link ApiError} instances passed to the caller's {@link ApiCallback}.
 */
public class QueueApi {

    public static QueueApi INSTANCE;

    /**
     * Built for each QueueApi object from the adapter's RestAdapter; the annotations on
     * QueueApiService set the HTTP method, the path and the form fields.
     */
    private final QueueApiService service = ApiAdapter.getInstance().getRestAdapter().create(QueueApiService.class);

    /**
     * Returns the field without creating an instance, so callers get null unless INSTANCE has been
     * assigned; the null case only writes a debug log.
     */
    public static QueueApi getInstance(){
        if (INSTANCE == null) {
            Log.d("API","Shit, something went wrong...");
        }
        return INSTANCE;
    }

    /*
    * External Entry point for creating requests against this endpoint
     */
    public void retrieveQueue(String partyGuestToken, Integer partyID,
        final ApiCallback<Queue> apiCallback) {
        // Both arguments are checked before any request is made, so a null fails at once with
        // IllegalArgumentException on the calling thread and the callback is not invoked.
        if (partyGuestToken == null) {
            throw new IllegalArgumentException(
                    "Required argument partyGuestToken cannot be null!");
        }
        if (partyID == null) {
            throw new IllegalArgumentException(
                    "Required argument partyID cannot be null!");
        }
        // Posts the token and the id as form fields; the adapter's converter parses the response
        // body into Queue.
        service.retrieveQueue(partyGuestToken, partyID, new Callback<Queue>() {

            @Override
            public void success(Queue apiModel, Response response) {
                apiCallback.onSuccess(apiModel);
            }

            /*
             * Maps the Retrofit failure to an ApiError
             */
            @Override
            public void failure(RetrofitError error) {
                // Every branch assigns apiError, and the catch covers any exception thrown while
                // reading the response, so onError below is always reached with a non-null error.
                Gson gson = new Gson();
                ApiError apiError;
                try {
                    switch (error.getKind()) {
                        // A body arrived but could not be converted to the model.
                        case CONVERSION:
                            apiError = new ApiError(ApiConsts.CONVERSION_ERROR_CODE, ApiConsts.CONVERSION_ERROR_STRING, error.getCause());
                            break;
                        case HTTP:
                            // The server answered with a non-success status, and that status
                            // becomes the ApiError code.
                            int status = error.getResponse().getStatus();
                            switch (status) {
                                case 0:
                                    apiError = new ApiError(status,
                                            gson.fromJson(error.getResponse().toString(), Error.class),
                                            error.getCause());
                                    break;
                                default:
                                    // Reads the raw body bytes as a string in the platform default
                                    // charset. For example, a 403 whose body is {"error":true}
                                    // becomes ApiError(403, "{\"error\":true}", cause). A body
                                    // that is null or is not a TypedByteArray throws here and
                                    // falls through to the catch.
                                    TypedByteArray bodyData = (TypedByteArray) error.getResponse().getBody();
                                    String errorPayload = new String(bodyData.getBytes());
                                    apiError = new ApiError(status, errorPayload,
                                            error.getCause());
                                    break;
                            }
                            break;
                        // No HTTP response was received, for example after a connection failure or
                        // a timeout.
                        case NETWORK:
                            apiError = new ApiError(ApiConsts.NETWORK_ERROR_CODE, ApiConsts.NETWORK_ERROR_STRING, error.getCause());
                            break;
                        case UNEXPECTED:
                            apiError = new ApiError(ApiConsts.UNEXPECTED_ERROR_CODE, ApiConsts.UNEXPECTED_ERROR_STRING, error.getCause());
                            break;
                        // Any kind not listed above is treated like UNEXPECTED.
                        default:
                            apiError = new ApiError(ApiConsts.UNEXPECTED_ERROR_CODE, ApiConsts.UNEXPECTED_ERROR_STRING, error.getCause());
                            break;
                    }
                } catch (Exception e) {
                    apiError = new ApiError(ApiConsts.UNEXPECTED_ERROR_CODE, ApiConsts.UNEXPECTED_ERROR_STRING, e);
                }
                apiCallback.onError(apiError);
            }
        });
    }

    /**
     * Retrieves the published app versions, including the minimum version this app can run at.
     **/

    public void retrieveVersions(final ApiCallback<Versions> apiCallback) {

        // Takes no arguments and uses the same failure mapping as retrieveQueue, with Versions as
        // the success model.
        service.retrieveVersions(new Callback<Versions>() {

            @Override
            public void success(Versions apiModel, Response response) {
                apiCallback.onSuccess(apiModel);
            }

            @Override
            public void failure(RetrofitError error) {
                Gson gson = new Gson();
                ApiError apiError;
                try {
                    switch (error.getKind()) {
                        case CONVERSION:
                            apiError = new ApiError(ApiConsts.CONVERSION_ERROR_CODE, ApiConsts.CONVERSION_ERROR_STRING, error.getCause());
                            break;
                        case HTTP:
                            int status = error.getResponse().getStatus();
                            switch (status) {
                                case 0:
                                    apiError = new ApiError(status,
                                            gson.fromJson(error.getResponse().toString(), Error.class),
                                            error.getCause());
                                    break;
                                default:
                                    TypedByteArray bodyData = (TypedByteArray) error.getResponse().getBody();
                                    String errorPayload = new String(bodyData.getBytes());
                                    apiError = new ApiError(status, errorPayload,
                                            error.getCause());
                                    break;
                            }
                            break;
                        case NETWORK:
                            apiError = new ApiError(ApiConsts.NETWORK_ERROR_CODE, ApiConsts.NETWORK_ERROR_STRING, error.getCause());
                            break;
                        case UNEXPECTED:
                            apiError = new ApiError(ApiConsts.UNEXPECTED_ERROR_CODE, ApiConsts.UNEXPECTED_ERROR_STRING, error.getCause());
                            break;
                        default:
                            apiError = new ApiError(ApiConsts.UNEXPECTED_ERROR_CODE, ApiConsts.UNEXPECTED_ERROR_STRING, error.getCause());
                            break;
                    }
                } catch (Exception e) {
                    apiError = new ApiError(ApiConsts.UNEXPECTED_ERROR_CODE, ApiConsts.UNEXPECTED_ERROR_STRING, e);
                }
                apiCallback.onError(apiError);
            }
        });
    }

    /*
     * Internal Interface Definition
     */
    private interface QueueApiService {

        /**
         * Each void method with a trailing Callback runs asynchronously in Retrofit. This
         * form-encoded POST sends partyGuestToken and partyID as body fields, relative to the
         * adapter's base URL.
         */
        @FormUrlEncoded
        @POST("/guestDataV2/all")
        void retrieveQueue(
                @Field("partyGuestToken") String partyGuestToken,
                @Field("partyID") Integer partyID,
                Callback<Queue> callback);


        /**
         * A plain GET with no parameters, whose body is parsed into Versions.
         */
        @GET("/versions")
        void retrieveVersions(Callback<Versions> callback);


    }

}
