/*
 * Drives MainActivity's three login paths through Robolectric against the server that AppTest
 * starts: offline with stored credentials, online success, and online failure.
 */
package io.belrero.faithmontessorischool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class LoginTest extends AppTest {

    /**
     * Each call builds a fresh activity, so each attempt's started screens are checked on the
     * activity it returns.
     */
    private MainActivity typeIn(String email, String password) {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        ((EditText) activity.findViewById(R.id.edtLoginEmail)).setText(email);
        ((EditText) activity.findViewById(R.id.edtLoginPassword)).setText(password);
        activity.findViewById(R.id.btnLogin).performClick();
        return activity;
    }

    private static void goOffline(Context context) {
        // With no active network, Utils.isNetworkAvailable reports false and the login takes the
        // offline path.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    @Test
    public void offlineLoginNeedsTheStoredCredentials() {
        // commit() writes at once, before any activity reads the preferences; userId is put as an
        // int so it matches UserPreference.getUserId.
        prefs().putString("parentEmail", "parent@example.com").putString("userPassword", "secret").putInt("userId", 7).commit();
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        goOffline(activity);

        MainActivity wrong = typeIn("parent@example.com", "nope");
        assertNull(shadowOf(wrong).getNextStartedActivity());

        Intent next = shadowOf(typeIn("parent@example.com", "secret")).getNextStartedActivity();
        assertEquals(StartPage.class.getName(), next.getComponent().getClassName());
        // The stored int 7 arrives as the text "7".
        assertEquals("7", next.getStringExtra("userId"));
    }

    @Test
    public void onlineLoginStoresTheUserAndOpensTheHomeScreen() {
        MainActivity activity = typeIn("parent@example.com", "secret");
        // The request runs on another thread and answers through the main looper, so the test
        // waits instead of checking at once.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(StartPage.class.getName(), next.getComponent().getClassName());
        assertEquals("7", next.getStringExtra("userId"));
        UserPreference preference = new UserPreference(activity);
        // These values come from the server's data for this account.
        assertEquals("Ama Mensah", preference.getUserName());
        assertEquals(1, preference.getSchoolId());
    }

    @Test
    public void wrongPasswordOnlineShowsTheFailedSync() {
        MainActivity activity = typeIn("parent@example.com", "wrong");
        waitFor(() -> ShadowToast.getLatestToast() != null);

        // The failure shows the failed_sync text and opens no screen.
        assertEquals(activity.getString(R.string.failed_sync), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
