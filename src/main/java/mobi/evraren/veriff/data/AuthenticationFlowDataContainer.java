/*
 * Holds the data needed to upload a flow's photos and send the approval request, and can be kept
 * between runs because it is both Parcelable and Serializable. The constructor copies each step's
 * photo contexts and file references into an AuthenticationFlowPhoto with both upload flags false.
 * Uploads mark those flags, bump the finished-requests counter and the per-error retry counters,
 * and areAllPhotoRequestsExecuted compares the counter with the number of existing files.
 * writeToParcel and the Parcel constructor read and write the fields in the same order, so any
 * change to one has to be made in the other as well.
 */
package mobi.evraren.veriff.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.io.Serializable;
import java.util.LinkedList;

import retrofit2.Response;

/**
 * Wrapper class for data for a sequence to submit all photos of the flow and submit for approval request
 * The data can be stored for reuse
 */
public class AuthenticationFlowDataContainer implements Parcelable, Serializable {

    /**
     * Written with Parcel.writeValue, so it must be of a type writeValue can handle, such as
     * Parcelable or Serializable.
     */
    private LibraryArguments libraryArguments;
    /**
     * One entry for each step, in the same order as the steps.
     */
    private LinkedList<AuthenticationFlowPhoto> authenticationFlowPhotos;
    private boolean isSubmitForApprovalRequestDone;

    /**
     * Retry counters per error type
     */
    private int retryCountSessionExpired;
    private int retryCountServerError;
    private int retryCountNetworkError;

    /**
     * The number of photo upload requests that have finished; areAllPhotoRequestsExecuted compares
     * it with getNrOfPhotosToUpload.
     */
    private int finishedUploadRequestsCounter;

    /**
     * Kept for the uploading service's log only. A Response can be neither parceled nor
     * serialized, so it is transient and not written to a parcel; a restored container has none.
     */
    private transient Response<Void> lastPhotoRequestFailureResponse;

    public AuthenticationFlowDataContainer(
        LibraryArguments libraryArguments,
        LinkedList<AuthenticationFlowStep> steps) {

        this.libraryArguments = libraryArguments;
        // Copies the File references the steps hold right now; a file set on a step after this
        // point is not seen by the container.
        setAuthenticationFlowPhotos(steps);
        this.retryCountServerError = 0;
        this.retryCountNetworkError = 0;
        this.retryCountSessionExpired = 0;
        this.finishedUploadRequestsCounter = 0;
    }

    private void setAuthenticationFlowPhotos(LinkedList<AuthenticationFlowStep> steps) {
        // Builds a new list each time. An empty steps list gives an empty photo list, and a null
        // one throws.
        this.authenticationFlowPhotos = new LinkedList<>();
        for (AuthenticationFlowStep step : steps) {
            authenticationFlowPhotos.add(new AuthenticationFlowPhoto(
                step.getPhotoContext(),
                step.getPhotoWithFlashContext(),
                step.getPhotoFile(),
                step.getPhotoWithFlashFile())
            );
        }
    }

    /**
     * An empty photo list counts as fully uploaded, so this returns true.
     */
    public boolean areAllPhotosUploaded() {
        for (AuthenticationFlowPhoto photo : authenticationFlowPhotos) {
            if (!photo.isEverythingUploaded()) {
                return false;
            }
        }
        return true;
    }

    public LinkedList<AuthenticationFlowPhoto> getAuthenticationFlowPhotos() {
        return authenticationFlowPhotos;
    }

    public boolean isSubmitForApprovalRequestDone() {
        return isSubmitForApprovalRequestDone;
    }

    public void setSubmitForApprovalRequestDone(boolean submitForApprovalRequestDone) {
        isSubmitForApprovalRequestDone = submitForApprovalRequestDone;
    }

    public LibraryArguments getLibraryArguments() {
        return libraryArguments;
    }

    public int getRetryCountServerError() {
        return retryCountServerError;
    }

    /**
     * The retry counters only ever go up in this class; nothing here resets them.
     */
    public void increaseRetryCountServerError() {
        retryCountServerError++;
    }

    public int getRetryCountSessionExpired() {
        return retryCountSessionExpired;
    }

    public void increaseRetryCountSessionExpired() {
        retryCountSessionExpired++;
    }

    public int getRetryCountNetworkError() {
        return retryCountNetworkError;
    }

    public void increaseRetryCountNetworkError() {
        retryCountNetworkError++;
    }

    public int getFinishedUploadRequestsCounter() {
        return finishedUploadRequestsCounter;
    }

    public void increaseFinishedUploadRequestsCounter() {
        finishedUploadRequestsCounter++;
    }

    public Response<Void> getLastPhotoRequestFailureResponse() {
        return lastPhotoRequestFailureResponse;
    }

