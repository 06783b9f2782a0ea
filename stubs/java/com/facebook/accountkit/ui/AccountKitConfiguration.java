// Stand-in for Facebook Account Kit in this project (not the real library).
package com.facebook.accountkit.ui;

import java.io.Serializable;

/** How the verification screen runs; Serializable so it travels as an Intent extra. */
public class AccountKitConfiguration implements Serializable {

    private static final long serialVersionUID = 1L;

    private final LoginType loginType;
    private final AccountKitActivity.ResponseType responseType;

    AccountKitConfiguration(LoginType loginType, AccountKitActivity.ResponseType responseType) {
        this.loginType = loginType;
        this.responseType = responseType;
    }

    @Override
    public String toString() {
        return "AccountKitConfiguration{" + loginType + ", " + responseType + "}";
    }

    public static class AccountKitConfigurationBuilder {

        private final LoginType loginType;
        private final AccountKitActivity.ResponseType responseType;

        public AccountKitConfigurationBuilder(LoginType loginType,
                                              AccountKitActivity.ResponseType responseType) {
            this.loginType = loginType;
            this.responseType = responseType;
        }

        public AccountKitConfiguration build() {
            return new AccountKitConfiguration(loginType, responseType);
        }
    }
}
