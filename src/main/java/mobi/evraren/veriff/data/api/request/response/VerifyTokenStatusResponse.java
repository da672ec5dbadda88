/*
 * Status reply extended with a capabilities object that lists countries, mapped by Gson from the
 * capabilities and countries keys.
 */
package mobi.evraren.veriff.data.api.request.response;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

import mobi.evraren.veriff.data.Country;

public class VerifyTokenStatusResponse extends StatusResponse {

    @SerializedName("capabilities")
    private Capabilities capabilities;

    public Capabilities getCapabilities() {
        return capabilities;
    }

    public class Capabilities {

        @SerializedName("countries")
        private final ArrayList<Country> countries;

        Capabilities(ArrayList<Country> countries) {
            this.countries = countries;
        }

        public ArrayList<Country> getCountries() {
            return countries;
        }

        public int getNrOfCountries() {
            // A missing or null countries list counts as zero instead of throwing.
            return this.countries == null ? 0 : this.countries.size();
        }

    }

}
