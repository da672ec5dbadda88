/*
 * Carries the settings for one session: base URL, session token, background image resource id,
 * color schema and a format version. It can be stored by Gson under fixed keys, serialized by Java
 * and sent as a Parcel. In a Parcel the ColorSchema is flattened into its six primitive fields and
 * rebuilt through ColorSchema.Builder when read.
 */
package mobi.evraren.veriff.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class LibraryArguments implements Parcelable, Serializable {

    private static final int FORMAT_VERSION_1 = 1;
    private static final int CURRENT_FORMAT_VERSION = FORMAT_VERSION_1;

    @SerializedName("baseUrl")
    private String baseUrl;

    @SerializedName("sessionToken")
    private String sessionToken;

    /**
     * A drawable resource id rather than a path; 0 means no background image, as
     * hasBackgroundImage checks.
     */
    @SerializedName("imagePath")
    private int imagePath = 0;

    @SerializedName("colorSchema")
    private ColorSchema colorSchema;

    @SerializedName("formatVersion")
    private int formatVersion;

    /**
     * colorSchema stays null here and in the two-string constructor, and writeToParcel and
     * hasControlsColor both dereference it, so a schema must be set before either is called.
     */
    public LibraryArguments() {
        this.baseUrl = null;
        this.sessionToken = null;
        this.formatVersion = CURRENT_FORMAT_VERSION;
    }

    protected LibraryArguments(Parcel in) {
        this.baseUrl = in.readString();
        this.sessionToken = in.readString();
        this.imagePath = in.readInt();
        // The reads follow the order writeToParcel writes in.
        this.colorSchema = new ColorSchema
                .Builder()
                .setHeader(in.readInt(), in.readFloat())
                .setFooter(in.readInt(), in.readFloat())
                .setBackground(in.readInt())
                .setControlsColor(in.readInt()).build();
        // Version is the last value written, so it is read last.
        this.formatVersion = in.readInt();
    }

    public LibraryArguments(String baseUrl, String sessionToken) {
        this.baseUrl = baseUrl;
        this.sessionToken = sessionToken;
        this.formatVersion = CURRENT_FORMAT_VERSION;
    }

    /**
     * Creates new LibraryArguments.
     *
     * @param libraryArguments This argument is used as a template for new LibraryArguments object, its session token, image, color schema and base url are copied
     */
    public LibraryArguments(LibraryArguments libraryArguments) {
        // Copies references: the new object shares the template's ColorSchema instance, and
        // formatVersion is set to the current version rather than copied.
        this.sessionToken = libraryArguments.getSessionToken();
        this.imagePath = libraryArguments.getImagePath();
        this.colorSchema = libraryArguments.getSchema();
        this.baseUrl = libraryArguments.getBaseUrl();
        this.formatVersion = CURRENT_FORMAT_VERSION;
    }

    public String getSessionToken() {
        return sessionToken;
    }

    /**
     * Example: a schema from a bare ColorSchema.Builder keeps controlsColor at Integer.MAX_VALUE,
     * so this returns false; after setControlsColor(0xFF000000) it returns true.
     */
    public boolean hasControlsColor() {
        return this.colorSchema.getControlsColor() != InternalConstants.NO_VALUE_INT;
    }

    public boolean hasBackgroundImage() {
        return this.imagePath != 0;
    }

    public void setImagePath(int imagePath) {
        this.imagePath = imagePath;
    }

    public int getImagePath() {
        return this.imagePath;
    }

    public boolean hasSchema() {
        return this.colorSchema != null;
    }

    public ColorSchema getSchema() {
        return this.colorSchema;
    }

    public void setColorSchema(ColorSchema schema) {
        this.colorSchema = schema;
    }

    public void setSessionToken(String sessionToken) {
        this.sessionToken = sessionToken;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    @Override
    public String toString() {
        // Image id and color schema are not included in this text.
        return "LibraryArguments{" +
                "baseUrl='" + baseUrl + '\'' +
                ", sessionToken='" + sessionToken + '\'' +
                ", formatVersion=" + formatVersion +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The write order is URL, token, image, header color and opacity, footer color and opacity,
     * background, controls, version; the Parcel constructor reads in this same order, so both must
     * change together.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(baseUrl);
        dest.writeString(sessionToken);
        dest.writeInt(imagePath);
        // Reads ColorSchema's package-private fields directly instead of its getters.
        dest.writeInt(colorSchema.headerColor);
        dest.writeFloat(colorSchema.headerOpacity);
        dest.writeInt(colorSchema.footerColor);
        dest.writeFloat(colorSchema.footerOpacity);
        dest.writeInt(colorSchema.backgroundColor);
        dest.writeInt(colorSchema.controlsColor);
        dest.writeInt(formatVersion);
    }

    public static final Parcelable.Creator<LibraryArguments> CREATOR = new Parcelable.Creator<LibraryArguments>() {
        @Override
        public LibraryArguments createFromParcel(Parcel source) {
            return new LibraryArguments(source);
        }

        @Override
        public LibraryArguments[] newArray(int size) {
            return new LibraryArguments[size];
        }
    };
}
