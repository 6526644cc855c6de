/*
 * Wraps the host side of a remote REST service: account login, registration and password reset,
 * listing and registering parties, party and song updates, forced playback and radio listening.
 * Each public method checks its required arguments synchronously and throws
 * IllegalArgumentException on null. It then starts an asynchronous Retrofit 1 call through the
 * private annotated HostApiService proxy, built once from the shared ApiHTTPSAdapter. A successful
 * call hands the decoded model to ApiCallback.onSuccess. A failed call has its RetrofitError
 * turned into an ApiError by error kind and HTTP status, then passed to onError. The static
 * INSTANCE is what getInstance returns, and the constructor never sets it, so a caller has to
 * store an instance there before relying on getInstance.
 */
package mobi.cyralix.jukestarhost.api;

import android.util.Log;

import com.google.gson.Gson;

import mobi.cyralix.jukestarhost.ApiCallback;
import mobi.cyralix.jukestarhost.ApiConsts;
import mobi.cyralix.jukestarhost.ApiError;
import mobi.cyralix.jukestarhost.ApiHTTPSAdapter;
import mobi.cyralix.jukestarhost.CyralixHostApp;
import mobi.cyralix.jukestarhost.R;
import mobi.cyralix.jukestarhost.api.model.ErrorResponse;
import mobi.cyralix.jukestarhost.api.model.General;
import mobi.cyralix.jukestarhost.api.model.GeneralResult;
import mobi.cyralix.jukestarhost.api.model.HostLoggedIn;
import mobi.cyralix.jukestarhost.api.model.PartyRegistered;
import mobi.cyralix.jukestarhost.api.model.PartyUpdated;
import mobi.cyralix.jukestarhost.api.model.RadioBeginListening;
import mobi.cyralix.jukestarhost.api.model.ResultsParties;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.GET;
import retrofit.http.Header;
import retrofit.http.POST;
import retrofit.http.PUT;
import retrofit.mime.TypedByteArray;

/**
 * Holds one generated service proxy and exposes one method per endpoint. Callers pass an
 * ApiCallback, and no method here returns a result directly, so results arrive only through that
 * callback.
 */
public class HostApi {
    /**
     * Built once in the constructor and never replaced. Every request method sends through it, so
     * all calls share the endpoint, client and converter that the adapter was configured with.
     */
    private final HostApiService service;
    /**
     * A public, mutable static that getInstance reads. Any code can assign or overwrite it, and
     * nothing in this class assigns it.
     */
    public static HostApi INSTANCE;

    /**
     * Each construction asks the adapter singleton for its RestAdapter, so two HostApi objects get
     * two separate proxies over the same adapter settings.
     */
    public HostApi() {
       // Retrofit's create builds a dynamic proxy for the interface. The HTTP verb, path, header
       // and form fields of every call come from the annotations on HostApiService, not from this
       // class.
       service = ApiHTTPSAdapter.getInstance().getRestAdapter().create(HostApiService.class);
    }

    /**
     * Returns the static field as it stands. It never constructs a HostApi, so the result is null
     * until some caller has stored one in INSTANCE.
     */
    public static HostApi getInstance() {
        // Only logs a debug line under the tag "API" when the field is unset. Execution continues,
        // and a null result makes the caller's first method call throw NullPointerException.
        if (INSTANCE == null) Log.d("API", "Shit, something went wrong...");

        // Because INSTANCE is public and not synchronized, the value returned is whatever was last
        // written there.
        return INSTANCE;
    }



