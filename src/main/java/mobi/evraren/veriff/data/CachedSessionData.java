/*
 * Wraps one session's LibraryArguments with the time it was created and a format version, so it
 * can be stored as JSON by Gson under fixed keys and passed between components as a Parcel. The
 * public constructor stamps the current wall-clock time and format version 1.
 */
package mobi.evraren.veriff.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class CachedSessionData implements Parcelable {

    private static final int FORMAT_VERSION_1 = 1;
    private static final int CURRENT_FORMAT_VERSION = FORMAT_VERSION_1;
    /**
     * These keys define the stored JSON; renaming one would leave that field unset when older
     * stored data is read back.
     */
    @SerializedName("libraryArguments")
    private LibraryArguments libraryArguments;
    @SerializedName("creationTimestamp")
    private long creationTimestamp;

    @SerializedName("formatVersion")
    private int formatVersion;

    public CachedSessionData(LibraryArguments libraryArguments) {
        this.libraryArguments = libraryArguments;
        this.creationTimestamp = System.currentTimeMillis();
        this.formatVersion = CURRENT_FORMAT_VERSION;
    }

    /**
     * Lazily creates an empty LibraryArguments when the field is null, as after reading JSON
     * without that key, so this getter never returns null; that placeholder has a null session
     * token.
     */
    public LibraryArguments getLibraryArguments() {
        if (libraryArguments == null) {
            libraryArguments = new LibraryArguments();
        }
        return libraryArguments;
    }

    public long getCreationTimestamp() {
        return creationTimestamp;
    }

    public int getFormatVersion() {
        return formatVersion;
    }

    @Override
    public String toString() {
        return "CachedSessionData{" +
                "libraryArguments=" + libraryArguments +
                ", creationTimestamp=" + creationTimestamp +
                ", formatVersion=" + formatVersion +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order (arguments, timestamp, version) must match the reads in the Parcel
        // constructor below.
        dest.writeParcelable(this.libraryArguments, flags);
        dest.writeLong(this.creationTimestamp);
        dest.writeInt(this.formatVersion);
    }

    protected CachedSessionData(Parcel in) {
        // Passing the class loader lets the nested Parcelable be rebuilt.
        this.libraryArguments = in.readParcelable(LibraryArguments.class.getClassLoader());
        this.creationTimestamp = in.readLong();
        this.formatVersion = in.readInt();
    }

    public static final Parcelable.Creator<CachedSessionData> CREATOR = new Parcelable.Creator<CachedSessionData>() {
        @Override
        public CachedSessionData createFromParcel(Parcel source) {
            return new CachedSessionData(source);
        }

        @Override
        public CachedSessionData[] newArray(int size) {
            return new CachedSessionData[size];
        }
    };
}
