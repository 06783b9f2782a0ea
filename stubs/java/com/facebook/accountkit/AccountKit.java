// Stand-in for Facebook Account Kit in this project (not the real library).
package com.facebook.accountkit;

/**
 * Sign-in entry point. The account is the phone number verified last on this device by
 * {@link com.facebook.accountkit.ui.AccountKitActivity}.
 */
public final class AccountKit {

    private static volatile String verifiedPhoneNumber;

    private AccountKit() {
    }

    /** Answers onSuccess with the account last verified, or onError when none was. */
    public static void getCurrentAccount(AccountKitCallback<Account> callback) {
        String number = verifiedPhoneNumber;
        if (number == null) {
            callback.onError(new AccountKitError("No phone number has been verified"));
        } else {
            callback.onSuccess(new Account(number));
        }
    }

    /** Called by the verification screen; null forgets the account. */
    public static void setVerifiedPhoneNumber(String number) {
        verifiedPhoneNumber = number;
    }
}
