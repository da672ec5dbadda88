/*
 * Holds a vendor's identifying and credential strings (vendor id, secret token, cuid, country
 * code, network type), plus the person, country, country document, auth token and session data
 * that are attached later through setters. It is Java-serializable. The copy constructor builds
 * new Person, CountryDocument and Data objects through their copy constructors and copies the
 * strings, but does not carry over country.
 */
package mobi.evraren.veriff.data;

import java.io.Serializable;

import mobi.evraren.veriff.data.api.request.response.object.Data;

/**
 * This class consists all necessary information for authentication for vendor related assets.
 */
public class Vendor implements Serializable {

    private String vendorId;
    private String secretToken;
    private String cuid;
    private String countryCode;
    private String networkType;

    /**
     * The first constructor leaves person, country and countryDocument null until their setters
     * are called.
     */
    private Person person;
    private Country country;

    private CountryDocument countryDocument;

    /**
     * Auth token and session data are also null until set after construction.
     */
    private String xAuthToken;
    private Data sessionData;

    public Vendor(String vendorId, String secretToken, String cuid, String countryCode, String networkType) {
        this.vendorId = vendorId;
        this.secretToken = secretToken;
        this.cuid = cuid;
        this.countryCode = countryCode;
        this.networkType = networkType;
    }

    /**
     * Country is not copied, so the new vendor's getCountry returns null even when the source has
     * one.
     */
    public Vendor(Vendor vendor) {
        this.vendorId = vendor.getVendorId();
        this.secretToken = vendor.getSecretToken();
        this.cuid = vendor.getCuid();

        // The source's person, document and session data are passed to copy constructors, so the
        // copy gets its own new objects rather than sharing the source's.
        this.person = new Person(vendor.getPerson());
        this.countryDocument = new CountryDocument(vendor.getCountryDocument());

        this.xAuthToken = vendor.getXAuthToken();
        sessionData = new Data(vendor.getSessionData());
        this.countryCode = vendor.getCountryCode();
        this.networkType = vendor.getNetworkType();
    }

    public String getSecretToken() {
        return secretToken;
    }

    public String getVendorId() {
        return vendorId;
    }

    public String getCuid() {
        return cuid;
    }

    public Person getPerson() {
        return person;
    }

    public CountryDocument getCountryDocument() {
        return countryDocument;
    }

    public String getXAuthToken() {
        return xAuthToken;
    }

    public void setXAuthToken(String xAuthToken) {
        this.xAuthToken = xAuthToken;
    }

    public Data getSessionData() {
        return sessionData;
    }

    public void setSessionData(Data sessionData) {
        this.sessionData = sessionData;
    }

    public void setPerson(Person person) {
        this.person = person;
    }

    /**
     * Named setDocument, but it sets countryDocument, the field read by getCountryDocument.
     */
    public void setDocument(CountryDocument countryDocument) {
        this.countryDocument = countryDocument;
    }

    public void setVendorId(String vendorId) {
        this.vendorId = vendorId;
    }

    public void setSecretToken(String secretToken) {
        this.secretToken = secretToken;
    }

    public void setCuid(String cuid) {
        this.cuid = cuid;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public Country getCountry() {
        return country;
    }

    public void setCountry(Country country) {
        this.country = country;
    }

    public String getNetworkType() {
        return networkType;
    }

    public void setNetworkType(String networkType) {
        this.networkType = networkType;
    }

    @Override
    public String toString() {
        // The text includes the secret token and auth token values and leaves out country,
        // countryCode and networkType.
        return "Vendor{" +
                "vendorId='" + vendorId + '\'' +
                ", secretToken='" + secretToken + '\'' +
                ", cuid='" + cuid + '\'' +
                ", person=" + person +
                ", document=" + countryDocument +
                ", xAuthToken='" + xAuthToken + '\'' +
                ", sessionData=" + sessionData +
                '}';
    }
}
