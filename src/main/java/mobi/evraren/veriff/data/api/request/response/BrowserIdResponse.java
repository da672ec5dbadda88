package mobi.evraren.veriff.data.api.request.response;

import com.google.gson.annotations.SerializedName;

/**
 * Gson-mapped reply with the token the device-id collector posts.
 */
public class BrowserIdResponse extends StatusResponse {

    /**
     * This stays null when the JSON has no "token" key.
     */
    @SerializedName("token")
    private String token;

    public String getToken() {
        return token;
    }
}
