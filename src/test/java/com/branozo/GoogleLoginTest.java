/*
 * Tests GoogleLoginClient through Main. login starts the sign-in screen with request code 9001,
 * and Main passes the activity result back to the client, which reports through
 * IUnityGoogleSignIn. A cached account answers login directly until logout, and results with other
 * request codes are ignored.
 */
package com.branozo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.branozo.onesdk.GoogleLoginClient;
import com.google.android.gms.auth.api.signin.GoogleSignIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Google sign-in as Unity starts it, with results coming back through Main. */
@RunWith(RobolectricTestRunner.class)
public class GoogleLoginTest {
    private final List<List<Object>> calls = new ArrayList<>();
    private Main main;
    private GoogleLoginClient client;

    @Before
    public void signedOut() {
        main = Hosts.start();
        client = new GoogleLoginClient(main, (success, id, name, email, msg) ->
                calls.add(Arrays.asList(success, id, name, email, msg)));
        // Signs out first so an account from an earlier test cannot answer login from the cache.
        client.logout();
    }

    private ShadowActivity.IntentForResult screen() {
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(9001, started.requestCode);
        return started;
    }

    private void choose(String id) {
        client.login();
        Intent account = new Intent().putExtra(GoogleSignIn.EXTRA_ID, id)
                .putExtra(GoogleSignIn.EXTRA_NAME, "Ann").putExtra(GoogleSignIn.EXTRA_EMAIL, "ann@example.com");
        // Delivers the screen's result to Main as a returning activity would, which routes the
        // chosen account to the client.
        shadowOf(main).receiveResult(screen().intent, Activity.RESULT_OK, account);
    }

    @Test
    public void signInThroughScreen() {
        choose("id-1");
        assertEquals(Arrays.asList(true, "id-1", "Ann", "ann@example.com", ""), calls.get(0));
    }

    @Test
    public void backingOutFails() {
        client.login();
        shadowOf(main).receiveResult(screen().intent, Activity.RESULT_CANCELED, null);
        assertEquals(Arrays.asList(false, "", "", ""), calls.get(0).subList(0, 4));
        // A canceled screen reports failure with empty id, name and email and a message that
        // starts with the status code.
        assertTrue(((String) calls.get(0).get(4)).startsWith("Failed: 12501"));
    }

    @Test
    public void cachedAccountAnswersUntilLogout() {
        choose("id-2");
        client.login();
        assertEquals(Arrays.asList(true, "id-2", "Ann", "ann@example.com"), calls.get(1).subList(0, 4));
        // The cached account answered without starting any screen.
        assertNull(shadowOf(main).getNextStartedActivityForResult());

        client.logout();
        client.login();
        // After logout the screen is needed again, and no callback arrives until it returns.
        screen();
        assertEquals(2, calls.size());
    }

    @Test
    public void otherRequestCodeIsIgnored() {
        main.onActivityResult(1234, Activity.RESULT_OK, new Intent().putExtra(GoogleSignIn.EXTRA_ID, "id-3"));
        assertTrue(calls.isEmpty());
    }
}
