package mobi.evraren.veriff.data;

import java.io.Serializable;

/**
 * A country of a vendor or of the capabilities reply.
 */
public class Country implements Serializable {
}
