/*
 * Tests for Student_Profile, which shows the profile of the stored student id as loaded from the
 * test server. Updating sends the profile and then asks for an ID card. Tapping the picture opens
 * the cropper, or asks for storage access. `open` stores the ids and a picture string, starts the
 * screen and waits until the latest dialog has closed. That wait assumes the screen shows a dialog
 * while it loads.
 */
package io.belrero.faithmontessorischool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.theartofdev.edmodo.cropper.CropImageActivity;


import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class StudentProfileTest extends AppTest {

    private static Student_Profile open(int studentId) {
        prefs().putInt("userId", 7).putInt("schoolId", 1).putInt("studentId", studentId).putInt("classroomId", 11)
                .putString("studentName", "Esi Mensah").putString("picture", "cGljdHVyZQ==").commit();
        Student_Profile page = Robolectric.setupActivity(Student_Profile.class);
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        return page;
    }

    private static String text(Activity page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheStudentsProfileAndHidesOrEmptiesNullFields() {
        Student_Profile esi = open(101);
        // `expected` and `ids` are paired by index.
        String[] expected = {"Esi", "Akosua", "Mensah", "Female", "05 Mar 2018", "Basic 2", "Football", "Piano", "Reading",
                "Drawing", "Wears glasses for reading"};
        int[] ids = {R.id.txtSpFname, R.id.txtSpMname, R.id.txtSpLname, R.id.txtSpGender, R.id.txtSpDob, R.id.txtSpClass,
                R.id.edtSportInt, R.id.edtSpMusicInt, R.id.edtSpOtherInt1, R.id.edtSpOtherInt2, R.id.edtSpHealthDetails};
        for (int i = 0; i < ids.length; i++) {
            assertEquals(expected[i], text(esi, ids[i]));
        }
        assertEquals("Visual", ((Spinner) esi.findViewById(R.id.spinSpHeatlthNeeds)).getSelectedItem());

        // For student 102, the middle-name row is hidden and the date is still shown, in day,
        // short month, year form. Null interests and health details show as empty text.
        Student_Profile kwame = open(102);
        assertEquals(View.GONE, kwame.findViewById(R.id.linSpMname).getVisibility());
        assertEquals(View.VISIBLE, kwame.findViewById(R.id.linSpDob).getVisibility());
        assertEquals("14 Jul 2016", text(kwame, R.id.txtSpDob));
        assertEquals("", text(kwame, R.id.edtSpMusicInt));
        assertEquals("", text(kwame, R.id.edtSpOtherInt2));
        assertEquals("", text(kwame, R.id.edtSpHealthDetails));
    }

    @Test
    public void updateSendsTheProfileThenAsksForTheCardAndAFailureSaysSo() throws Exception {
        Student_Profile page = open(101);
        ((EditText) page.findViewById(R.id.edtSportInt)).setText("Swimming");
        ((Spinner) page.findViewById(R.id.spinSpHeatlthNeeds)).setSelection(3);
        ((EditText) page.findViewById(R.id.edtSpHealthDetails)).setText("Hearing aid");
        // The sport, the spinner position 3 and the health details were edited before the click;
        // other fields keep their loaded values.
        page.findViewById(R.id.btnSpUpdate).performClick();
        // The test waits for the second toast since it began; the latest one is the success
        // message.
        waitFor(() -> ShadowToast.shownToastCount() == 2);

        JSONObject sent = server.lastBody("/student/101/profile");
        // The unchanged music interest is sent as loaded, position 3 is sent as "Hearing", and the
        // stored picture is sent as the image.
        assertEquals("Piano", sent.getString("Music_Interest"));
        assertEquals("Hearing", sent.getString("Health_Needs"));
        assertEquals("Hearing aid", sent.getString("Health_Needs_Detail"));
        assertEquals("cGljdHVyZQ==", sent.getString("Student_Image"));
        assertEquals("Swimming", server.table("students").getJSONObject(0).getString("Sport_Interest"));
        // After the profile update, an ID card row for student 101 exists.
        assertEquals(101, server.table("id_cards").getJSONObject(0).getInt("Student_Identifier"));
        assertEquals(page.getString(R.string.update_success), ShadowToast.getTextOfLatestToast());

        // Student 999 is unknown to the server. Its update ends with the failure toast, the third
        // toast of the test, and adds no second ID card row.
        Student_Profile unknown = open(999);
        unknown.findViewById(R.id.btnSpUpdate).performClick();
        waitFor(() -> ShadowToast.shownToastCount() == 3);
        assertEquals(page.getString(R.string.failed_update), ShadowToast.getTextOfLatestToast());
        assertEquals(1, server.table("id_cards").length());
    }

    @Test
    public void aCroppedPictureIsStoredAndSentOnTheNextUpdate() throws Exception {
        // Storage access is granted first, so tapping the picture starts the cropper instead of
        // asking.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        Student_Profile page = open(101);
        page.findViewById(R.id.linPic).performClick();
        ShadowActivity.IntentForResult crop = shadowOf(page).getNextStartedActivityForResult();
        assertEquals(CropImageActivity.class.getName(), crop.intent.getComponent().getClassName());

        // Hands the cropper's RESULT_OK back to the screen, as if the crop screen had returned.
        shadowOf(page).receiveResult(crop.intent, Activity.RESULT_OK, crop(crop.intent, 40, 30));

        // The stored picture is replaced by a new string that `Constant.decodeBase64` turns into a
        // non-null value.
        String picture = new UserPreference(page).getPicture();
        assertNotEquals("cGljdHVyZQ==", picture);
        assertNotNull(Constant.decodeBase64(picture));
        // The next update sends the new picture.
        page.findViewById(R.id.btnSpUpdate).performClick();
        waitFor(() -> server.lastBody("/student/101/profile") != null);
        assertEquals(picture, server.lastBody("/student/101/profile").getString("Student_Image"));
    }

    @Test
    public void withoutStorageAccessThePictureAsksForItAndCloseOpensThePerformancePage() {
        Student_Profile page = open(101);
        page.findViewById(R.id.linPic).performClick();
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, shadowOf(page).getLastRequestedPermission().requestedPermissions[0]);
        // Answers the permission request with code 9 and a denial, which shows the toast.
        page.onRequestPermissionsResult(9, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("Please allow permissions to access this", ShadowToast.getTextOfLatestToast());
        // Clears the launch queue so that the next read sees only the launch from the close
        // button.
        shadowOf(page).clearNextStartedActivities();

        page.findViewById(R.id.btnSpClose).performClick();
        assertEquals(Student_Performance_Page.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());
        assertTrue(page.isFinishing());
    }
}
