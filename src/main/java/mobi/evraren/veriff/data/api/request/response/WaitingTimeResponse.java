/*
 * Gson-mapped reply with a status and a videoCall object carrying one integer waiting time.
 */
package mobi.evraren.veriff.data.api.request.response;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class WaitingTimeResponse implements Serializable {
    @SerializedName("status")
    private String status;

    @SerializedName("videoCall")
    private VideoCallData videoCallData;

    public String getStatus() {
        return status;
    }

    public VideoCallData getVideoCallData() {
        return videoCallData;
    }

    public class VideoCallData implements Serializable {
        /**
         * Primitive int, so an absent waitingTime key reads as 0 rather than null.
         */
        @SerializedName("waitingTime")
        private int waitingTime;

        public int getWaitingTime() {
            return waitingTime;
        }
    }
}
