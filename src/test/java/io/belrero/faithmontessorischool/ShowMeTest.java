/*
 * Tests for the Show_Me dialogs, hosted on the Reports screen: the guardian update form, the
 * pay-fees choice and the ID image viewer. `openForm` stores login details and ids, opens the form
 * and waits for the guardian record to fill it. The helpers `text`, `type` and `submit` all use
 * the shared `host` and `dialog`, so a test must set them first. After `submit`, assertions read
 * the request bodies and tables recorded by the test server.
 */
package io.belrero.faithmontessorischool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import io.belrero.faithmontessorischool.dialogues.Show_Me;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class ShowMeTest extends AppTest {

    /**
     * Set by each test; the helpers read `dialog`, and `submit` reads the launches of `host`.
     */
    private Reports_UI host;
    private Dialog dialog;

    private void openForm() {
        prefs().putInt("userId", 7).putString("parentEmail", "parent@example.com").putString("userPassword", "secret")
                .putInt("schoolId", 1).putInt("studentId", 101).commit();
        host = Robolectric.setupActivity(Reports_UI.class);
        Show_Me.firstTimeUpdate(host, host.findViewById(R.id.linMain));
        dialog = ShadowDialog.getLatestDialog();
        // The form loads from the server asynchronously. The test waits until the first name shows
        // the loaded value before checking the other fields.
        waitFor(() -> text(R.id.edtFirstName).equals("Ama"));
    }

    /**
     * Fails with a ClassCastException if the id is not a TextView in the dialog.
     */
    private String text(int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private void type(int id, String value) {
        ((EditText) dialog.findViewById(id)).setText(value);
    }

    /** Steps forward through the four pages to the last one and submits. */
    private Intent submit() {
        // Four forward clicks move the counter from 1/5 to 5/5. Each click is checked to advance
        // exactly one page.
        for (int page = 2; page <= 5; page++) {
            dialog.findViewById(R.id.btnSubmitForward).performClick();
            assertEquals(page + "/5", text(R.id.txtNumsOf));
        }
        dialog.findViewById(R.id.btnSubmit).performClick();
        // The submit finishes asynchronously. `peek` waits without consuming the launch, then
        // `getNextStartedActivity` takes it.
        waitFor(() -> shadowOf(host).peekNextStartedActivity() != null);
        Intent next = shadowOf(host).getNextStartedActivity();
        assertEquals(StartPage.class.getName(), next.getComponent().getClassName());
        // The user id 7 is passed on as the string extra "7".
        assertEquals("7", next.getStringExtra("userId"));
        return next;
    }

    @Test
    public void theGuardianFormFillsFromTheUsersRecordChecksEachPageAndSubmits() throws Exception {
        openForm();
        // Loading the record stores the guardian id as the string "31".
        assertEquals("31", new UserPreference(host).getLegal_Guardian_Identifier());
        assertEquals("", text(R.id.edtMiddleName));
        assertEquals("", text(R.id.edtEmail2));
        assertEquals("+233200000002", text(R.id.edtmobile2));
        // The birth date is shown as day/month/year and sent as year-month-day: 12/04/1988 becomes
        // 1988-04-12.
        assertEquals("12/04/1988", text(R.id.edtBirthDate));
        assertEquals("Female", ((Spinner) dialog.findViewById(R.id.spinGender)).getSelectedItem());

        // An empty last name blocks the forward button. A toast appears and the form stays on page
        // 1/5.
        type(R.id.edtLastName, "");
        dialog.findViewById(R.id.btnSubmitForward).performClick();
        assertEquals("Enter your last name", ShadowToast.getTextOfLatestToast());
        assertEquals("1/5", text(R.id.txtNumsOf));
        type(R.id.edtLastName, "Mensah-Ofori");
        submit();

        // Only guardian 31, row 0, is changed; row 1 keeps its old last name.
        JSONObject sent = server.lastBody("/legal_guardian/31/update");
        assertEquals("Mensah-Ofori", sent.getString("Last_Name"));
        assertEquals("1988-04-12", sent.getString("Date_Of_Birth"));
        assertEquals("Female", sent.getString("Gender"));
        assertEquals("Mensah-Ofori", server.table("legal_guardians").getJSONObject(0).getString("Last_Name"));
        assertEquals("Mensah", server.table("legal_guardians").getJSONObject(1).getString("Last_Name"));
        assertEquals(host.getString(R.string.updated), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aNewEmailLogsInAgainWithIt() throws Exception {
        openForm();
        // A changed email updates the users table and the stored email. It ends with the "synced"
        // toast rather than "updated".
        type(R.id.edtEmail1, "ama@example.com");
        submit();

        assertEquals("ama@example.com", server.table("users").getJSONObject(0).getString("Email"));
        assertEquals("ama@example.com", new UserPreference(host).getParentEmail());
        assertEquals(host.getString(R.string.synced), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void payFeesNeedsAChoiceAndOpensIt() {
        // No preferences are seeded; the pay-fees choice needs none.
        host = Robolectric.setupActivity(Reports_UI.class);
        Show_Me.selectPayFees(host, host.findViewById(R.id.linMain));
        dialog = ShadowDialog.getLatestDialog();
        // Submitting with no option chosen shows a toast and launches nothing.
        dialog.findViewById(R.id.btnSubmit).performClick();
        assertEquals("Select an option", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(host).getNextStartedActivity());

        // The dialog stays usable after a submit, so each option is chosen and submitted in turn.
        // Each choice launches its own screen.
        dialog.findViewById(R.id.radioPayBill).performClick();
        dialog.findViewById(R.id.btnSubmit).performClick();
        assertEquals(Digital_Payment.class.getName(), shadowOf(host).getNextStartedActivity().getComponent().getClassName());
        dialog.findViewById(R.id.radioShoolShop).performClick();
        dialog.findViewById(R.id.btnSubmit).performClick();
        assertEquals(ActionMain.class.getName(), shadowOf(host).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theIdViewerLoadsTheImageAndTheDownloadIconOpensIt() throws Exception {
        host = Robolectric.setupActivity(Reports_UI.class);
        // Writes a real 60x40 PNG to the cache and passes its file Uri, so the viewer loads it
        // from local storage.
        File card = new File(host.getCacheDir(), "IDCARD_101.png");
        try (FileOutputStream out = new FileOutputStream(card)) {
            Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        String url = Uri.fromFile(card).toString();
        Show_Me.idMedia(host, host.findViewById(R.id.linMain), url, "ID CARD");
        dialog = ShadowDialog.getLatestDialog();
        assertEquals("ID CARD", text(R.id.txtTopic));
        // The progress bar is hidden once loading ends. A set drawable and no toast then show that
        // the load succeeded.
        waitFor(() -> dialog.findViewById(R.id.progressBar).getVisibility() == View.GONE);
        assertNotNull(((ImageView) dialog.findViewById(R.id.imgView)).getDrawable());
        assertNull(ShadowToast.getLatestToast());

        // The download icon starts ACTION_VIEW on the same url.
        dialog.findViewById(R.id.imgDownload).performClick();
        Intent view = shadowOf(host).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(url, view.getDataString());
    }
}
