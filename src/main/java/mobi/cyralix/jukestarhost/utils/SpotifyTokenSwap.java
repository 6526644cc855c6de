/*
 * Exchanges a Spotify authorisation code or a refresh token for an access token by sending a
 * form-encoded POST to swap.php under BASE_URL, using Retrofit with Gson conversion. Each swap
 * method builds its own Retrofit client, enqueues the call asynchronously and reports the outcome
 * through the ApiCallback. A 2xx response delivers the parsed SwapSuccessResponse, a non-2xx
 * response delivers an ApiError with the HTTP code and the raw error body, and a transport failure
 * delivers an ApiError with UNEXPECTED_ERROR_CODE and the throwable.
 */
package mobi.cyralix.jukestarhost.utils;

import java.io.IOException;

import mobi.cyralix.jukestarhost.ApiCallback;
import mobi.cyralix.jukestarhost.ApiConsts;
import mobi.cyralix.jukestarhost.ApiError;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

public class SpotifyTokenSwap {

    private static final String TAG = "SpotifyTokenSwap";

    /**
     * Base URL of the token swap service (swap.php is relative to it).
     */
    public static String BASE_URL = "https://app-host.example/api/";

    /**
     * Both calls POST to the same path and differ only in the form field they send: "code" or
     * "refresh_token".
     */
    public interface TokenSwapApi {
        @POST("swap.php")
        @FormUrlEncoded
        Call<SwapSuccessResponse> requestAccessToken(@Field("code") String authCode);

        @POST("swap.php")
        @FormUrlEncoded
        Call<SwapSuccessResponse> requestRefreshToken(@Field("refresh_token") String refreshToken);
    }

    public SpotifyTokenSwap() {}

    /**
     * Gson fills these private fields by matching JSON keys. Any key missing from the response
     * leaves its field null, expires_in included.
     */
    public class SwapSuccessResponse {
        private String access_token;
        private String token_type;
        private Integer expires_in;
        private String refresh_token;
        private String scope;

        public String getAccessToken(){
            return this.access_token;
        }

        public String getTokenType() {
            return this.token_type;
        }

        public Integer getExpiresIn() {
            return this.expires_in;
        }

        public String getRefreshToken() {
            return this.refresh_token;
        }

        public String getScope() {
            return this.scope;
        }
    }

    /**
     * Gson-readable shape with error and error_description keys.
     */
    public class ErrorResponse {
        private String error;
        private String error_description;

        public String getError() {
            return this.error;
        }

        public String getErrorDescription() {
            return this.error_description;
        }
    }

    /**
     * Returns at once. The callback runs later, after the HTTP exchange completes.
     */
    public void swapAccessCode(String authCode, final ApiCallback<SwapSuccessResponse> callback) {
        // A new client is built on each call, so no connection or converter state is shared with
        // swapRefreshToken.
        Retrofit tokenSwapService = new Retrofit.Builder()
                .baseUrl(BASE_URL)
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        TokenSwapApi api = tokenSwapService.create(TokenSwapApi.class);

        api.requestAccessToken(authCode).enqueue(new Callback<SwapSuccessResponse>() {

            @Override
            public void onResponse(Call<SwapSuccessResponse> call, Response<SwapSuccessResponse> response) {
                if(response.isSuccessful()) {
                    // body() can be null, for example for an empty 2xx body, and is passed to
                    // onSuccess as it is.
                    SwapSuccessResponse r = response.body();
                    callback.onSuccess(r);
                } else {
                    // The message is the raw error body text, or "" when it cannot be read. There
                    // is no throwable because the exchange itself succeeded.
                    ApiError error = new ApiError(response.code(), errorText(response), null);
                    callback.onError(error);
                }
            }

            @Override
            public void onFailure(Call<SwapSuccessResponse> call, Throwable t) {
                AppLog.d(TAG, "Call to MW failed, likely network error.");
                // Retrofit also routes here a 2xx body that Gson cannot convert, not only network
                // and timeout errors.
                ApiError error = new ApiError(ApiConsts.UNEXPECTED_ERROR_CODE, "An unknown error occurred", t);
                callback.onError(error);
            }

        });
    }

    /**
     * Follows the same flow and error mapping as swapAccessCode, but sends the refresh_token field
     * instead of code.
     */
    public void swapRefreshToken(String refreshToken, final ApiCallback<SwapSuccessResponse> callback) {
        Retrofit tokenSwapService = new Retrofit.Builder()
                .baseUrl(BASE_URL)
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        TokenSwapApi api = tokenSwapService.create(TokenSwapApi.class);

        api.requestRefreshToken(refreshToken).enqueue(new Callback<SwapSuccessResponse>() {

            @Override
            public void onResponse(Call<SwapSuccessResponse> call, Response<SwapSuccessResponse> response) {
                if(response.isSuccessful()) {
                    SwapSuccessResponse r = response.body();
                    callback.onSuccess(r);
                } else {
                    ApiError error = new ApiError(response.code(), errorText(response), null);
                    callback.onError(error);
                }
            }

            @Override
            public void onFailure(Call<SwapSuccessResponse> call, Throwable t) {
                AppLog.d(TAG, "Call to MW failed, likely network error.");
                ApiError error = new ApiError(ApiConsts.UNEXPECTED_ERROR_CODE, "An unknown error occurred", t);
                callback.onError(error);
            }

        });
    }

    /**
     * Reads the whole error body as a string, which consumes it. An IOException while reading
     * turns into "".
     */
    private static String errorText(Response<?> response) {
        try {
            return response.errorBody().string();
        } catch (IOException e) {
            return "";
        }
    }

}
