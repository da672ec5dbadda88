/*
 * Video call details: a status and a VideoCall holding room id, access token, ICE server entries
 * and identity. The public constructor builds the whole tree from its arguments, and getIceServers
 * turns the stored Ice entries into the Twilio SDK's IceServer objects. Unlike the other response
 * classes here, this one is not Serializable.
 */
package mobi.evraren.veriff.data.api.request.response;

import com.google.gson.annotations.SerializedName;
import com.twilio.video.IceServer;

public class TwilioVideoCallTokenResponse {
    @SerializedName("status")
    private String status;

    @SerializedName("videoCall")
    private VideoCall videoCall;

    public TwilioVideoCallTokenResponse(String status, String roomId, String token, Ice[] ice, String identity) {
        this.status = status;
        this.videoCall = new VideoCall(roomId, token, ice, identity);
    }

    public String getStatus() {
        return status;
    }

    public VideoCall getVideoCall() {
        return videoCall;
    }

    /**
     * Non-static inner class whose constructor is private, so within this code it is created by
     * the outer constructor.
     */
    public class VideoCall {
        @SerializedName("roomId")
        private String roomId;

        @SerializedName("token")
        private String token;

        @SerializedName("iceServers")
        private Ice[] ice;

        @SerializedName("identity")
        private String identity;

        private VideoCall(String roomId, String token, Ice[] ice, String identity) {
            this.roomId = roomId;
            this.token = token;
            this.ice = ice;
            this.identity = identity;
        }

        public String getRoomId() {
            return roomId;
        }

        public String getToken() {
            return token;
        }

        /**
         * One server per entry of the response, in order; empty when the response has no list. A
         * new array is built on every call.
         */
        public IceServer[] getIceServers() {
            IceServer[] iceServers = new IceServer[ice == null ? 0 : ice.length];
            for (int i = 0; i < iceServers.length; i++) {
                // Each element is dereferenced, so every entry in the array must be non-null.
                iceServers[i] = new IceServer(ice[i].getUrl(), ice[i].getUsername(), ice[i].getCredential());
            }
            return iceServers;
        }

        public String getIdentity() {
            return identity;
        }
    }

    /**
     * Non-static inner class: despite the public constructor, outside code needs an outer
     * instance, as in response.new Ice(url, username, credential), to create one.
     */
    public class Ice {
        @SerializedName("url")
        private String url;

        @SerializedName("username")
        private String username;

        @SerializedName("credential")
        private String credential;

        /**
         * Leaves username and credential null.
         */
        private Ice(String url) {
            this.url = url;
        }

        public Ice(String url, String username, String credential) {
            this.url = url;
            this.username = username;
            this.credential = credential;
        }

        public String getUrl() {
            return url;
        }

        public String getUsername() {
            return username;
        }

        public String getCredential() {
            return credential;
        }
    }
}
