package mobi.evraren.veriff.data.api.request.response.object;

import java.io.Serializable;

/**
 * Session data of a {@link mobi.evraren.veriff.data.Vendor}; copied along with it.
 */
public class Data implements Serializable {

    public Data(Data other) {
    }
}