    public void setLastPhotoRequestFailureResponse(Response<Void> lastPhotoRequestFailureResponse) {
        this.lastPhotoRequestFailureResponse = lastPhotoRequestFailureResponse;
    }

    /**
     * Sets the counter to the number of photo files already uploaded
     * and clears the last failure response
     */
    public void resetFinishedUploadRequestsCounter() {
        // Rebuilds the counter from the upload flags, for example after restoring. Example: photo
        // A has its photo uploaded and its flash photo not yet, and photo B has only a photo,
        // uploaded; that gives 2.
        finishedUploadRequestsCounter = 0;
        for (AuthenticationFlowPhoto photo : authenticationFlowPhotos) {
            // A photo whose file is null is not counted even if its flag is set, which matches how
            // getNrOfPhotosToUpload counts.
            if (photo.getPhotoFile() != null && photo.isPhotoFileUploaded()) {
                finishedUploadRequestsCounter++;
            }
            if (photo.getPhotoWithFlashFile() != null && photo.isPhotoWithFlashFileUploaded()) {
                finishedUploadRequestsCounter++;
            }
        }
        lastPhotoRequestFailureResponse = null;
    }

    public int getNrOfPhotosToUpload() {
        int retval = 0;
        // Counts each file that exists, so three photos where two also have a flash file give 3 +
        // 2 = 5.
        for (AuthenticationFlowPhoto photo : authenticationFlowPhotos) {
            if (photo.getPhotoFile() != null) {
                retval++;
            }
            if (photo.getPhotoWithFlashFile() != null) {
                retval++;
            }
        }
        return retval;
    }

    public boolean areAllPhotoRequestsExecuted() {
        // Needs an exact match, so the counter must go up exactly once per finished request to
        // ever reach the total.
        return finishedUploadRequestsCounter == getNrOfPhotosToUpload();
    }

    public void markEverythingAsUploaded() {
        setSubmitForApprovalRequestDone(true);
        for (AuthenticationFlowPhoto photo : authenticationFlowPhotos) {
            // Also sets the flash flag where there is no flash file; isEverythingUploaded ignores
            // that flag when the flash file is null.
            photo.setPhotoFileUploaded(true);
            photo.setPhotoWithFlashFileUploaded(true);
        }
    }

    @Override
    public String toString() {
        // Leaves out the finished-request counter and the last failure response.
        return "AuthenticationFlowDataContainer{" +
            "libraryArguments=" + libraryArguments +
            ", authenticationFlowPhotos=" + authenticationFlowPhotos +
            ", isSubmitForApprovalRequestDone=" + isSubmitForApprovalRequestDone +
            ", retryCountSessionExpired=" + retryCountSessionExpired +
            ", retryCountServerError=" + retryCountServerError +
            ", retryCountNetworkError=" + retryCountNetworkError +
            '}';
    }

    /**
     * One step's photo and its optional flash photo, each with its own upload flag.
     */
    public static class AuthenticationFlowPhoto implements Parcelable, Serializable {

        private String photoContext;
        private String photoWithFlashContext;
        private File photoFile;
        private File photoWithFlashFile;

        private boolean isPhotoFileUploaded;
        private boolean isPhotoWithFlashFileUploaded;

        public AuthenticationFlowPhoto(String photoContext, String photoWithFlashContext, File photoFile, File photoWithFlashFile) {
            this.photoContext = photoContext;
            this.photoWithFlashContext = photoWithFlashContext;
            this.photoFile = photoFile;
            this.photoWithFlashFile = photoWithFlashFile;
            this.isPhotoFileUploaded = false;
            this.isPhotoWithFlashFileUploaded = false;
        }

        public boolean isEverythingUploaded() {
            // The photo flag is always required. The flash flag counts only when a flash file
            // exists, so a photo with no flash file is complete as soon as its photo is uploaded.
            return isPhotoFileUploaded && ((photoWithFlashFile == null) || (isPhotoWithFlashFileUploaded));
        }

        public String getPhotoContext() {
            return photoContext;
        }

        public String getPhotoWithFlashContext() {
            return photoWithFlashContext;
        }

        public File getPhotoFile() {
            return photoFile;
        }

        public File getPhotoWithFlashFile() {
            return photoWithFlashFile;
        }

        public boolean isPhotoFileUploaded() {
            return isPhotoFileUploaded;
        }

        public boolean isPhotoWithFlashFileUploaded() {
            return isPhotoWithFlashFileUploaded;
        }

        public void setPhotoFileUploaded(boolean isPhotoFileUploaded) {
            this.isPhotoFileUploaded = isPhotoFileUploaded;
        }

        public void setPhotoWithFlashFileUploaded(boolean isPhotoWithFlashFileUploaded) {
            this.isPhotoWithFlashFileUploaded = isPhotoWithFlashFileUploaded;
        }

