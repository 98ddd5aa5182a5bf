/*
 * Robolectric tests for the list of pick-up/drop-off responsible persons and the screen that edits
 * them. Before each test, the guardian, the school and a two-student JSON list are stored in
 * preferences. The list activity then loads the guardian's persons from the test server into rows.
 * edit taps a row and builds the edit activity from the very Intent the list started. Submits and
 * deletes are checked against the last body on /pick_up_drop_off and the responsible_persons
 * table. reloadList pauses and resumes the list to show the server's new state.
 */
package io.belrero.faithmontessorischool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.theartofdev.edmodo.cropper.CropImageActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;


public class PudoTest extends AppTest {

    /**
     * Two students, 101 and 102, in different classrooms. The edit screen's spinner shows them as
     * first name plus last name, read from these keys as spelled. The second student has no
     * school-generated id.
     */
    private static final String STUDENTS = "[{\"Frist_Name\":\"Esi\",\"Last_Name\":\"Mensah\","
            + "\"Gender\":\"Female\",\"Student_Identifier\":101,\"Student_Image\":null,\"School_Name\":\"Sunbird Hill School\","
            + "\"School_Identifier\":1,\"School_Generated_Id\":\"FMS0101\",\"Classroom_Identifier\":11,\"Classroom_Name\":\"Basic 2\"},"
            + "{\"Frist_Name\":\"Kwame\",\"Last_Name\":\"Mensah\",\"Gender\":\"Male\",\"Student_Identifier\":102,"
            + "\"Student_Image\":null,\"School_Name\":\"Sunbird Hill School\",\"School_Identifier\":1,"
            + "\"School_Generated_Id\":null,\"Classroom_Identifier\":12,\"Classroom_Name\":\"Basic 4\"}]";

    /**
     * Kept as a controller rather than an activity so reloadList can pause and resume it.
     */
    private ActivityController<PUDO_List> list;

    @Before
    public void storeGuardian() {
        // The guardian id selects whose persons the server returns. The student list feeds the
        // edit screen's student spinner.
        prefs().putInt("schoolId", 1).putString("legalGuardianId", "31").putString("parentEmail", "parent@example.com")
                .putString("studentList", STUDENTS).commit();
    }

    private LinearLayout rows() {
        return list.get().findViewById(R.id.linPudoListMain);
    }

    private void openList() {
        list = Robolectric.buildActivity(PUDO_List.class).setup();
        // The test server holds three active persons for this guardian.
        waitFor(() -> rows().getChildCount() == 3);
    }

