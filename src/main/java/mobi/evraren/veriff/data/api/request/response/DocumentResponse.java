/*
 * Gson-mapped reply holding a status string and a verification record: session id, chosen and
 * supported document types, language, state, start and end values, callback and terms details.
 * Fields are read only through getters and stay null when the JSON omits them. Both classes
 * implement Serializable, so the object can go through Java serialization as a whole.
 */
package mobi.evraren.veriff.data.api.request.response;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class DocumentResponse implements Serializable {
    @SerializedName("status")
    private String status;

    @SerializedName("verification")
    private Verification verification;

    public String getStatus() {
        return status;
    }

    public Verification getVerification() {
        return verification;
    }

    /**
     * An inner class that is not static, so each instance is tied to an outer DocumentResponse.
     */
    public class Verification implements Serializable {
        @SerializedName("id")
        private String id;

        @SerializedName("documentType")
        private String documentType;

        @SerializedName("start")
        private String start;

        @SerializedName("end")
        private String end;

        /**
         * Kept as a String, not a boolean, so callers get the raw JSON text and must parse or
         * compare it themselves.
         */
        @SerializedName("isInterview")
        private String isInterview;

        @SerializedName("flowLayout")
        private String flowLayout;

        @SerializedName("state")
        private String state;

        /**
         * Maps the supportedDocumentTypes key; the getter returns this same array, so any change a
         * caller makes to it is seen here too.
         */
        @SerializedName("supportedDocumentTypes")
        private String[] supported;

        @SerializedName("lang")
        private String lang;

        @SerializedName("callback")
        private String callback;

        @SerializedName("tosUrl")
        private String tosUrl;

        @SerializedName("tosName")
        private String tosName;

        public String[] getSupported() {
            return supported;
        }

        public String getDocumentType() {
            return documentType;
        }

        public String getLang() {
            return lang;
        }

        public String getState() {
            return state;
        }

        public String getStart() {
            return start;
        }

        public String getEnd() {
            return end;
        }

        public String getId() {
            return id;
        }

        public String getCallback() {
            return callback;
        }

        public String getTosUrl() {
            return tosUrl;
        }

        public String getTosName() {
            return tosName;
        }

        public String getFlowLayout() {
            return flowLayout;
        }

        public String getIsInterview() {
            return isInterview;
        }
    }
}
