package mobi.evraren.veriff.data;

import java.io.Serializable;

/**
 * Part of a {@link Vendor}; copied along with it.
 */
public class Person implements Serializable {

    /**
     * The class has no fields, so this copy copies nothing.
     */
    public Person(Person other) {
    }
}
