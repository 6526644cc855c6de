package mobi.cyralix.jukestarhost.api.model;

import com.google.gson.annotations.SerializedName;

/**
 * ErrorResponse
 * This class AKA ErrorResponse is a POJO which handles errors that occur during API calls.
 */


public class ErrorResponse {

    /**
     * Maps the "error", "message" and "code" keys. Message and code default to empty strings.
     */
    @SerializedName("error")
    public boolean error;
    @SerializedName("message")
    public String message = "";
    @SerializedName("code")
    public String code = "";

}
