// Stand-in for Facebook Account Kit in this project (not the real library).
package com.facebook.accountkit.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.accountkit.AccountKit;
import com.facebook.accountkit.AccountKitError;
import com.facebook.accountkit.AccountKitLoginResult;

import java.util.UUID;

/**
 * Phone number verification screen. "Verify" returns RESULT_OK with an AccountKitLoginResult
 * under {@link #RESULT_KEY}; back returns RESULT_CANCELED with a cancelled result.
 */
public class AccountKitActivity extends Activity {

    /** Intent extra key of the AccountKitConfiguration. */
    public static final String ACCOUNT_KIT_ACTIVITY_CONFIGURATION = "AccountKitConfiguration";
    /** Intent extra key of the AccountKitLoginResult in the returned data. */
    public static final String RESULT_KEY = "account_kit_log_in_result";
    /** Id of the phone number field. */
    public static final int PHONE_INPUT_ID = 1;
    /** Id of the "Verify" button. */
    public static final int VERIFY_BUTTON_ID = 2;

    /**
     * This stub has only TOKEN, while Account Kit also offers CODE.
     */
    public enum ResponseType {
        TOKEN
    }

    private EditText phoneInput;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("AccountKit", "Stand-in verification, configuration: "
                + getIntent().getSerializableExtra(ACCOUNT_KIT_ACTIVITY_CONFIGURATION));
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16,
                getResources().getDisplayMetrics());

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(padding, padding, padding, padding);

        TextView title = new TextView(this);
        title.setText("Enter your phone number");
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        layout.addView(title);

        phoneInput = new EditText(this);
        phoneInput.setId(PHONE_INPUT_ID);
        phoneInput.setHint("+15551234567");
        phoneInput.setInputType(InputType.TYPE_CLASS_PHONE);
        layout.addView(phoneInput, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        Button verifyButton = new Button(this);
        verifyButton.setId(VERIFY_BUTTON_ID);
        verifyButton.setText("Verify");
        verifyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                verify();
            }
        });
        layout.addView(verifyButton);

        setContentView(layout);
    }

    private void verify() {
        String number = phoneInput.getText().toString().replaceAll("[\\s()-]", "");
        AccountKitLoginResult result;
        // This stub treats any input containing a digit as verified at once, with spaces,
        // parentheses and hyphens removed, and it issues a random token. Facebook Account Kit
        // instead confirms the number with a code it sends by SMS before it returns a result.
        if (!number.matches(".*[0-9].*")) {
            result = new AccountKitLoginResult(null,
                    new AccountKitError("Enter your phone number"), false);
        } else {
            AccountKit.setVerifiedPhoneNumber(number);
            result = new AccountKitLoginResult("stand-in-token-" + UUID.randomUUID(), null, false);
        }
        finishWith(RESULT_OK, result);
    }

    @Override
    public void onBackPressed() {
        finishWith(RESULT_CANCELED, new AccountKitLoginResult(null, null, true));
    }

    private void finishWith(int resultCode, AccountKitLoginResult result) {
        Intent data = new Intent();
        data.putExtra(RESULT_KEY, result);
        setResult(resultCode, data);
        finish();
    }
}
