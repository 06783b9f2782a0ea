// Stand-in for Facebook Account Kit in this project (not the real library).
package com.facebook.accountkit.ui;

public enum LoginType {
    PHONE
}
