/*
 * Tests the login screen under Robolectric through submit, which fills email and password, clears
 * the message, clicks login and polls until a message appears. The tests compare that message with
 * the validation strings and with the invalid-credentials string.
 */
package com.dravanex.checklist.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import app.checklist.core.R;
import app.resources.StringIds;

import com.dravanex.checklist.helper.LicenseHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LoginRegisterActivityTest {

    private ActivityController<LoginRegisterActivity> controller;
    private LoginRegisterActivity activity;

    @Before
    public void setUp() {
        controller = Robolectric.buildActivity(LoginRegisterActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void tearDown() {
        // The controller is driven through pause, stop and destroy so that each test leaves a
        // finished activity.
        controller.pause().stop().destroy();
    }

    private String submit(String email, String password) throws InterruptedException {
        ((EditText) activity.findViewById(R.id.email)).setText(email);
        ((EditText) activity.findViewById(R.id.password)).setText(password);
        TextView message = activity.findViewById(R.id.message);
        // Cleared first so the loop waits for the new message, not the one left by an earlier
        // submit.
        message.setText("");
        activity.findViewById(R.id.login).performClick();
        // Polls up to 500 times at 10 ms, about five seconds, idling the main looper so posted
        // results are shown.
        for (int i = 0; i < 500 && message.getText().length() == 0; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(View.VISIBLE, message.getVisibility());
        return message.getText().toString();
    }

    @Test
    public void wrongInputIsNotSent() throws Exception {
        // An address without @ gives the email format message, and a five-character password gives
        // the length message.
        assertEquals(activity.getString(StringIds.wrong_email_format), submit("inspector.example.com", "secret12"));
        assertEquals(activity.getString(StringIds.wrong_password_length), submit("inspector@example.com", "12345"));
    }

    @Test
    public void theLicenceServerRefusesTheLogin() throws Exception {
        assertEquals(activity.getString(StringIds.license_invalid_credentials), submit("inspector@example.com", "secret12"));

        // After the refusal no licence is active and no further activity is started.
        assertFalse(LicenseHelper.isLicenseActive());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
