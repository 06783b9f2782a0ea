// Stand-in for Facebook Account Kit in this project (not the real library).
package com.facebook.accountkit;

public interface AccountKitCallback<T> {

    void onSuccess(T result);

    void onError(AccountKitError error);
}
