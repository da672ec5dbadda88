/*
 * Gson-mapped reply to starting a session: a status string plus a verification record with session
 * id, holiday flag, language, state, supported and chosen document types, callback, terms and
 * layout details. Unlike the document response, every field here also has a setter and the nested
 * record is static, so code can build or adjust an instance without an outer object. Both classes
 * implement Serializable.
 */
package mobi.evraren.veriff.data.api.request.response;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class StartSessionResponse implements Serializable {
    @SerializedName("status")
    private String status;
    @SerializedName("verification")
    private Verification verification;

    /**
     * Static nested class, so it can be created on its own and serialized without an enclosing
     * StartSessionResponse.
     */
    public static class Verification implements Serializable {

        @SerializedName("id")
        private String id;

        /**
         * Primitive flag, so when the JSON has no isPublicHoliday key it stays false rather than
         * null.
         */
        @SerializedName("isPublicHoliday")
        private boolean isPublicHoliday;

        @SerializedName("lang")
        private String lang;

        @SerializedName("state")
        private String state;

        /**
         * Maps the supportedDocumentTypes key; setSupported stores the given array and
         * getSupported returns it, with no copy either way.
         */
        @SerializedName("supportedDocumentTypes")
        private String[] supported;

        public void setId(String id) {
            this.id = id;
        }

        public void setState(String state) {
            this.state = state;
        }

        public void setLang(String lang) {
            this.lang = lang;
        }

        public void setCallback(String callback) {
            this.callback = callback;
        }

        public void setTosUrl(String tosUrl) {
            this.tosUrl = tosUrl;
        }

        public void setTosName(String tosName) {
            this.tosName = tosName;
        }

        public void setFlowLayout(String flowLayout) {
            this.flowLayout = flowLayout;
        }

        public void setIsInterview(String isInterview) {
            this.isInterview = isInterview;
        }

        public void setDocumentType(String documentType) {
            this.documentType = documentType;
        }

        public void setSupported(String[] supported) {
            this.supported = supported;
        }

        /**
         * Sets the flag read back by isPublicHoliday(); the setter name drops the is prefix of the
         * field.
         */
        public void setPublicHoliday(boolean publicHoliday) {
            isPublicHoliday = publicHoliday;
        }

        @SerializedName("callback")
        private String callback;

        @SerializedName("tosUrl")
        private String tosUrl;

        @SerializedName("tosName")
        private String tosName;

        @SerializedName("flowLayout")
        private String flowLayout;

        @SerializedName("isInterview")
        private String isInterview;

        @SerializedName("documentType")
        private String documentType;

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

        public boolean isPublicHoliday() {
            return isPublicHoliday;
        }
    }

    public String getStatus() {
        return status;
    }

    public Verification getVerification() {
        return verification;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setVerification(Verification verification) {
        this.verification = verification;
    }
}
