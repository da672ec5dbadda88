/*
 * Request body naming a document type, which Gson writes as {"document":{"type":...}} from the
 * SerializedName keys, with the inner object built once in the constructor.
 */
package mobi.evraren.veriff.data.api.request.payload;

import com.google.gson.annotations.SerializedName;

public class DocumentRequestPayload {
    @SerializedName("document")
    private Document document;

    public DocumentRequestPayload(String type) {
        document = new Document(type);
    }

    /**
     * Non-static inner class, so each instance is bound to the payload that created it.
     */
    class Document {
        @SerializedName("type")
        protected String type;

        public Document(String type) {
            this.type = type;
        }

        @Override
        public String toString() {
            return "Document{" +
                    "type='" + type + '\'' +
                    '}';
        }
    }

    @Override
    public String toString() {
        return "DocumentRequestPayload{" +
                "document=" + document +
                '}';
    }
}
