/*
 * Keeps the list of cached sessions and finds or upserts entries by session token. It can be
 * stored as JSON through Gson, serialized by Java and sent as a Parcel, where the list is written
 * as typed Parcelables.
 */
package mobi.evraren.veriff.data;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

public class CachedSessions implements Parcelable, Serializable {

    @SerializedName("sessions")
    private ArrayList<CachedSessionData> sessions;

    public CachedSessions(ArrayList<CachedSessionData> sessions) {
        this.sessions = sessions;
    }

    /**
     * Linear scan that returns the first entry whose token matches, or null if none does;
     * TextUtils.equals treats two nulls as equal, so a null token matches an entry whose token is
     * null.
     */
    public CachedSessionData getSessionByToken(String sessionToken) {
        // The list must be non-null here and in addOrUpdateSession, since both iterate it
        // directly.
        for (CachedSessionData session : sessions) {
            if (session.getLibraryArguments() == null) {
                continue;
            }
            if (TextUtils.equals(session.getLibraryArguments().getSessionToken(), sessionToken)) {
                return session;
            }
        }
        return null;
    }

    /**
     * Upsert by token: on a match, base URL is replaced only when the new one is non-empty, while
     * color schema and image path are always replaced, even by null or 0; the creation timestamp
     * is kept. With no match a new entry is appended.
     */
    public void addOrUpdateSession(LibraryArguments sessionArguments) {

        for (CachedSessionData session : sessions) {
            if (session.getLibraryArguments() == null) {
                continue;
            }
            if (TextUtils.equals(session.getLibraryArguments().getSessionToken(), sessionArguments.getSessionToken())) {
                if (!TextUtils.isEmpty(sessionArguments.getBaseUrl()))
                    session.getLibraryArguments().setBaseUrl(sessionArguments.getBaseUrl());

                session.getLibraryArguments().setColorSchema(sessionArguments.getSchema());
                session.getLibraryArguments().setImagePath(sessionArguments.getImagePath());
                return;
            }
        }

        // The new entry holds the very LibraryArguments instance passed in and stamps the current
        // time.
        sessions.add(new CachedSessionData(sessionArguments));
    }

    @Override
    public String toString() {
        return "CachedSessions{" +
                "sessions=" + sessions +
                '}';
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeTypedList pairs with createTypedArrayList in the Parcel constructor, which rebuilds
        // each element through CachedSessionData.CREATOR.
        dest.writeTypedList(this.sessions);
    }

    protected CachedSessions(Parcel in) {
        this.sessions = in.createTypedArrayList(CachedSessionData.CREATOR);
    }

    public static final Parcelable.Creator<CachedSessions> CREATOR = new Parcelable.Creator<CachedSessions>() {
        @Override
        public CachedSessions createFromParcel(Parcel source) {
            return new CachedSessions(source);
        }

        @Override
        public CachedSessions[] newArray(int size) {
            return new CachedSessions[size];
        }
    };
}