    /**
     * @param Authorize  (required)
     * @param partyID  (required)
     * @param apiCallback The callback to be executed when the API call finishes
     */
    public void updateSongStatus(String Authorize, Integer partyID, String partyHostToken, String type, String data, String dataB, final ApiCallback<PartyUpdated> apiCallback)  {
        // verify the required parameter 'Authorize' is set
        if (Authorize == null) {
            // The required checks run on the caller's thread before anything is sent. A null
            // Authorize or partyID throws here, no request is made and neither callback fires.
            // Authorize is tested first, so when both are null the message names Authorize.
            throw new IllegalArgumentException("Required argument Authorize cannot be null!");
        }
        // verify the required parameter 'partyID' is set
        if (partyID == null) {
            // Only these two are validated. partyHostToken, type, data and dataB go to the service
            // exactly as given.
            throw new IllegalArgumentException("Required argument partyID cannot be null!");
        }

        // Issues a form-encoded PUT to /partyUpdate, with Authorize as a request header and the
        // other six values as form fields. The service method is void with a Callback, so Retrofit
        // 1 runs it asynchronously and this method returns before the response arrives.
        service.updateSongStatus(Authorize, partyID, partyHostToken, type, data, dataB, new Callback<PartyUpdated>() {
            // Called once the response has a success status and its body has been converted.
            @Override
            public void success(PartyUpdated apiModel, Response response) {
                // The converted PartyUpdated body is forwarded unchanged. The Response, with its
                // headers and status, is not passed on.
                apiCallback.onSuccess(apiModel);
            }

            // Receives every outcome that is not a converted success. The handler turns it into
            // exactly one ApiError and calls onError once.
            @Override
            public void failure(RetrofitError error) {
                // Gson is only used in the status-0 branch, but a new instance is made on every
                // failure whichever branch runs.
                final Gson gson = new Gson();
                // Declared with the raw type so that branches can store either ApiError<Error> or
                // ApiError<ErrorResponse> in the same variable.
                ApiError apiError;

                // The try covers all branches. An exception while reading the failure, such as a
                // null response, a body of another type or a converter exception, becomes an
                // UNEXPECTED ApiError instead of escaping the callback.
                try {
                    // Retrofit 1 sorts failures into NETWORK (an IOException while talking to the
                    // server), CONVERSION (a body could not be serialized or deserialized), HTTP
                    // (a non-2xx status) and UNEXPECTED (an internal error while executing the
                    // request).
                    switch (error.getKind()) {
                        case NETWORK:
                            // The network case keeps the underlying IOException as the cause, and
                            // its code and string come from ApiConsts.
                            apiError = new ApiError<Error>(ApiConsts.NETWORK_ERROR_CODE, ApiConsts.NETWORK_ERROR_STRING, error.getCause());
                            // Replaces the message with the app's localized no-connectivity
                            // string, read through the application's static Resources. If reading
                            // that resource throws, the catch below reports UNEXPECTED and the
                            // network code is lost.
                            apiError.setApiErrorMessage(CyralixHostApp.getResourcesStatic().getString(R.string.error_no_connectivity));
                            // Without this break the NETWORK case would fall into CONVERSION and
                            // overwrite apiError with a conversion error.
                            break;
                        case CONVERSION:
                            // Reached when the adapter's converter fails on a body, for example a
                            // 2xx reply whose JSON does not map onto PartyUpdated. The converter's
                            // exception is kept as the cause.
                            apiError = new ApiError<Error>(ApiConsts.CONVERSION_ERROR_CODE, ApiConsts.CONVERSION_ERROR_STRING, error.getCause());
                            break;
                        case HTTP:
                            // Only the HTTP kind reads the response. If getResponse returned null
                            // here, the resulting NullPointerException would be caught and
                            // reported as UNEXPECTED.
                            final int httpStatusCode = error.getResponse().getStatus();

                            // Status 0 is the only value with its own branch. Every real status
                            // such as 400, 401 or 500 takes the default branch.
                            switch (httpStatusCode) {

                                // For status 0 the status itself, 0, becomes the error code,
                                // alongside a value parsed from the Response's string form and the
                                // original cause.
                                case 0:
                                    apiError = new ApiError<Error>(httpStatusCode, gson.fromJson(error.getResponse().toString(), Error.class), error.getCause());
                                    break;

                                // Every non-zero status keeps the server's status as the ApiError
                                // code rather than an ApiConsts code.
                                default:
            						/* Read the error response
			                    	    Also here you could have a global error handler in case the same handling
			                    	    would apply for all API calls 
			                    	*/
                                    final ErrorResponse errorResponse = (ErrorResponse) error.getBodyAs(ErrorResponse.class);

                                    // getBodyAs has already run the adapter's converter over the
                                    // error body into ErrorResponse. Here the same body is cast to
                                    // TypedByteArray to reach its raw bytes. Any other body type
                                    // throws ClassCastException, and a null body later throws
                                    // NullPointerException, both ending in the catch.
                                    final TypedByteArray errorData = (TypedByteArray) error.getResponse().getBody();

                                    // new String(byte[]) decodes with the platform default
                                    // charset. The response's Content-Type charset is not
                                    // consulted.
                                    final String errorDataString = new String(errorData.getBytes());

                                    // For example, a 403 reply with a JSON body yields code 403,
                                    // the raw body text as the message, the RetrofitError's cause,
                                    // and the parsed ErrorResponse attached. Callers can then
                                    // inspect either the text or the parsed fields.
                                    apiError = new ApiError<ErrorResponse>(httpStatusCode, errorDataString, error.getCause(), errorResponse);
                            } break;
                        // Internal Retrofit failures get the fixed unexpected code and string from
                        // ApiConsts, with the original cause attached.
                        case UNEXPECTED:
                            apiError = new ApiError<Error>(ApiConsts.UNEXPECTED_ERROR_CODE, ApiConsts.UNEXPECTED_ERROR_STRING, error.getCause());
                            break;
                        // Gives the same result as UNEXPECTED. It also lets the compiler see
                        // apiError as definitely assigned after the switch, because a switch over
                        // an enum without a default does not guarantee that.
                        default:
                            apiError = new ApiError<Error>(ApiConsts.UNEXPECTED_ERROR_CODE, ApiConsts.UNEXPECTED_ERROR_STRING, error.getCause());
                    }
                } catch (Exception unexpected) {
                    // Here the cause is the exception thrown while mapping, not the
                    // RetrofitError's own cause, so the original network or HTTP detail is not
                    // carried along.
                    apiError = new ApiError<Error>(ApiConsts.UNEXPECTED_ERROR_CODE, ApiConsts.UNEXPECTED_ERROR_STRING, unexpected);
                }

                // onError is called outside the try. An exception thrown by the caller's own error
                // handler therefore propagates and is not turned into another ApiError.
                apiCallback.onError(apiError);
            }
        });
    }
    /**
     * @param Authorize  (required)
     * @param partyID  (required)
     * @param apiCallback The callback to be executed when the API call finishes
     */
    public void forceQueueDistribution(String Authorize, Integer partyID, String partyHostToken, final ApiCallback<General> apiCallback)  {
        // verify the required parameter 'Authorize' is set
        if (Authorize == null) {
            // Same synchronous rule as the other methods. A null Authorize throws before a null
            // partyID is even looked at.
            throw new IllegalArgumentException("Required argument Authorize cannot be null!");
        }
        // verify the required parameter 'partyID' is set
        if (partyID == null) {
            // partyHostToken is not validated and is sent as given.
            throw new IllegalArgumentException("Required argument partyID cannot be null!");
        }

        // Posts a form-encoded request to /forceUpdateQueue carrying the Authorize header plus the
        // partyID and partyHostToken fields. The request returns immediately and its result
        // arrives through the callback.
        service.forceQueueDistribution(Authorize, partyID, partyHostToken, new Callback<General>() {
            @Override
            public void success(General apiModel, Response response) {
                // Delivers the converted General body. This endpoint shares that result type with
                // several others in the class.
                apiCallback.onSuccess(apiModel);
            }

            @Override
            public void failure(RetrofitError error) {
                final Gson gson = new Gson();
                ApiError apiError;

                try {
                    // With no connection, for example, the request raises an IOException, the kind
                    // is NETWORK, and the caller gets the network code with the localized
                    // no-connectivity message.
                    switch (error.getKind()) {
                        case NETWORK:
                            apiError = new ApiError<Error>(ApiConsts.NETWORK_ERROR_CODE, ApiConsts.NETWORK_ERROR_STRING, error.getCause());
                            apiError.setApiErrorMessage(CyralixHostApp.getResourcesStatic().getString(R.string.error_no_connectivity));
                            break;
                        case CONVERSION:
                            apiError = new ApiError<Error>(ApiConsts.CONVERSION_ERROR_CODE, ApiConsts.CONVERSION_ERROR_STRING, error.getCause());
                            break;
                        case HTTP:
                            // A reply with a status such as 404 reaches here with its status read
                            // from the response and then goes to the default branch.
                            final int httpStatusCode = error.getResponse().getStatus();

                            switch (httpStatusCode) {

                                case 0:
                                    apiError = new ApiError<Error>(httpStatusCode, gson.fromJson(error.getResponse().toString(), Error.class), error.getCause());
                                    break;

                                default:
            						/* Read the error response
			                    	    Also here you could have a global error handler in case the same handling
			                    	    would apply for all API calls 
			                    	*/
                                    final ErrorResponse errorResponse = (ErrorResponse) error.getBodyAs(ErrorResponse.class);

                                    // As elsewhere, raw bytes are only readable when Retrofit
                                    // buffered the error body as a TypedByteArray.
                                    final TypedByteArray errorData = (TypedByteArray) error.getResponse().getBody();

                                    final String errorDataString = new String(errorData.getBytes());

                                    apiError = new ApiError<ErrorResponse>(httpStatusCode, errorDataString, error.getCause(), errorResponse);
                            } break;
                        case UNEXPECTED:
                            apiError = new ApiError<Error>(ApiConsts.UNEXPECTED_ERROR_CODE, ApiConsts.UNEXPECTED_ERROR_STRING, error.getCause());
                            break;
                        default:
                            apiError = new ApiError<Error>(ApiConsts.UNEXPECTED_ERROR_CODE, ApiConsts.UNEXPECTED_ERROR_STRING, error.getCause());
                    }
                } catch (Exception unexpected) {
                    // Any exception thrown while building the ApiError, including the resource
                    // lookup in the NETWORK case, ends here.
                    apiError = new ApiError<Error>(ApiConsts.UNEXPECTED_ERROR_CODE, ApiConsts.UNEXPECTED_ERROR_STRING, unexpected);
                }

                // Exactly one onError call per failure, after the switch or the catch has assigned
                // apiError.
                apiCallback.onError(apiError);
            }
        });
    }
    /**
     * @param email  (required)
     * @param password  (required)
     * @param apiCallback The callback to be executed when the API call finishes
     */
    public void hostLogin(String email, String password, final ApiCallback<HostLoggedIn> apiCallback)  {
        // verify the required parameter 'email' is set
        if (email == null) {
            // Login needs no Authorize header. Both credentials are required, and email is checked
            // before password.
            throw new IllegalArgumentException("Required argument email cannot be null!");
        }
        // verify the required parameter 'password' is set
        if (password == null) {
            // Empty strings pass these checks, because only null is rejected.
            throw new IllegalArgumentException("Required argument password cannot be null!");
        }

        // Posts email and password as form fields to /hostLogin with no header. The resulting
        // HostLoggedIn arrives through the callback.
        service.hostLogin(email, password, new Callback<HostLoggedIn>() {
            @Override
            public void success(HostLoggedIn apiModel, Response response) {
                // The converted HostLoggedIn goes to the caller as is. No state in this class is
                // updated from it.
                apiCallback.onSuccess(apiModel);
            }

            @Override
            public void failure(RetrofitError error) {
                final Gson gson = new Gson();
                ApiError apiError;

                try {
                    // A 200 reply whose body the converter cannot turn into HostLoggedIn is
                    // classified as CONVERSION, and the converter's exception becomes the cause.
                    switch (error.getKind()) {
                        case NETWORK:
                            apiError = new ApiError<Error>(ApiConsts.NETWORK_ERROR_CODE, ApiConsts.NETWORK_ERROR_STRING, error.getCause());
                            apiError.setApiErrorMessage(CyralixHostApp.getResourcesStatic().getString(R.string.error_no_connectivity));
                            break;
                        case CONVERSION:
                            apiError = new ApiError<Error>(ApiConsts.CONVERSION_ERROR_CODE, ApiConsts.CONVERSION_ERROR_STRING, error.getCause());
                            break;
                        case HTTP:
                            // A non-2xx login reply, such as 401, keeps its status as the ApiError
                            // code in the default branch below.
                            final int httpStatusCode = error.getResponse().getStatus();

                            switch (httpStatusCode) {

                                case 0:
                                    apiError = new ApiError<Error>(httpStatusCode, gson.fromJson(error.getResponse().toString(), Error.class), error.getCause());
                                    break;

                                default:
            						/* Read the error response
			                    	    Also here you could have a global error handler in case the same handling
			                    	    would apply for all API calls 
			                    	*/
                                    final ErrorResponse errorResponse = (ErrorResponse) error.getBodyAs(ErrorResponse.class);

                                    final TypedByteArray errorData = (TypedByteArray) error.getResponse().getBody();

                                    final String errorDataString = new String(errorData.getBytes());

                                    apiError = new ApiError<ErrorResponse>(httpStatusCode, errorDataString, error.getCause(), errorResponse);
                            } break;
                        case UNEXPECTED:
                            apiError = new ApiError<Error>(ApiConsts.UNEXPECTED_ERROR_CODE, ApiConsts.UNEXPECTED_ERROR_STRING, error.getCause());
                            break;
                        default:
                            apiError = new ApiError<Error>(ApiConsts.UNEXPECTED_ERROR_CODE, ApiConsts.UNEXPECTED_ERROR_STRING, error.getCause());
                    }
                } catch (Exception unexpected) {
                    apiError = new ApiError<Error>(ApiConsts.UNEXPECTED_ERROR_CODE, ApiConsts.UNEXPECTED_ERROR_STRING, unexpected);
                }

                // The caller receives the mapped error on whichever thread Retrofit delivered the
                // failure on.
                apiCallback.onError(apiError);
            }
        });
    }
    /**
     * @param email  (required)
     * @param password  (required)
     * @param resetKey  (required)
     * @param apiCallback The callback to be executed when the API call finishes
     */
    public void hostResetPassword(String email, String password, String resetKey, final ApiCallback<HostLoggedIn> apiCallback)  {
        // verify the required parameter 'email' is set
        if (email == null) {
            // Reset requires all three values. The checks run in the order email, password,
            // resetKey, so the first null one found names the exception.
            throw new IllegalArgumentException("Required argument email cannot be null!");
        }
        // verify the required parameter 'password' is set
        if (password == null) {
            throw new IllegalArgumentException("Required argument password cannot be null!");
        }
        // verify the required parameter 'resetKey' is set
        if (resetKey == null) {
            // Each message names its own parameter, so the caller can tell which of the three was
            // missing.
            throw new IllegalArgumentException("Required argument resetKey cannot be null!");
        }

        // Posts email, the new password and resetKey as form fields to /hostResetPassword with no
        // header. A successful reply is converted into the same HostLoggedIn model that login
        // returns.
        service.hostResetPassword(email, password, resetKey, new Callback<HostLoggedIn>() {
            @Override
            public void success(HostLoggedIn apiModel, Response response) {
                // Because the result type matches login, a caller can treat a completed reset like
                // a completed login.
                apiCallback.onSuccess(apiModel);
            }

            @Override
            public void failure(RetrofitError error) {
                final Gson gson = new Gson();
                ApiError apiError;

                try {
                    // The mapping is the same as in the methods above, so a reset failure is told
                    // apart from a login failure only by the callback it reaches.
                    switch (error.getKind()) {
                        case NETWORK:
                            apiError = new ApiError<Error>(ApiConsts.NETWORK_ERROR_CODE, ApiConsts.NETWORK_ERROR_STRING, error.getCause());
                            apiError.setApiErrorMessage(CyralixHostApp.getResourcesStatic().getString(R.string.error_no_connectivity));
                            break;
                        case CONVERSION:
                            apiError = new ApiError<Error>(ApiConsts.CONVERSION_ERROR_CODE, ApiConsts.CONVERSION_ERROR_STRING, error.getCause());
                            break;
                        case HTTP:
                            // A rejected reset reply keeps its HTTP status as the code, for
                            // example 400.
                            final int httpStatusCode = error.getResponse().getStatus();

                            switch (httpStatusCode) {

                                case 0:
                                    apiError = new ApiError<Error>(httpStatusCode, gson.fromJson(error.getResponse().toString(), Error.class), error.getCause());
                                    break;

                                default:
            						/* Read the error response
			                    	    Also here you could have a global error handler in case the same handling
			                    	    would apply for all API calls 
			                    	*/
                                    final ErrorResponse errorResponse = (ErrorResponse) error.getBodyAs(ErrorResponse.class);

                                    final TypedByteArray errorData = (TypedByteArray) error.getResponse().getBody();

                                    final String errorDataString = new String(errorData.getBytes());

                                    apiError = new ApiError<ErrorResponse>(httpStatusCode, errorDataString, error.getCause(), errorResponse);
                            } break;
                        case UNEXPECTED:
                            apiError = new ApiError<Error>(ApiConsts.UNEXPECTED_ERROR_CODE, ApiConsts.UNEXPECTED_ERROR_STRING, error.getCause());
                            break;
                        default:
                            apiError = new ApiError<Error>(ApiConsts.UNEXPECTED_ERROR_CODE, ApiConsts.UNEXPECTED_ERROR_STRING, error.getCause());
                    }
                } catch (Exception unexpected) {
                    // The error from a failed mapping carries the mapping exception as its cause,
                    // not the request's.
                    apiError = new ApiError<Error>(ApiConsts.UNEXPECTED_ERROR_CODE, ApiConsts.UNEXPECTED_ERROR_STRING, unexpected);
                }

                apiCallback.onError(apiError);
            }
        });
    }
    /**
     * @param email  (required)
     * @param apiCallback The callback to be executed when the API call finishes
     */
    public void hostForgotPassword(String email, final ApiCallback<General> apiCallback)  {
        // verify the required parameter 'email' is set
        if (email == null) {
            // Only an email is needed here, and a null email throws before any request is made.
            throw new IllegalArgumentException("Required argument email cannot be null!");
        }

        // Posts a single email form field to /hostForgotPassword. Retrofit 1 rejects a
        // form-encoded method with no fields, so this one field is enough for the request to
        // build.
        service.hostForgotPassword(email, new Callback<General>() {
            @Override
            public void success(General apiModel, Response response) {
                // The General body is forwarded, and its contents are left for the caller to
                // interpret.
                apiCallback.onSuccess(apiModel);
            }

            @Override
            public void failure(RetrofitError error) {
                final Gson gson = new Gson();
                ApiError apiError;

                try {
                    // The failure path is the same as for the other endpoints, so an unreachable
                    // server gives the network code with the localized message.
                    switch (error.getKind()) {
                        case NETWORK:
                            apiError = new ApiError<Error>(ApiConsts.NETWORK_ERROR_CODE, ApiConsts.NETWORK_ERROR_STRING, error.getCause());
                            apiError.setApiErrorMessage(CyralixHostApp.getResourcesStatic().getString(R.string.error_no_connectivity));
                            break;
                        case CONVERSION:
                            apiError = new ApiError<Error>(ApiConsts.CONVERSION_ERROR_CODE, ApiConsts.CONVERSION_ERROR_STRING, error.getCause());
                            break;
                        case HTTP:
                            final int httpStatusCode = error.getResponse().getStatus();

                            switch (httpStatusCode) {

                                case 0:
                                    apiError = new ApiError<Error>(httpStatusCode, gson.fromJson(error.getResponse().toString(), Error.class), error.getCause());
                                    break;

                                default:
            						/* Read the error response
			                    	    Also here you could have a global error handler in case the same handling
			                    	    would apply for all API calls 
			                    	*/
                                    final ErrorResponse errorResponse = (ErrorResponse) error.getBodyAs(ErrorResponse.class);

                                    final TypedByteArray errorData = (TypedByteArray) error.getResponse().getBody();

                                    final String errorDataString = new String(errorData.getBytes());

                                    // The raw error text, decoded with the default charset,
                                    // becomes the ApiError message for any non-zero status.
                                    apiError = new ApiError<ErrorResponse>(httpStatusCode, errorDataString, error.getCause(), errorResponse);
                            } break;
                        case UNEXPECTED:
                            apiError = new ApiError<Error>(ApiConsts.UNEXPECTED_ERROR_CODE, ApiConsts.UNEXPECTED_ERROR_STRING, error.getCause());
                            break;
                        default:
                            apiError = new ApiError<Error>(ApiConsts.UNEXPECTED_ERROR_CODE, ApiConsts.UNEXPECTED_ERROR_STRING, error.getCause());
                    }
                } catch (Exception unexpected) {
                    apiError = new ApiError<Error>(ApiConsts.UNEXPECTED_ERROR_CODE, ApiConsts.UNEXPECTED_ERROR_STRING, unexpected);
                }

                apiCallback.onError(apiError);
            }
        });
    }
    /**
     * @param hostName  (required)
     * @param email  (required)
     * @param password  (required)
     * @param apiCallback The callback to be executed when the API call finishes
     */
    public void hostRegister(String hostName, String email, String password, final ApiCallback<HostLoggedIn> apiCallback)  {
        // verify the required parameter 'email' is set
        if (email == null) {
            // The checks run in the order email, password, hostName, which differs from the
            // parameter order. With hostName and email both null, the exception names email.
            throw new IllegalArgumentException("Required argument email cannot be null!");
        }
        // verify the required parameter 'password' is set
        if (password == null) {
            throw new IllegalArgumentException("Required argument password cannot be null!");
        }
        // verify the required parameter 'hostName' is set
        if (hostName == null) {
            // hostName is validated last, even though it is the first value passed.
            throw new IllegalArgumentException("Required argument hostName cannot be null!");
        }

        // Posts hostName, email and password as form fields to /hostRegister with no header. A
        // successful reply is converted into HostLoggedIn, the same model that login returns.
        service.hostRegister(hostName, email, password, new Callback<HostLoggedIn>() {
            @Override
            public void success(HostLoggedIn apiModel, Response response) {
                // Registration success reaches the caller in the same shape as a login, so both
                // can share one handler.
                apiCallback.onSuccess(apiModel);
            }

            @Override
            public void failure(RetrofitError error) {
                final Gson gson = new Gson();
                ApiError apiError;

                try {
                    // Each error kind maps as in updateSongStatus. An HTTP rejection keeps the
                    // server status, and internal failures get the unexpected code.
                    switch (error.getKind()) {
                        case NETWORK:
                            apiError = new ApiError<Error>(ApiConsts.NETWORK_ERROR_CODE, ApiConsts.NETWORK_ERROR_STRING, error.getCause());
                            apiError.setApiErrorMessage(CyralixHostApp.getResourcesStatic().getString(R.string.error_no_connectivity));
                            break;
                        case CONVERSION:
                            apiError = new ApiError<Error>(ApiConsts.CONVERSION_ERROR_CODE, ApiConsts.CONVERSION_ERROR_STRING, error.getCause());
                            break;
                        case HTTP:
                            final int httpStatusCode = error.getResponse().getStatus();

                            switch (httpStatusCode) {

                                case 0:
                                    apiError = new ApiError<Error>(httpStatusCode, gson.fromJson(error.getResponse().toString(), Error.class), error.getCause());
                                    break;

                                default:
            						/* Read the error response
			                    	    Also here you could have a global error handler in case the same handling
			                    	    would apply for all API calls 
			                    	*/
                                    final ErrorResponse errorResponse = (ErrorResponse) error.getBodyAs(ErrorResponse.class);

                                    final TypedByteArray errorData = (TypedByteArray) error.getResponse().getBody();

                                    final String errorDataString = new String(errorData.getBytes());

                                    // The ApiError here is typed on ErrorResponse, whereas the
                                    // other branches use Error as the type argument.
                                    apiError = new ApiError<ErrorResponse>(httpStatusCode, errorDataString, error.getCause(), errorResponse);
                            } break;
                        case UNEXPECTED:
                            apiError = new ApiError<Error>(ApiConsts.UNEXPECTED_ERROR_CODE, ApiConsts.UNEXPECTED_ERROR_STRING, error.getCause());
                            break;
                        default:
                            apiError = new ApiError<Error>(ApiConsts.UNEXPECTED_ERROR_CODE, ApiConsts.UNEXPECTED_ERROR_STRING, error.getCause());
                    }
                } catch (Exception unexpected) {
                    apiError = new ApiError<Error>(ApiConsts.UNEXPECTED_ERROR_CODE, ApiConsts.UNEXPECTED_ERROR_STRING, unexpected);
                }

                apiCallback.onError(apiError);
            }
        });
    }
    /**
     * @param hostName  (required)
     * @param email  (required)
     * @param password  (required)
     * @param apiCallback The callback to be executed when the API call finishes
     */
    public void hostFBLogin(String hostName, String email, String password, final ApiCallback<HostLoggedIn> apiCallback)  {
        // verify the required parameter 'email' is set
        if (email == null) {
            // The checks are identical to hostRegister's, in the same email, password, hostName
            // order.
            throw new IllegalArgumentException("Required argument email cannot be null!");
        }
        // verify the required parameter 'password' is set
        if (password == null) {
            throw new IllegalArgumentException("Required argument password cannot be null!");
        }
        // verify the required parameter 'hostName' is set
        if (hostName == null) {
            // A null hostName is rejected even when email and password are present.
            throw new IllegalArgumentException("Required argument hostName cannot be null!");
        }

        // Sends the same three form fields as hostRegister, but to /hostFBLogin. The result is
        // again HostLoggedIn.
        service.hostFBLogin(hostName, email, password, new Callback<HostLoggedIn>() {
            @Override
            public void success(HostLoggedIn apiModel, Response response) {
                // The converted body is handed over without inspection.
                apiCallback.onSuccess(apiModel);
            }

            @Override
            public void failure(RetrofitError error) {
                final Gson gson = new Gson();
                ApiError apiError;

                try {
                    switch (error.getKind()) {
                        case NETWORK:
                            apiError = new ApiError<Error>(ApiConsts.NETWORK_ERROR_CODE, ApiConsts.NETWORK_ERROR_STRING, error.getCause());
                            apiError.setApiErrorMessage(CyralixHostApp.getResourcesStatic().getString(R.string.error_no_connectivity));
                            break;
                        case CONVERSION:
                            apiError = new ApiError<Error>(ApiConsts.CONVERSION_ERROR_CODE, ApiConsts.CONVERSION_ERROR_STRING, error.getCause());
                            break;
                        case HTTP:
                            // An HTTP status from /hostFBLogin is handled exactly like one from
                            // /hostRegister.
                            final int httpStatusCode = error.getResponse().getStatus();

                            switch (httpStatusCode) {

                                case 0:
                                    apiError = new ApiError<Error>(httpStatusCode, gson.fromJson(error.getResponse().toString(), Error.class), error.getCause());
                                    break;

                                default:
            						/* Read the error response
			                    	    Also here you could have a global error handler in case the same handling
			                    	    would apply for all API calls 
			                    	*/
                                    final ErrorResponse errorResponse = (ErrorResponse) error.getBodyAs(ErrorResponse.class);

                                    final TypedByteArray errorData = (TypedByteArray) error.getResponse().getBody();

                                    final String errorDataString = new String(errorData.getBytes());

                                    apiError = new ApiError<ErrorResponse>(httpStatusCode, errorDataString, error.getCause(), errorResponse);
                            } break;
                        case UNEXPECTED:
                            apiError = new ApiError<Error>(ApiConsts.UNEXPECTED_ERROR_CODE, ApiConsts.UNEXPECTED_ERROR_STRING, error.getCause());
                            break;
                        default:
                            apiError = new ApiError<Error>(ApiConsts.UNEXPECTED_ERROR_CODE, ApiConsts.UNEXPECTED_ERROR_STRING, error.getCause());
                    }
                } catch (Exception unexpected) {
                    apiError = new ApiError<Error>(ApiConsts.UNEXPECTED_ERROR_CODE, ApiConsts.UNEXPECTED_ERROR_STRING, unexpected);
                }

                // As in every method here, onError runs once per failed request.
                apiCallback.onError(apiError);
            }
        });
    }
    /**
     * @param Authorize  (required)
     * @param apiCallback The callback to be executed when the API call finishes
     */
    public void getHostsParties(String Authorize, final ApiCallback<ResultsParties> apiCallback)  {
        // verify the required parameter 'Authorize' is set
        if (Authorize == null) {
            // Only the Authorize header value is required, since this request carries no other
            // data.
            throw new IllegalArgumentException("Required argument Authorize cannot be null!");
        }

        // Issues a GET to /getHostsParties with Authorize as a header and no form body. The reply
        // is converted into ResultsParties.
        service.getHostsParties(Authorize, new Callback<ResultsParties>() {
            @Override
            public void success(ResultsParties apiModel, Response response) {
                // The ResultsParties result is passed through. Any filtering or ordering is left
                // to the caller.
                apiCallback.onSuccess(apiModel);
            }

            @Override
            public void failure(RetrofitError error) {
                final Gson gson = new Gson();
                ApiError apiError;

                try {
                    // A GET with no body can still fail with CONVERSION if the reply cannot be
                    // turned into ResultsParties.
                    switch (error.getKind()) {
                        case NETWORK:
                            apiError = new ApiError<Error>(ApiConsts.NETWORK_ERROR_CODE, ApiConsts.NETWORK_ERROR_STRING, error.getCause());
                            apiError.setApiErrorMessage(CyralixHostApp.getResourcesStatic().getString(R.string.error_no_connectivity));
                            break;
                        case CONVERSION:
                            apiError = new ApiError<Error>(ApiConsts.CONVERSION_ERROR_CODE, ApiConsts.CONVERSION_ERROR_STRING, error.getCause());
                            break;
                        case HTTP:
                            final int httpStatusCode = error.getResponse().getStatus();

                            switch (httpStatusCode) {

                                case 0:
                                    apiError = new ApiError<Error>(httpStatusCode, gson.fromJson(error.getResponse().toString(), Error.class), error.getCause());
                                    break;

                                default:
            						/* Read the error response
			                    	    Also here you could have a global error handler in case the same handling
			                    	    would apply for all API calls 
			                    	*/
                                    final ErrorResponse errorResponse = (ErrorResponse) error.getBodyAs(ErrorResponse.class);

                                    final TypedByteArray errorData = (TypedByteArray) error.getResponse().getBody();

                                    final String errorDataString = new String(errorData.getBytes());

                                    // Both the raw text and the parsed ErrorResponse are kept, so
                                    // a caller can show the text even when the ErrorResponse
                                    // fields are empty.
                                    apiError = new ApiError<ErrorResponse>(httpStatusCode, errorDataString, error.getCause(), errorResponse);
                            } break;
                        case UNEXPECTED:
                            apiError = new ApiError<Error>(ApiConsts.UNEXPECTED_ERROR_CODE, ApiConsts.UNEXPECTED_ERROR_STRING, error.getCause());
                            break;
                        default:
                            apiError = new ApiError<Error>(ApiConsts.UNEXPECTED_ERROR_CODE, ApiConsts.UNEXPECTED_ERROR_STRING, error.getCause());
                    }
                } catch (Exception unexpected) {
                    apiError = new ApiError<Error>(ApiConsts.UNEXPECTED_ERROR_CODE, ApiConsts.UNEXPECTED_ERROR_STRING, unexpected);
                }

                apiCallback.onError(apiError);
            }
        });
    }
    /**
     * @param Authorize  (required)
     * @param partyName  (required)
     * @param partyPassword  (required)
     * @param apiCallback The callback to be executed when the API call finishes
     */
    public void partyRegister(String Authorize, String partyName, String partyPassword, String latitude, String longitude, final ApiCallback<PartyRegistered> apiCallback)  {
        // verify the required parameter 'Authorize' is set
        if (Authorize == null) {
            // Authorize, partyName and partyPassword must be non-null. latitude and longitude may
            // be null and are passed through.
            throw new IllegalArgumentException("Required argument Authorize cannot be null!");
        }
        // verify the required parameter 'partyName' is set
        if (partyName == null) {
            throw new IllegalArgumentException("Required argument partyName cannot be null!");
        }
        // verify the required parameter 'partyPassword' is set
        if (partyPassword == null) {
            // Checks run in header, name, password order, so the first missing one determines the
            // message.
            throw new IllegalArgumentException("Required argument partyPassword cannot be null!");
        }

        // Posts name, password and the two coordinate strings as form fields to /partyRegister,
        // with Authorize as a header. The reply becomes PartyRegistered.
        service.partyRegister(Authorize, partyName, partyPassword, latitude, longitude, new Callback<PartyRegistered>() {
            @Override
            public void success(PartyRegistered apiModel, Response response) {
                // The PartyRegistered body is forwarded unchanged.
                apiCallback.onSuccess(apiModel);
            }

            @Override
            public void failure(RetrofitError error) {
                final Gson gson = new Gson();
                ApiError apiError;

                try {
                    // The error handling matches every other endpoint, so a registration rejected
                    // with, for example, 409 yields code 409 and the server's body text.
                    switch (error.getKind()) {
                        case NETWORK:
                            apiError = new ApiError<Error>(ApiConsts.NETWORK_ERROR_CODE, ApiConsts.NETWORK_ERROR_STRING, error.getCause());
                            apiError.setApiErrorMessage(CyralixHostApp.getResourcesStatic().getString(R.string.error_no_connectivity));
                            break;
                        case CONVERSION:
                            apiError = new ApiError<Error>(ApiConsts.CONVERSION_ERROR_CODE, ApiConsts.CONVERSION_ERROR_STRING, error.getCause());
                            break;
                        case HTTP:
                            final int httpStatusCode = error.getResponse().getStatus();

                            switch (httpStatusCode) {

                                case 0:
                                    apiError = new ApiError<Error>(httpStatusCode, gson.fromJson(error.getResponse().toString(), Error.class), error.getCause());
                                    break;

                                default:
            						/* Read the error response
			                    	    Also here you could have a global error handler in case the same handling
			                    	    would apply for all API calls 
			                    	*/
                                    final ErrorResponse errorResponse = (ErrorResponse) error.getBodyAs(ErrorResponse.class);

                                    final TypedByteArray errorData = (TypedByteArray) error.getResponse().getBody();

                                    final String errorDataString = new String(errorData.getBytes());

                                    apiError = new ApiError<ErrorResponse>(httpStatusCode, errorDataString, error.getCause(), errorResponse);
                            } break;
                        case UNEXPECTED:
                            apiError = new ApiError<Error>(ApiConsts.UNEXPECTED_ERROR_CODE, ApiConsts.UNEXPECTED_ERROR_STRING, error.getCause());
                            break;
                        default:
                            apiError = new ApiError<Error>(ApiConsts.UNEXPECTED_ERROR_CODE, ApiConsts.UNEXPECTED_ERROR_STRING, error.getCause());
                    }
                } catch (Exception unexpected) {
                    apiError = new ApiError<Error>(ApiConsts.UNEXPECTED_ERROR_CODE, ApiConsts.UNEXPECTED_ERROR_STRING, unexpected);
                }

                apiCallback.onError(apiError);
            }
        });
    }
    /**
     * @param Authorize  (required)
     * @param partyName  (required)
     * @param partyPassword  (required)
     * @param apiCallback The callback to be executed when the API call finishes
     */
    public void updatePartyDetails(String Authorize, Integer partyID, String partyName, String partyPassword, String latitude, String longitude, String favouritesPlaylist, String favouritedPlaylist, Integer radioSilencePeriod, final ApiCallback<General> apiCallback)  {
        // verify the required parameter 'Authorize' is set
        if (Authorize == null) {
            // Only Authorize, partyName and partyPassword are checked. partyID, the coordinates,
            // both playlist strings and radioSilencePeriod are sent as given.
            throw new IllegalArgumentException("Required argument Authorize cannot be null!");
        }
        // verify the required parameter 'partyName' is set
        if (partyName == null) {
            throw new IllegalArgumentException("Required argument partyName cannot be null!");
        }
        // verify the required parameter 'partyPassword' is set
        if (partyPassword == null) {
            // The name and password are required on every update, even when only another field is
            // meant to change.
            throw new IllegalArgumentException("Required argument partyPassword cannot be null!");
        }

        // Issues a form-encoded PUT to /partyDetailsUpdate with the header and eight form fields.
        // The Integer values partyID and radioSilencePeriod are written as their text, for example
        // 30 becomes "30".
        service.updatePartyDetails(Authorize, partyID, partyName, partyPassword, latitude, longitude, favouritesPlaylist, favouritedPlaylist, radioSilencePeriod, new Callback<General>() {
            @Override
            public void success(General apiModel, Response response) {
                // The General reply is forwarded to the caller.
                apiCallback.onSuccess(apiModel);
            }

            @Override
            public void failure(RetrofitError error) {
                final Gson gson = new Gson();
                ApiError apiError;

                try {
                    // Any failure updating details maps exactly as for the other calls.
                    switch (error.getKind()) {
                        case NETWORK:
                            apiError = new ApiError<Error>(ApiConsts.NETWORK_ERROR_CODE, ApiConsts.NETWORK_ERROR_STRING, error.getCause());
                            apiError.setApiErrorMessage(CyralixHostApp.getResourcesStatic().getString(R.string.error_no_connectivity));
                            break;
                        case CONVERSION:
                            apiError = new ApiError<Error>(ApiConsts.CONVERSION_ERROR_CODE, ApiConsts.CONVERSION_ERROR_STRING, error.getCause());
                            break;
                        case HTTP:
                            final int httpStatusCode = error.getResponse().getStatus();

                            switch (httpStatusCode) {

                                case 0:
                                    apiError = new ApiError<Error>(httpStatusCode, gson.fromJson(error.getResponse().toString(), Error.class), error.getCause());
                                    break;

                                default:
            						/* Read the error response
			                    	    Also here you could have a global error handler in case the same handling
			                    	    would apply for all API calls 
			                    	*/
                                    final ErrorResponse errorResponse = (ErrorResponse) error.getBodyAs(ErrorResponse.class);

                                    final TypedByteArray errorData = (TypedByteArray) error.getResponse().getBody();

                                    final String errorDataString = new String(errorData.getBytes());

                                    // For a non-zero status the code is that status, the message
                                    // is the raw body text, and the parsed ErrorResponse is
                                    // attached.
                                    apiError = new ApiError<ErrorResponse>(httpStatusCode, errorDataString, error.getCause(), errorResponse);
                            } break;
                        case UNEXPECTED:
                            apiError = new ApiError<Error>(ApiConsts.UNEXPECTED_ERROR_CODE, ApiConsts.UNEXPECTED_ERROR_STRING, error.getCause());
                            break;
                        default:
                            apiError = new ApiError<Error>(ApiConsts.UNEXPECTED_ERROR_CODE, ApiConsts.UNEXPECTED_ERROR_STRING, error.getCause());
                    }
                } catch (Exception unexpected) {
                    apiError = new ApiError<Error>(ApiConsts.UNEXPECTED_ERROR_CODE, ApiConsts.UNEXPECTED_ERROR_STRING, unexpected);
                }

                apiCallback.onError(apiError);
            }
        });
    }
    /**
     * @param Authorize  (required)
     * @param partyID  (required)
     * @param apiCallback The callback to be executed when the API call finishes
     */
    public void updatePartyData(String Authorize, Integer partyID, String partyHostToken, String type, String data, final ApiCallback<General> apiCallback)  {
        // verify the required parameter 'Authorize' is set
        if (Authorize == null) {
            // Authorize and partyID are required, in that order. partyHostToken, type and data are
            // not checked.
            throw new IllegalArgumentException("Required argument Authorize cannot be null!");
        }
        // verify the required parameter 'partyID' is set
        if (partyID == null) {
            throw new IllegalArgumentException("Required argument partyID cannot be null!");
        }

        // Issues a form-encoded PUT to /hostUpdate, a different path from the /partyUpdate used by
        // updateSongStatus, with type and data but no dataB field. The reply is converted into
        // General.
        service.updatePartyData(Authorize, partyID, partyHostToken, type, data, new Callback<General>() {
            @Override
            public void success(General apiModel, Response response) {
                // General is delivered unchanged, as in the other General-returning calls.
                apiCallback.onSuccess(apiModel);
            }

            @Override
            public void failure(RetrofitError error) {
                final Gson gson = new Gson();
                ApiError apiError;

                try {
                    // The mapping here follows the same four-kind scheme as every other method.
                    switch (error.getKind()) {
                        case NETWORK:
                            apiError = new ApiError<Error>(ApiConsts.NETWORK_ERROR_CODE, ApiConsts.NETWORK_ERROR_STRING, error.getCause());
                            apiError.setApiErrorMessage(CyralixHostApp.getResourcesStatic().getString(R.string.error_no_connectivity));
                            break;
                        case CONVERSION:
                            apiError = new ApiError<Error>(ApiConsts.CONVERSION_ERROR_CODE, ApiConsts.CONVERSION_ERROR_STRING, error.getCause());
                            break;
                        case HTTP:
                            final int httpStatusCode = error.getResponse().getStatus();

                            switch (httpStatusCode) {

                                case 0:
                                    apiError = new ApiError<Error>(httpStatusCode, gson.fromJson(error.getResponse().toString(), Error.class), error.getCause());
                                    break;

                                default:
            						/* Read the error response
			                    	    Also here you could have a global error handler in case the same handling
			                    	    would apply for all API calls 
			                    	*/
                                    final ErrorResponse errorResponse = (ErrorResponse) error.getBodyAs(ErrorResponse.class);

                                    final TypedByteArray errorData = (TypedByteArray) error.getResponse().getBody();

                                    final String errorDataString = new String(errorData.getBytes());

                                    // The caller gets the status, the text and the parsed
                                    // ErrorResponse together in one object.
                                    apiError = new ApiError<ErrorResponse>(httpStatusCode, errorDataString, error.getCause(), errorResponse);
                            } break;
                        case UNEXPECTED:
                            apiError = new ApiError<Error>(ApiConsts.UNEXPECTED_ERROR_CODE, ApiConsts.UNEXPECTED_ERROR_STRING, error.getCause());
                            break;
                        default:
                            apiError = new ApiError<Error>(ApiConsts.UNEXPECTED_ERROR_CODE, ApiConsts.UNEXPECTED_ERROR_STRING, error.getCause());
                    }
                } catch (Exception unexpected) {
                    apiError = new ApiError<Error>(ApiConsts.UNEXPECTED_ERROR_CODE, ApiConsts.UNEXPECTED_ERROR_STRING, unexpected);
                }

                apiCallback.onError(apiError);
            }
        });
    }
    /**
     * @param Authorize  (required)
     * @param partyID  (required)
     * @param songID  (required)
     * @param apiCallback The callback to be executed when the API call finishes
     */
    public void checkRecentlyPlayed(String Authorize, Integer partyID, String songID, Integer timePeriod, final ApiCallback<GeneralResult> apiCallback)  {
        // verify the required parameter 'Authorize' is set
        if (Authorize == null) {
            // Three values are required here: Authorize, partyID and songID, checked in that
            // order.
            throw new IllegalArgumentException("Required argument Authorize cannot be null!");
        }
        // verify the required parameter 'partyID' is set
        if (partyID == null) {
            throw new IllegalArgumentException("Required argument partyID cannot be null!");
        }
        // verify the required parameter 'songID' is set
        if (songID == null) {
            // timePeriod is not checked, so a null Integer goes to the service as given.
            throw new IllegalArgumentException("Required argument songID cannot be null!");
        }

        // The song ID is sent in the form field named trackID, not songID, together with partyID
        // and timePeriod, to /checkRecentlyPlayed via POST. The reply is converted into
        // GeneralResult.
        service.checkRecentlyPlayed(Authorize, partyID, songID, timePeriod, new Callback<GeneralResult>() {
            @Override
            public void success(GeneralResult apiModel, Response response) {
                // The converted GeneralResult reaches the caller directly.
                apiCallback.onSuccess(apiModel);
            }

            @Override
            public void failure(RetrofitError error) {
                final Gson gson = new Gson();
                ApiError apiError;

                try {
                    // A timeout or dropped connection while checking comes back as the network
                    // code with the localized message.
                    switch (error.getKind()) {
                        case NETWORK:
                            apiError = new ApiError<Error>(ApiConsts.NETWORK_ERROR_CODE, ApiConsts.NETWORK_ERROR_STRING, error.getCause());
                            apiError.setApiErrorMessage(CyralixHostApp.getResourcesStatic().getString(R.string.error_no_connectivity));
                            break;
                        case CONVERSION:
                            apiError = new ApiError<Error>(ApiConsts.CONVERSION_ERROR_CODE, ApiConsts.CONVERSION_ERROR_STRING, error.getCause());
                            break;
                        case HTTP:
                            final int httpStatusCode = error.getResponse().getStatus();

                            switch (httpStatusCode) {

                                case 0:
                                    apiError = new ApiError<Error>(httpStatusCode, gson.fromJson(error.getResponse().toString(), Error.class), error.getCause());
                                    break;

                                default:
            						/* Read the error response
			                    	    Also here you could have a global error handler in case the same handling
			                    	    would apply for all API calls 
			                    	*/
                                    final ErrorResponse errorResponse = (ErrorResponse) error.getBodyAs(ErrorResponse.class);

                                    final TypedByteArray errorData = (TypedByteArray) error.getResponse().getBody();

                                    final String errorDataString = new String(errorData.getBytes());

                                    // Failures in this branch are built like the rest: status
                                    // code, decoded body text, cause, parsed body.
                                    apiError = new ApiError<ErrorResponse>(httpStatusCode, errorDataString, error.getCause(), errorResponse);
                            } break;
                        case UNEXPECTED:
                            apiError = new ApiError<Error>(ApiConsts.UNEXPECTED_ERROR_CODE, ApiConsts.UNEXPECTED_ERROR_STRING, error.getCause());
                            break;
                        default:
                            apiError = new ApiError<Error>(ApiConsts.UNEXPECTED_ERROR_CODE, ApiConsts.UNEXPECTED_ERROR_STRING, error.getCause());
                    }
                } catch (Exception unexpected) {
                    apiError = new ApiError<Error>(ApiConsts.UNEXPECTED_ERROR_CODE, ApiConsts.UNEXPECTED_ERROR_STRING, unexpected);
                }

                apiCallback.onError(apiError);
            }
        });
    }
    /**
     * @param Authorize  (required)
     * @param partyID  (required)
     * @param song_uri  (required)
     * @param apiCallback The callback to be executed when the API call finishes
     */
    public void forcePlay(String Authorize, Integer partyID, String partyHostToken, String source, String song_uri, String album_uri, String artist_uri, String title, String artist, String album, String image_large, String image_medium, String image_small, final ApiCallback<GeneralResult> apiCallback)  {
        // verify the required parameter 'Authorize' is set
        if (Authorize == null) {
            // Three values are checked: Authorize, partyID and song_uri. The other ten strings are
            // optional and forwarded as given.
            throw new IllegalArgumentException("Required argument Authorize cannot be null!");
        }
        // verify the required parameter 'partyID' is set
        if (partyID == null) {
            throw new IllegalArgumentException("Required argument partyID cannot be null!");
        }
        // verify the required parameter 'song_uri' is set
        if (song_uri == null) {
            // The message names songID while the checked parameter is song_uri.
            throw new IllegalArgumentException("Required argument songID cannot be null!");
        }

        // Posts twelve form fields to /forcePlay: the host token, source, three URIs, title,
        // artist, album and three image values, along with partyID and the Authorize header. The
        // reply becomes GeneralResult.
        service.forcePlay(Authorize, partyID, partyHostToken, source, song_uri, album_uri, artist_uri, title, artist, album, image_large, image_medium, image_small, new Callback<GeneralResult>() {
            @Override
            public void success(GeneralResult apiModel, Response response) {
                // GeneralResult is the same model that checkRecentlyPlayed returns.
                apiCallback.onSuccess(apiModel);
            }

            @Override
            public void failure(RetrofitError error) {
                final Gson gson = new Gson();
                ApiError apiError;

                try {
                    // Error mapping here is identical to the other endpoints, so forced-play
                    // failures look no different in ApiError form.
                    switch (error.getKind()) {
                        case NETWORK:
                            apiError = new ApiError<Error>(ApiConsts.NETWORK_ERROR_CODE, ApiConsts.NETWORK_ERROR_STRING, error.getCause());
                            apiError.setApiErrorMessage(CyralixHostApp.getResourcesStatic().getString(R.string.error_no_connectivity));
                            break;
                        case CONVERSION:
                            apiError = new ApiError<Error>(ApiConsts.CONVERSION_ERROR_CODE, ApiConsts.CONVERSION_ERROR_STRING, error.getCause());
                            break;
                        case HTTP:
                            final int httpStatusCode = error.getResponse().getStatus();

                            switch (httpStatusCode) {

                                case 0:
                                    apiError = new ApiError<Error>(httpStatusCode, gson.fromJson(error.getResponse().toString(), Error.class), error.getCause());
                                    break;

                                default:
            						/* Read the error response
			                    	    Also here you could have a global error handler in case the same handling
			                    	    would apply for all API calls 
			                    	*/
                                    final ErrorResponse errorResponse = (ErrorResponse) error.getBodyAs(ErrorResponse.class);

                                    final TypedByteArray errorData = (TypedByteArray) error.getResponse().getBody();

                                    final String errorDataString = new String(errorData.getBytes());

                                    // The non-zero HTTP branch again keeps the server status, for
                                    // example 500, as the code.
                                    apiError = new ApiError<ErrorResponse>(httpStatusCode, errorDataString, error.getCause(), errorResponse);
                            } break;
                        case UNEXPECTED:
                            apiError = new ApiError<Error>(ApiConsts.UNEXPECTED_ERROR_CODE, ApiConsts.UNEXPECTED_ERROR_STRING, error.getCause());
                            break;
                        default:
                            apiError = new ApiError<Error>(ApiConsts.UNEXPECTED_ERROR_CODE, ApiConsts.UNEXPECTED_ERROR_STRING, error.getCause());
                    }
                } catch (Exception unexpected) {
                    apiError = new ApiError<Error>(ApiConsts.UNEXPECTED_ERROR_CODE, ApiConsts.UNEXPECTED_ERROR_STRING, unexpected);
                }

                apiCallback.onError(apiError);
            }
        });
    }