    private void reloadList(int count) {
        // The list reloads on resume. count is the number of rows expected afterwards.
        list.pause().resume();
        waitFor(() -> rows().getChildCount() == count);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static EditText field(Activity activity, int id) {
        return activity.findViewById(id);
    }

    /** Taps a row and starts the edit screen with the very Intent the list started. */
    private ActivityController<Update_DP_Person> edit(int row) {
        // Row order follows the server's order: Kofi, Abena, Yaw.
        rows().getChildAt(row).performClick();
        Intent intent = shadowOf(list.get()).getNextStartedActivity();
        assertEquals(Update_DP_Person.class.getName(), intent.getComponent().getClassName());
        ActivityController<Update_DP_Person> c = Robolectric.buildActivity(Update_DP_Person.class, intent).setup();
        // Idles the main looper so the edit screen's deferred filling (spinner selections, radio
        // checks) is finished before the test reads it.
        idle();
        return c;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void submitAndWaitForClose(Activity activity, int button) {
        activity.findViewById(button).performClick();
        // The edit screen finishes itself once the server has answered, so isFinishing marks the
        // end of the request.
        waitFor(activity::isFinishing);
    }

    @Test
    public void listShowsTheGuardiansActivePersonsAndReloadsWithoutDoubling() {
        openList();

        View kofi = rows().getChildAt(0), abena = rows().getChildAt(1);
        assertEquals("Kofi Boateng", text(kofi, R.id.txtPudoListName));
        assertEquals("Phone Number - +233244111111", text(kofi, R.id.txtPudoListPhone));
        assertEquals("Email - kofi.boateng@example.com", text(kofi, R.id.txtPudoListEmail));
        assertEquals("Passcode - 4321", text(kofi, R.id.txtPudoListCode));
        assertEquals("Allow Pick Up/Drop Off", text(kofi, R.id.txtPudoListAllow));
        assertEquals("Abena Serwaa Owusu", text(abena, R.id.txtPudoListName));
        // This person has no passcode, so the code line is hidden. The ID and QR icons are also
        // hidden on this row.
        assertEquals(View.GONE, abena.findViewById(R.id.txtPudoListCode).getVisibility());
        assertEquals("Don't allow Pick/Drop Off", text(abena, R.id.txtPudoListAllow));
        assertEquals(View.GONE, abena.findViewById(R.id.imgId).getVisibility());
        assertEquals(View.GONE, abena.findViewById(R.id.imgQr).getVisibility());
        assertEquals("Yaw Kwaku Asante", text(rows().getChildAt(2), R.id.txtPudoListName));

        // Each icon opens a viewer dialog whose title names what it shows.
        for (Object[] icon : new Object[][]{{R.id.imgId, "ID CARD"}, {R.id.imgQr, "QR CODE"}}) {
            kofi.findViewById((Integer) icon[0]).performClick();
            AlertDialog viewer = ShadowAlertDialog.getLatestAlertDialog();
            assertTrue(viewer.isShowing());
            assertEquals(icon[1], text(viewer.getWindow().getDecorView(), R.id.txtTopic));
            viewer.dismiss();
        }

        list.get().findViewById(R.id.btnPDLSubmit).performClick();
        // Submitting clears the rows at once and then refills them. A count of exactly 3 shows the
        // reload replaced the rows instead of adding to them.
        assertEquals(0, rows().getChildCount());
        waitFor(() -> rows().getChildCount() == 3);
    }

    @Test
    public void filterSendsTheDatesAndTheStatus() {
        openList();
        PUDO_List page = list.get();
        Switch filter = page.findViewById(R.id.switchPudoFilter);
        Spinner status = page.findViewById(R.id.spinPDLStatus);

        filter.performClick();
        assertEquals(View.VISIBLE, page.findViewById(R.id.linPDDateFilter).getVisibility());
        assertEquals(page.getString(R.string.hideFilter), filter.getText().toString());
        field(page, R.id.edtPDLStart).setText("01/10/2025");
        field(page, R.id.edtPDLEnd).setText("31/10/2025");
        // Expected names for status positions 0 to 2 within the October dates: position 0 gives
        // two persons, positions 1 and 2 one each.
        String[][] expected = {{"Abena Serwaa Owusu", "Yaw Kwaku Asante"}, {"Yaw Kwaku Asante"}, {"Abena Serwaa Owusu"}};
        for (int position = 0; position < 3; position++) {
            status.setSelection(position);
            idle();
            page.findViewById(R.id.btnPDLSubmit).performClick();
            String[] names = expected[position];
            waitFor(() -> rows().getChildCount() == names.length);
            for (int i = 0; i < names.length; i++) {
                assertEquals(names[i], text(rows().getChildAt(i), R.id.txtPudoListName));
            }
        }

        filter.performClick();
        assertEquals(View.GONE, page.findViewById(R.id.linPDDateFilter).getVisibility());
        assertEquals(page.getString(R.string.filterByDate), filter.getText().toString());
        status.setSelection(0);
        idle();
        page.findViewById(R.id.btnPDLSubmit).performClick();
        // With the filter hidden and status 0, all three persons return, so the dates apply only
        // while the filter is shown.
        waitFor(() -> rows().getChildCount() == 3);
    }

    @Test
    public void editFillsFromTheRowAndSubmitsTheChange() throws Exception {
        openList();
        Update_DP_Person page = edit(0).get();

        assertEquals("Kofi", field(page, R.id.edtPDFname).getText().toString());
        // Kofi has no middle name, so that field is empty.
        assertEquals("", field(page, R.id.edtPDMname).getText().toString());
        assertEquals("Boateng", field(page, R.id.edtPDLname).getText().toString());
        assertEquals("kofi.boateng@example.com", field(page, R.id.edtPDEmail).getText().toString());
        assertEquals("+233244111111", field(page, R.id.edtPDphoneNum).getText().toString());
        assertEquals("4321", field(page, R.id.edtPDPasscode).getText().toString());
        assertEquals("7712345678", field(page, R.id.edtPDIdCardNumber).getText().toString());
        assertEquals("Voter's ID", ((Spinner) page.findViewById(R.id.spinIdCard)).getSelectedItem());
        assertEquals(R.id.radioPDPick, ((RadioGroup) page.findViewById(R.id.radioPDTypeMain)).getCheckedRadioButtonId());
        assertEquals(R.id.radioPDRange, ((RadioGroup) page.findViewById(R.id.radioPDDateMain)).getCheckedRadioButtonId());
        assertEquals("01/01/2026", field(page, R.id.edtPDStart).getText().toString());
        assertEquals("31/12/2026", field(page, R.id.edtPDEnd).getText().toString());
        Spinner students = page.findViewById(R.id.spinPDSelectStudent);
        assertEquals(3, students.getCount());
        // Position 0 is the all-children placeholder, followed by the two stored students in
        // order.
        assertEquals("Select all Children", students.getItemAtPosition(0));
        assertEquals("Esi Mensah", students.getItemAtPosition(1));
        assertEquals("Kwame Mensah", students.getItemAtPosition(2));

        // Position 2 picks the second student, which is why 102 is sent.
        students.setSelection(2);
        field(page, R.id.edtPDphoneNum).setText("+233200000099");
        field(page, R.id.edtPDEnd).setText("30/06/2026");
        idle();
        submitAndWaitForClose(page, R.id.btnPUDOSubmit);

        assertEquals("Successfully Submitted", ShadowToast.getTextOfLatestToast());
        JSONObject body = server.lastBody("/pick_up_drop_off");
        assertEquals(501, body.getInt("Student_Pick_Up_Drop_Off_Identifier"));
        assertEquals(102, body.getInt("Student_Identifier"));
        // Dates entered as day/month/year are sent as year-month-day, so 30/06/2026 becomes
        // 2026-06-30.
        assertEquals("2026-01-01", body.getString("Pick_Up_Drop_Off_Start_Date"));
        assertEquals("2026-06-30", body.getString("Pick_Up_Drop_Off_End_Date"));
        assertEquals("Pick Up Only", body.getString("Pick_Up_Drop_Off_Type"));
        assertEquals("Voter's ID", body.getString("Responsible_Person_Card_Type"));
        assertEquals("4321", body.getString("Pass_Code"));
        assertEquals("Active", body.getString("Responsible_Person_Status"));
        // No picture was chosen, so the key is left out rather than sent empty.
        assertFalse(body.has("Responsible_Person_Picture"));
        // The ID card is sent separately, keyed by person identifier 601.
        assertEquals(601, server.lastBody("/responsible_person_id_card").getJSONArray("Person_Identifier").getInt(0));
        JSONObject held = server.table("responsible_persons").getJSONObject(0);
        assertEquals("+233200000099", held.getString("Mobile_Phone_Number"));
        assertEquals(102, held.getInt("Student_Identifier"));

        reloadList(3);
        assertEquals("Phone Number - +233200000099", text(rows().getChildAt(0), R.id.txtPudoListPhone));
    }

    @Test
    public void eachMissingFieldIsNamedAndOptionalKeysAreLeftOut() throws Exception {
        openList();
        // Abena's row has a card type outside the fixed list. The spinner therefore shows Other
        // and reveals the free-text type field.
        Update_DP_Person page = edit(1).get();
        Spinner type = page.findViewById(R.id.spinIdCard);
        EditText other = field(page, R.id.edtPDIdCardType);
        assertEquals("Other", type.getSelectedItem());
        assertEquals(View.VISIBLE, other.getVisibility());
        assertEquals("Work badge", other.getText().toString());
        assertEquals(R.id.radioPDBoth, ((RadioGroup) page.findViewById(R.id.radioPDTypeMain)).getCheckedRadioButtonId());
        assertEquals(R.id.radioPDAlways, ((RadioGroup) page.findViewById(R.id.radioPDDateMain)).getCheckedRadioButtonId());

        // Each required field is blanked in turn to check its own toast, then restored so the next
        // case fails only on its own field.
        Object[][] cases = {{R.id.edtPDFname, "Enter First name"}, {R.id.edtPDLname, "Enter Last name"},
                {R.id.edtPDphoneNum, "Enter Phone number"}, {R.id.edtPDIdCardType, "Enter ID card type"},
                {R.id.edtPDIdCardNumber, "Enter ID card number"}};
        for (Object[] c : cases) {
            EditText f = field(page, (Integer) c[0]);
            String kept = f.getText().toString();
            f.setText("");
            page.findViewById(R.id.btnPUDOSubmit).performClick();
            assertEquals(c[1], ShadowToast.getTextOfLatestToast());
            f.setText(kept);
        }
        type.setSelection(0);
        idle();
        page.findViewById(R.id.btnPUDOSubmit).performClick();
        assertEquals("Select ID card type", ShadowToast.getTextOfLatestToast());
        assertNull(server.lastBody("/pick_up_drop_off"));

        // Position 7 brings back the free-text type. The typed text, not the word Other, is sent
        // as the card type.
        type.setSelection(7);
        idle();
        submitAndWaitForClose(page, R.id.btnPUDOSubmit);
        JSONObject body = server.lastBody("/pick_up_drop_off");
        assertEquals("Work badge", body.getString("Responsible_Person_Card_Type"));
        assertEquals("Pick Up and Drop Off", body.getString("Pick_Up_Drop_Off_Type"));
        // With the always option, no student chosen and no passcode, these keys are left out of
        // the body entirely.
        for (String key : new String[]{"Student_Identifier", "Pick_Up_Drop_Off_Start_Date", "Pass_Code", "Responsible_Person_Picture"}) {
            assertFalse(key, body.has(key));
        }
    }

    @Test
    public void deleteMarksThePersonInactiveAndTheListDropsIt() throws Exception {
        openList();
        Update_DP_Person page = edit(2).get();

        // Deleting sends the same request as an update, with the status set to Inactive.
        submitAndWaitForClose(page, R.id.btnPUDODelete);

        assertEquals("Successfully Deleted", ShadowToast.getTextOfLatestToast());
        JSONObject body = server.lastBody("/pick_up_drop_off");
        assertEquals(503, body.getInt("Student_Pick_Up_Drop_Off_Identifier"));
        assertEquals(102, body.getInt("Student_Identifier"));
        assertEquals("Inactive", body.getString("Responsible_Person_Status"));
        assertEquals("Inactive", server.table("responsible_persons").getJSONObject(2).getString("Responsible_Person_Status"));
        // The inactive person is gone after reloading, leaving two rows.
        reloadList(2);
        assertEquals("Abena Serwaa Owusu", text(rows().getChildAt(1), R.id.txtPudoListName));
    }

    @Test
    public void pictureNeedsThePermissionThenGoesThroughTheCropperToTheServer() throws Exception {
        openList();
        ActivityController<Update_DP_Person> controller = edit(0);
        Update_DP_Person page = controller.get();
        ImageView picture = page.findViewById(R.id.imgPDProfilePic);

        picture.performClick();
        // Without the permission, tapping the picture only requests it, which Robolectric records
        // as a started permission activity.
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, shadowOf(page).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(page).getNextStartedActivity().getAction());

        shadowOf(page.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        picture.performClick();
        // With the permission granted, the same tap starts the cropper for a result.
        Intent toCropper = shadowOf(page).getNextStartedActivityForResult().intent;
        assertEquals(CropImageActivity.class.getName(), toCropper.getComponent().getClassName());
        // Pausing before the result and resuming after it matches the lifecycle of returning from
        // another activity.
        controller.pause();

        shadowOf(page).receiveResult(toCropper, Activity.RESULT_OK, crop(toCropper, 40, 20));
        controller.resume();
        // The cropped picture is stored in preferences as Base64. Its decoded width of 20 matches
        // the bitmap shown on the screen.
        String stored = new UserPreference(page).getPicture();
        Bitmap shown = Constant.decodeBase64(stored);
        assertNotNull(shown);
        assertEquals(20, shown.getWidth());
        assertEquals(20, ((BitmapDrawable) picture.getDrawable()).getBitmap().getWidth());

        submitAndWaitForClose(page, R.id.btnPUDOSubmit);
        // The submitted picture is the exact stored string, and the server keeps it on the
        // person's row.
        assertEquals(stored, server.lastBody("/pick_up_drop_off").getString("Responsible_Person_Picture"));
        assertEquals(stored, server.table("responsible_persons").getJSONObject(0).getString("Responsible_Person_Picture"));
    }
}
