// Stand-in for Facebook Account Kit in this project (not the real library).
package com.facebook.accountkit;

import android.os.Parcel;
import android.os.Parcelable;

/** The verification screen's result: a token, an error, or a cancellation. */
public class AccountKitLoginResult implements Parcelable {

    private final String accessToken;
    private final AccountKitError error;
    private final boolean cancelled;

    public AccountKitLoginResult(String accessToken, AccountKitError error, boolean cancelled) {
        this.accessToken = accessToken;
        this.error = error;
        this.cancelled = cancelled;
    }

    /** The access token, or null when there is none. */
    public String getAccessToken() {
        return accessToken;
    }

    /** The error, or null when there is none. */
    public AccountKitError getError() {
        return error;
    }

    /** True when the user backed out. */
    public boolean wasCancelled() {
        return cancelled;
    }

    @Override
    public String toString() {
        return "AccountKitLoginResult{token=" + accessToken + ", error=" + error
                + ", cancelled=" + cancelled + "}";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(accessToken);
        dest.writeString(error == null ? null : error.getMessage());
        dest.writeInt(error == null ? 0 : 1);
        dest.writeInt(cancelled ? 1 : 0);
    }

    public static final Parcelable.Creator<AccountKitLoginResult> CREATOR =
            new Parcelable.Creator<AccountKitLoginResult>() {
                @Override
                public AccountKitLoginResult createFromParcel(Parcel in) {
                    String token = in.readString();
                    String message = in.readString();
                    boolean hasError = in.readInt() == 1;
                    boolean cancelled = in.readInt() == 1;
                    return new AccountKitLoginResult(token,
                            hasError ? new AccountKitError(message) : null, cancelled);
                }

                @Override
                public AccountKitLoginResult[] newArray(int size) {
                    return new AccountKitLoginResult[size];
                }
            };
}