    /**
     * Joins a radio party as a listener; the party's data token admits the host.
     * @param Authorize  (required)
     * @param partyID  (required)
     * @param apiCallback The callback to be executed when the API call finishes
     */
    public void beginListeningToRadio(String Authorize, Integer partyID, String partyDataToken, final ApiCallback<RadioBeginListening> apiCallback)  {
        // Authorize is required, as for every party call. partyDataToken is not checked.
        if (Authorize == null) {
            throw new IllegalArgumentException("Required argument Authorize cannot be null!");
        }
        // A null partyID throws before the request is built.
        if (partyID == null) {
            throw new IllegalArgumentException("Required argument partyID cannot be null!");
        }

        // Posts partyID and partyDataToken as form fields to /radioBeginListening with the
        // Authorize header. The reply is converted into RadioBeginListening.
        service.beginListeningToRadio(Authorize, partyID, partyDataToken, new Callback<RadioBeginListening>() {
            @Override
            public void success(RadioBeginListening apiModel, Response response) {
                // The converted model is forwarded unchanged.
                apiCallback.onSuccess(apiModel);
            }

            @Override
            public void failure(RetrofitError error) {
                // Unlike the methods above, this one delegates its failure mapping to the shared
                // helper, so changes there affect only this endpoint.
                apiCallback.onError(toApiError(error));
            }
        });
    }

