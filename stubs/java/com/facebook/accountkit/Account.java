// Stand-in for Facebook Account Kit in this project (not the real library).
package com.facebook.accountkit;

/** A signed-in account: only its verified phone number. */
public class Account {

    private final String phoneNumber;

    public Account(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    /** The verified phone number, in international form (e.g. +15551234567). */
    public String getPhoneNumber() {
        return phoneNumber;
    }

    @Override
    public String toString() {
        return "Account{" + phoneNumber + "}";
    }
}
