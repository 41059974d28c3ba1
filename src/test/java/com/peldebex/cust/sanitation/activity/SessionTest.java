/*
 * Robolectric tests of sign-in, startup from a stored session through Splash, a refused password
 * and sign-out from four screens. Each test runs against a backend taken after Harness.reset and
 * shut down afterwards. Results are checked both on screen and in server state through
 * backend.store(). The four sign-out tests end in assertSignedOut, which confirms the dialog and
 * checks that the token is revoked, the stored account is removed and Global.commInfo is cleared.
 */
package com.peldebex.cust.sanitation.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.peldebex.cust.sanitation.Harness;
import com.peldebex.cust.sanitation.constant.Global;
import com.peldebex.cust.sanitation.entity.LoginInfo;
import com.peldebex.cust.sanitation.utils.HttpEngine;
import com.peldebex.cust.sanitation.utils.PreferenceUtils;
import com.peldebex.custom.sanitation.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import backend.Backend;

import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SessionTest {
    /**
     * Server handle for the current test; its store() exposes users, tokens and messages so UI
     * outcomes can be checked against server state.
     */
    private Backend backend;

    @Before
    public void setUp() {
        // Reset comes before the backend is taken, so every test starts from the state reset
        // leaves rather than from the previous test's session.
        Harness.reset();
        backend = Harness.backend();
    }

    @After
    public void tearDown() {
        // Tests that already stopped the server themselves also pass through here.
        backend.shutdown();
    }

    @Test
    public void signInOpensMainAndStoresTheSession() {
        Main main = Harness.signIn("admin", "admin123");
        // The "account" preference holds the session as LoginInfo JSON; decoding it shows which
        // user signed in and gives the token to check on the server.
        LoginInfo stored = HttpEngine.fromJson(PreferenceUtils.getString("account", null), LoginInfo.class);
        assertEquals("u1", stored.getUserId());
        assertTrue(backend.store().tokenValid(stored.getAccessToken()));
        assertTrue(main.getSupportActionBar().getCustomView() != null);
    }

    @Test
    public void storedSessionStartsMainWithUserRoleAndCompany() {
        // Finishing Main leaves only the stored session, so the Splash start below must rebuild
        // the user from preferences.
        Harness.signIn("team11", "team123").finish();
        Main main = Harness.next(Harness.start(Splash.class), 20000);
        TextView user = main.getSupportActionBar().getCustomView().findViewById(R.id.tv_user);
        TextView company = main.getSupportActionBar().getCustomView().findViewById(R.id.tv_company);
        JsonObject u3 = backend.store().user("u3");
        // The expected line is built from the same string resource, with the name read from the
        // server's u3 record and the role "队长".
        assertEquals(main.getString(R.string.user_and_role, u3.get("name").getAsString(), "队长"),
                user.getText().toString());
        // The company name fills in later than the user line, so the test waits for it to be
        // non-empty before comparing.
        Harness.idleUntil(() -> company.getText().length() > 0, 10000);
        assertEquals("清源环卫集团", company.getText().toString());
    }

    @Test
    public void storedSessionThatCannotBeUsedStartsLogin() {
        // Unparseable account JSON with an empty roles list must send Splash to Login.
        PreferenceUtils.putString("account", "{not json");
        PreferenceUtils.putString("roles", "{\"roles\":[]}");
        assertTrue(Harness.next(Harness.start(Splash.class), 20000) instanceof Login);

        Harness.signIn("admin", "admin123");
        // Second case: a well-formed stored session whose server was shut down and whose harness
        // was reset also ends on Login.
        backend.shutdown();
        Harness.reset();
        assertTrue(Harness.next(Harness.start(Splash.class), 20000) instanceof Login);
    }

    @Test
    public void wrongPasswordToastsTheServersMessageAndEnablesTheButton() {
        Login login = Harness.start(Login.class);
        ((TextView) login.findViewById(R.id.et_account)).setText("admin");
        ((TextView) login.findViewById(R.id.et_pwd)).setText("wrong");
        TextView button = login.findViewById(R.id.tv_login);
        button.performClick();
        // The button being enabled again marks the end of the request; by then the toast shows the
        // server's text and no account has been saved.
        Harness.idleUntil(button::isEnabled, 10000);
        assertEquals("账号或密码错误", ShadowToast.getTextOfLatestToast());
        assertNull(PreferenceUtils.getString("account", null));
    }

    @Test
    public void mobileNumberSignsInWithCountryPrefix() {
        // A mobile number as the account signs in as u4.
        Harness.signIn("13800000004", "driver123");
        assertEquals("u4", HttpEngine.fromJson(PreferenceUtils.getString("account", null), LoginInfo.class).getUserId());
    }

    @Test
    public void signOutFromMainsDrawer() {
        Main main = Harness.signIn("admin", "admin123");
        RecyclerView nav = main.findViewById(R.id.rv_nav);
        Harness.idleUntil(() -> nav.getChildCount() > 0, 5000);
        // The last drawer row is the sign-out entry.
        nav.findViewHolderForAdapterPosition(nav.getAdapter().getItemCount() - 1).itemView.performClick();
        assertSignedOut(main);
    }

    @Test
    public void signOutFromMineActivity() {
        Main main = Harness.signIn("admin", "admin123");
        RecyclerView nav = main.findViewById(R.id.rv_nav);
        Harness.idleUntil(() -> nav.getChildCount() > 0, 5000);
        // The first drawer row opens the Mine activity.
        nav.findViewHolderForAdapterPosition(0).itemView.performClick();
        Mine mine = Harness.next(main, 5000);
        mine.findViewById(R.id.tv_logout).performClick();
        assertSignedOut(mine);
    }

    @Test
    public void signOutFromMineTab() {
        Main main = Harness.signIn("admin", "admin123");
        ((ViewPager) main.findViewById(R.id.vp_main)).setCurrentItem(3);
        main.findViewById(R.id.ll_mine).performClick();
        Harness.idleUntil(() -> visibleLogout(main) != null, 5000);
        visibleLogout(main).performClick();
        assertSignedOut(main);
    }

    @Test
    public void signOutFromMapScreensDrawer() {
        Location location = Harness.openLocation("admin", "admin123");
        RecyclerView drawer = location.findViewById(R.id.rv_nav);
        Harness.row(drawer, drawer.getAdapter().getItemCount() - 1).performClick();
        assertSignedOut(location);
    }

    /**
     * Scans Main's fragments for the Mine fragment that already has a view; returns null until it
     * is created, so callers can poll it.
     */
    private static TextView visibleLogout(Main main) {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof com.peldebex.cust.sanitation.frags.Mine && f.getView() != null) {
                return f.getView().findViewById(R.id.tv_logout);
            }
        }
        return null;
    }

    private void assertSignedOut(Activity from) {
        // The token is read before confirming, because sign-out removes the "account" preference
        // it is stored in.
        String token = HttpEngine.fromJson(PreferenceUtils.getString("account", null), LoginInfo.class).getAccessToken();
        // The confirmation appears as an AlertDialog; its positive button performs the sign-out.
        Harness.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog, 5000);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Activity login = Harness.next(from, 10000);
        assertTrue(login instanceof Login);
        // Back on Login leaves the app: no signed-in screen is left under it.
        assertEquals(Collections.emptyList(), Harness.back(login));
        // The old token must be rejected by the server, not just forgotten locally.
        assertFalse(backend.store().tokenValid(token));
        assertNull(PreferenceUtils.getString("account", null));
        // Nothing of the signed-out user's company, jobs or tasks waits for the next sign-in.
        assertNull(Global.commInfo);
    }
}