    /**
     * The error mapping that the methods above repeat inline.
     */
    private static ApiError toApiError(RetrofitError error) {
        // Returns the ApiError instead of assigning a variable, so each case ends in a return. Any
        // exception while mapping is caught below and reported as unexpected.
        try {
            // The same four Retrofit kinds drive the choice here as in the inline copies.
            switch (error.getKind()) {
                case NETWORK:
                    // The local is declared inside the case because the message must be set before
                    // it is returned.
                    ApiError apiError = new ApiError<Error>(ApiConsts.NETWORK_ERROR_CODE, ApiConsts.NETWORK_ERROR_STRING, error.getCause());
                    apiError.setApiErrorMessage(CyralixHostApp.getResourcesStatic().getString(R.string.error_no_connectivity));
                    // The localized no-connectivity message is attached before the error is
                    // returned.
                    return apiError;
                case CONVERSION:
                    // Conversion failures keep the converter's exception as the cause.
                    return new ApiError<Error>(ApiConsts.CONVERSION_ERROR_CODE, ApiConsts.CONVERSION_ERROR_STRING, error.getCause());
                case HTTP:
                    // If the response is null, the NullPointerException goes to the catch and
                    // yields an UNEXPECTED error.
                    final int httpStatusCode = error.getResponse().getStatus();
                    // An if replaces the inner switch of the inline copies. Status 0 returns here
                    // and every other status falls through to the body-reading steps.
                    if (httpStatusCode == 0) {
                        // A new Gson is made only on this path, whereas the inline copies create
                        // one on every failure.
                        return new ApiError<Error>(httpStatusCode, new Gson().fromJson(error.getResponse().toString(), Error.class), error.getCause());
                    }
                    // The adapter's converter is run over the error body and the result is cast to
                    // ErrorResponse.
                    final ErrorResponse errorResponse = (ErrorResponse) error.getBodyAs(ErrorResponse.class);
                    // The cast succeeds only when the body is a TypedByteArray. Other body types
                    // throw ClassCastException, which the catch turns into UNEXPECTED.
                    final TypedByteArray errorData = (TypedByteArray) error.getResponse().getBody();
                    // For example, status 422 with a body gives code 422, the body decoded with
                    // the default charset, the cause, and the parsed ErrorResponse.
                    return new ApiError<ErrorResponse>(httpStatusCode, new String(errorData.getBytes()), error.getCause(), errorResponse);
                // Covers UNEXPECTED and any other kind with one case. The result is the same as
                // the separate UNEXPECTED and default cases in the inline copies.
                default:
                    return new ApiError<Error>(ApiConsts.UNEXPECTED_ERROR_CODE, ApiConsts.UNEXPECTED_ERROR_STRING, error.getCause());
            }
        } catch (Exception unexpected) {
            // The mapping exception becomes the cause, so the RetrofitError's own cause is dropped
            // on this path.
            return new ApiError<Error>(ApiConsts.UNEXPECTED_ERROR_CODE, ApiConsts.UNEXPECTED_ERROR_STRING, unexpected);
        }
    }


