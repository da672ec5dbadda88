/*
 * Holds one token string fixed at construction; with no getter, it exists only to be serialized.
 */
package mobi.evraren.veriff.data.api.request.payload;

import com.google.gson.annotations.SerializedName;

/**
 * Serialized by Gson as {"token":...}.
 */
public class FirebaseTokenPayload {

    @SerializedName("token")
    private String token;

    public FirebaseTokenPayload(String token) {
        this.token = token;
    }
}