        @Override
        public String toString() {
            return "AuthenticationFlowPhoto{" +
                "photoContext='" + photoContext + '\'' +
                ", photoWithFlashContext='" + photoWithFlashContext + '\'' +
                ", photoFile=" + photoFile +
                ", photoWithFlashFile=" + photoWithFlashFile +
                ", isPhotoFileUploaded=" + isPhotoFileUploaded +
                ", isPhotoWithFlashFileUploaded=" + isPhotoWithFlashFileUploaded +
                '}';
        }

        /**
         * Reads fields in the exact order writeToParcel writes them; the text "null" marks a
         * missing file.
         */
        AuthenticationFlowPhoto(Parcel in) {
            photoContext = in.readString();
            photoWithFlashContext = in.readString();
            String photoFilePath = in.readString();
            photoFile = photoFilePath.equals("null") ? null : new File(photoFilePath);
            String photoWithFlashFilePath = in.readString();
            photoWithFlashFile = photoWithFlashFilePath.equals("null") ? null : new File(photoWithFlashFilePath);
            // Any non-zero byte reads as true.
            isPhotoFileUploaded = in.readByte() != 0;
            isPhotoWithFlashFileUploaded = in.readByte() != 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(photoContext);
            dest.writeString(photoWithFlashContext);
            // A missing file is written as the text "null" rather than a null string, so the
            // reader can call equals on the value without a null check.
            if (photoFile != null) {
                dest.writeString(photoFile.getPath());
            } else {
                dest.writeString("null");
            }
            if (photoWithFlashFile != null) {
                dest.writeString(photoWithFlashFile.getPath());
            } else {
                dest.writeString("null");
            }
            // Each flag is one byte, 1 for true and 0 for false, read back in the same order.
            dest.writeByte((byte) (isPhotoFileUploaded ? 1 : 0));
            dest.writeByte((byte) (isPhotoWithFlashFileUploaded ? 1 : 0));
        }

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * Parcelable requires this; readList in the outer class uses it through the class loader
         * to rebuild each photo.
         */
        public static final Creator<AuthenticationFlowPhoto> CREATOR = new Creator<AuthenticationFlowPhoto>() {
            @Override
            public AuthenticationFlowPhoto createFromParcel(Parcel in) {
                return new AuthenticationFlowPhoto(in);
            }

            @Override
            public AuthenticationFlowPhoto[] newArray(int size) {
                return new AuthenticationFlowPhoto[size];
            }
        };
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeValue writes a type tag first, so readValue can rebuild the object, or null,
        // without knowing the type ahead of time.
        dest.writeValue(libraryArguments);
        // A presence byte comes before the list so a null list comes back as null and not as an
        // empty list.
        if (authenticationFlowPhotos == null) {
            dest.writeByte((byte) (0x00));
        } else {
            dest.writeByte((byte) (0x01));
            // writeList writes each photo with writeValue, which records its class so the photo's
            // CREATOR can rebuild it.
            dest.writeList(authenticationFlowPhotos);
        }
        dest.writeByte((byte) (isSubmitForApprovalRequestDone ? 0x01 : 0x00));
        // These four ints must stay in the order the Parcel constructor reads them, as the
        // counters are not tagged by name.
        dest.writeInt(retryCountSessionExpired);
        dest.writeInt(retryCountServerError);
        dest.writeInt(retryCountNetworkError);
        dest.writeInt(finishedUploadRequestsCounter);
    }

    protected AuthenticationFlowDataContainer(Parcel in) {
        libraryArguments = (LibraryArguments) in.readValue(LibraryArguments.class.getClassLoader());
        // 0x01 means a list follows, matching the presence byte written in writeToParcel.
        if (in.readByte() == 0x01) {
            authenticationFlowPhotos = new LinkedList<AuthenticationFlowPhoto>();
            in.readList(authenticationFlowPhotos, AuthenticationFlowPhoto.class.getClassLoader());
        } else {
            authenticationFlowPhotos = null;
        }
        isSubmitForApprovalRequestDone = in.readByte() != 0x00;
        retryCountSessionExpired = in.readInt();
        retryCountServerError = in.readInt();
        retryCountNetworkError = in.readInt();
        finishedUploadRequestsCounter = in.readInt();
    }

    /**
     * Lets Android rebuild the container from a parcel through the protected Parcel constructor.
     */
    public static final Creator<AuthenticationFlowDataContainer> CREATOR = new Creator<AuthenticationFlowDataContainer>() {
        @Override
        public AuthenticationFlowDataContainer createFromParcel(Parcel in) {
            return new AuthenticationFlowDataContainer(in);
        }

        @Override
        public AuthenticationFlowDataContainer[] newArray(int size) {
            return new AuthenticationFlowDataContainer[size];
        }
    };
}
