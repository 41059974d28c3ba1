/*
 * Checks two login paths, with Harness reset before each. Launching Splash with no saved session
 * must lead to Login. Submitting with the password left empty must show the empty-input toast, and
 * the login button must stay enabled with its usual label.
 */
package com.peldebex.cust.sanitation.activity;

import android.widget.TextView;

import com.peldebex.cust.sanitation.Harness;
import com.peldebex.custom.sanitation.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @Before
    public void setUp() {
        Harness.reset();
    }

    @Test
    public void startWithoutSessionOpensLogin() {
        Splash splash = Harness.start(Splash.class);
        // Splash must hand over within 10000 ms, and the screen it opens must be Login.
        assertTrue(Harness.next(splash, 10000) instanceof Login);
    }

    @Test
    public void emptyFieldIsToastedAndButtonStaysEnabled() {
        Login login = Harness.start(Login.class);
        ((TextView) login.findViewById(R.id.et_account)).setText("someone");
        TextView button = login.findViewById(R.id.tv_login);
        button.performClick();
        // Waiting for any toast first means the assertion compares the toast's text rather than
        // failing on a toast that has not appeared yet.
        Harness.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null, 5000);
        assertEquals(login.getString(R.string.input_can_not_be_empty), ShadowToast.getTextOfLatestToast());
        assertTrue(button.isEnabled());
        assertEquals(login.getString(R.string.login), button.getText().toString());
    }
}