    /**
     * Retrofit 1 reads these annotations to build each request. Paths are relative to the endpoint
     * configured on the adapter, and a void return with a trailing Callback makes each method
     * asynchronous.
     */
    private interface HostApiService {

        @PUT("/partyUpdate")
        @FormUrlEncoded
        void updateSongStatus(@Header("Authorize") String Authorize, @Field("partyID") Integer partyID, @Field("partyHostToken") String partyHostToken, @Field("type") String type, @Field("data") String data, @Field("dataB") String dataB, Callback<PartyUpdated> cb);

        @GET("/getHostsParties")
        void getHostsParties(@Header("Authorize") String Authorize, Callback<ResultsParties> cb);


        @FormUrlEncoded
        @POST("/partyRegister")
        void partyRegister(@Header("Authorize") String Authorize, @Field("partyName") String partyName, @Field("partyPassword") String partyPassword, @Field("latitude") String latitude, @Field("longitude") String longitude, Callback<PartyRegistered> cb);


        /**
         * Both Integer fields are converted to text when the form body is built.
         */
        @PUT("/partyDetailsUpdate")
        @FormUrlEncoded
        void updatePartyDetails(@Header("Authorize") String Authorize, @Field("partyID") Integer partyID, @Field("partyName") String partyName, @Field("partyPassword") String partyPassword, @Field("latitude") String latitude, @Field("longitude") String longitude, @Field("favouritesPlaylist") String favouritesPlaylist, @Field("favouritedPlaylist") String favouritedPlaylist, @Field("radioSilencePeriod") Integer radioSilencePeriod, Callback<General> cb);


