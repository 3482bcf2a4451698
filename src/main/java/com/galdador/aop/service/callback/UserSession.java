/*
 * Carries a user id, a session status and a reason code between components as a Parcelable.
 * writeToParcel writes the fields as a long followed by two ints, and the private Parcel
 * constructor reads them back in that same order. CREATOR is the hook that Android calls to
 * rebuild the object.
 */
package com.galdador.aop.service.callback;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable to deliver the result of login/logout
 */
public class UserSession implements Parcelable {

	public static class SessionStatus {

		public static final int SESSION_LOGIN = 1;

		public static final int SESSION_LOGOUT = 2;

	}

	public static class SessionChangeReason {

		/**
		 * Reason 0 marks a normal login and is also the field's default value.
		 */
		public static final int SESSION_LOGIN_REASON_NORMAL_LOGIN = 0;

		public static final int SESSION_LOGOUT_REASON_UNSPECIFIED = 1;

		public static final int SESSION_LOGOUT_REASON_INTERNAL_LOGOUT = 2;

		public static final int SESSION_LOGOUT_REASON_DEVICE_UNLINKED = 3;

		public static final int SESSION_LOGOUT_REASON_SESSION_INVALID = 4;

		public static final int SESSION_LOGOUT_REASON_CLEAR_CACHE = 5;

		public static final int SESSION_LOGOUT_REASON_INTERNAL_LOGIN = 6;

        public static final int SESSION_LOGOUT_REASON_SHARED_CREDENTIALS_REMOVED    = 7;
    }

    /**
     * These initial values are always overwritten, because both constructors assign every field.
     */
    private long mUserId = 0;

    private int mSessionStatus = 0;

    private int mReason = 0;

    public UserSession(long userId, int sessionStatus, int reason) {
        mUserId = userId;
        mSessionStatus = sessionStatus;
        mReason = reason;
    }

    public long getUserId() {
        return mUserId;
    }

    public int getSessionStatus() {
        return mSessionStatus;
    }

    public int getReason() {
        return mReason;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order (long, int, int) must match the reads in the Parcel constructor, so
        // adding or moving a field means changing both.
        dest.writeLong(mUserId);
        dest.writeInt(mSessionStatus);
        dest.writeInt(mReason);
    }

    @Override
    public String toString() {
    	StringBuilder sb = new StringBuilder();
        // Each field starts on a new line, so the result begins with a newline character.
        sb.append("\nmUserId:").append(mUserId);
        sb.append("\nmSessionStatus:").append(mSessionStatus);
        sb.append("\nmReason:").append(mReason);
        return sb.toString();
    }

    public static final Parcelable.Creator<UserSession> CREATOR
            = new Parcelable.Creator<UserSession>() {

        @Override
        public UserSession createFromParcel(Parcel in) {
            return new UserSession(in);
        }

        @Override
        public UserSession[] newArray(int size) {
            return new UserSession[size];
        }
    };

    private UserSession(Parcel in) {
        mUserId = in.readLong();
        mSessionStatus = in.readInt();
        mReason = in.readInt();
    }

}
