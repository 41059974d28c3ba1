/*
 * Runs the app against a local Backend: it resets Harness, starts Splash as the launcher would,
 * then follows up to five screen changes and prints a description of each screen. On Login it
 * types the account and password system properties and taps the sign-in button. Reaching Main,
 * having either property missing at Login, or getting no next screen ends the walk, and the
 * backend is shut down afterwards.
 */
package com.peldebex.cust.sanitation;

import android.app.Activity;
import android.widget.EditText;

import com.peldebex.cust.sanitation.activity.Login;
import com.peldebex.cust.sanitation.activity.Main;
import com.peldebex.cust.sanitation.activity.Splash;
import com.peldebex.custom.sanitation.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import backend.Backend;

/**
 * The start (see README): starts the backend stand-in, points the app at it, launches Splash as
 * Android does and prints each screen that opens. With -Daccount= and -Dpassword= it signs in on
 * Login.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() {
        Harness.reset();
        Backend backend = Harness.backend();
        System.out.println("-- backend stand-in at " + backend.url());
        Activity screen = Harness.start(Splash.class);
        System.out.println(Harness.describe(screen));
        String account = System.getProperty("account");
        String password = System.getProperty("password");
        // Five steps bound the walk, and each step waits up to 15000 ms for the next screen to
        // open.
        for (int i = 0; i < 5; i++) {
            try {
                screen = Harness.next(screen, 15000);
            } catch (AssertionError e) {
                // An AssertionError from Harness.next is taken to mean no new screen arrived in
                // time, so the walk stops.
                break;
            }
            System.out.println(Harness.describe(screen));
            if (screen instanceof Main) {
                break;
            }
            if (screen instanceof Login) {
                // Without both properties the walk stops at Login instead of submitting the form.
                if (account == null || password == null) {
                    break;
                }
                ((EditText) screen.findViewById(R.id.et_account)).setText(account);
                ((EditText) screen.findViewById(R.id.et_pwd)).setText(password);
                screen.findViewById(R.id.tv_login).performClick();
                System.out.println("-- signing in as " + account);
            }
        }
        backend.shutdown();
    }
}