        /**
         * This declaration sends to /hostUpdate, while the similar updateSongStatus uses
         * /partyUpdate.
         */
        @FormUrlEncoded
        @PUT("/hostUpdate")
        void updatePartyData(@Header("Authorize") String Authorize, @Field("partyID") Integer partyID, @Field("partyHostToken") String partyHostToken, @Field("type") String type, @Field("data") String data, Callback<General> cb);

        /**
         * The Java parameter named trackID is filled from the songID the public wrapper received.
         */
        @POST("/checkRecentlyPlayed")
        @FormUrlEncoded
        void checkRecentlyPlayed(@Header("Authorize") String Authorize, @Field("partyID") Integer partyID, @Field("trackID") String trackID, @Field("timePeriod") Integer timePeriod, Callback<GeneralResult> cb);


        /**
         * This declaration has the most form fields, in the same order as the public forcePlay
         * parameters.
         */
        @FormUrlEncoded
        @POST("/forcePlay")
        void forcePlay(@Header("Authorize") String Authorize, @Field("partyID") Integer partyID, @Field("partyHostToken") String partyHostToken, @Field("source") String source, @Field("song_uri") String song_uri, @Field("album_uri") String album_uri, @Field("artist_uri") String artist_uri, @Field("title") String title, @Field("artist") String artist, @Field("album") String album, @Field("image_large") String image_large, @Field("image_medium") String image_medium, @Field("image_small") String image_small, Callback<GeneralResult> cb);


