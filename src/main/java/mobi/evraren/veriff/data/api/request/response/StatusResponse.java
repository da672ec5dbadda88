package mobi.evraren.veriff.data.api.request.response;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Gson-mapped reply that carries only the request's status.
 */
public class StatusResponse implements Serializable {

    /**
     * This stays null when the JSON has no "status" key.
     */
    @SerializedName("status")
    private String status;

    public String getStatus() {
        return status;
    }
}
