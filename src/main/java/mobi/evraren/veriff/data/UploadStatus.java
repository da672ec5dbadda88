/*
 * Reports upload progress for one session: how many photos are uploaded out of how many are to be
 * uploaded, and whether the session is submitted. It is Parcelable, so it can be carried inside an
 * Intent or Bundle.
 */
package mobi.evraren.veriff.data;

import android.os.Parcel;
import android.os.Parcelable;

public class UploadStatus implements Parcelable {

    private String sessionToken;

    private int nrOfPhotosUploaded;

    private int nrOfPhotosToUpload;

    private boolean isSubmitted;

    /**
     * The counts are stored as given, with no check that uploaded is at most the total or that
     * either is non-negative.
     */
    public UploadStatus(String sessionToken, int nrOfPhotosUploaded, int nrOfPhotosToUpload, boolean isSubmitted) {
        this.sessionToken = sessionToken;
        this.nrOfPhotosUploaded = nrOfPhotosUploaded;
        this.nrOfPhotosToUpload = nrOfPhotosToUpload;
        this.isSubmitted = isSubmitted;
    }

    public String getSessionToken() {
        return sessionToken;
    }

    public int getNrOfPhotosUploaded() {
        return nrOfPhotosUploaded;
    }

    public int getNrOfPhotosToUpload() {
        return nrOfPhotosToUpload;
    }

    public boolean isSubmitted() {
        return isSubmitted;
    }

    @Override
    public String toString() {
        return "UploadStatus{" +
                "sessionToken='" + sessionToken + '\'' +
                ", nrOfPhotosUploaded=" + nrOfPhotosUploaded +
                ", nrOfPhotosToUpload=" + nrOfPhotosToUpload +
                ", isSubmitted=" + isSubmitted +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.sessionToken);
        dest.writeInt(this.nrOfPhotosUploaded);
        dest.writeInt(this.nrOfPhotosToUpload);
        // Parcel has no boolean writer here, so the flag goes out as byte 1 or 0 and is read back
        // as true for any nonzero byte.
        dest.writeByte(this.isSubmitted ? (byte) 1 : (byte) 0);
    }

    /**
     * Reads follow the write order of writeToParcel: token, uploaded, total, submitted flag.
     */
    protected UploadStatus(Parcel in) {
        this.sessionToken = in.readString();
        this.nrOfPhotosUploaded = in.readInt();
        this.nrOfPhotosToUpload = in.readInt();
        this.isSubmitted = in.readByte() != 0;
    }

    public static final Parcelable.Creator<UploadStatus> CREATOR = new Parcelable.Creator<UploadStatus>() {
        @Override
        public UploadStatus createFromParcel(Parcel source) {
            return new UploadStatus(source);
        }

        @Override
        public UploadStatus[] newArray(int size) {
            return new UploadStatus[size];
        }
    };
}