        /**
         * The public method is named forceQueueDistribution, but the path used is
         * /forceUpdateQueue.
         */
        @FormUrlEncoded
        @POST("/forceUpdateQueue")
        void forceQueueDistribution(@Header("Authorize") String Authorize, @Field("partyID") Integer partyID, @Field("partyHostToken") String partyHostToken, Callback<General> cb);

        /**
         * Carries no Authorize header, unlike the party endpoints, since it is the call that logs
         * the host in.
         */
        @FormUrlEncoded
        @POST("/hostLogin")
        void hostLogin(@Field("email") String email, @Field("password") String password, Callback<HostLoggedIn> cb);


        /**
         * Sends the reset key with the new password, again without a header.
         */
        @FormUrlEncoded
        @POST("/hostResetPassword")
        void hostResetPassword(@Field("email") String email, @Field("password") String password, @Field("resetKey") String resetKey, Callback<HostLoggedIn> cb);


        /**
         * A single form field, which is still enough for the form body to be valid.
         */
        @FormUrlEncoded
        @POST("/hostForgotPassword")
        void hostForgotPassword(@Field("email") String email, Callback<General> cb);


        /**
         * Sends the same field set as hostFBLogin.
         */
        @FormUrlEncoded
        @POST("/hostRegister")
        void hostRegister(@Field("hostName") String hostName, @Field("email") String email, @Field("password") String password, Callback<HostLoggedIn> cb);


        /**
         * Uses the same field names as hostRegister but posts to its own path.
         */
        @FormUrlEncoded
        @POST("/hostFBLogin")
        void hostFBLogin(@Field("hostName") String hostName, @Field("email") String email, @Field("password") String password, Callback<HostLoggedIn> cb);


        /**
         * Sends partyDataToken rather than the partyHostToken used by the party-control endpoints.
         */
        @FormUrlEncoded
        @POST("/radioBeginListening")
        void beginListeningToRadio(@Header("Authorize") String Authorize, @Field("partyID") Integer partyID, @Field("partyDataToken") String partyDataToken, Callback<RadioBeginListening> cb);

    }
}
