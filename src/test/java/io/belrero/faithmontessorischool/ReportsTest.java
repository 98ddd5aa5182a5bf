/*
 * Robolectric tests for the Reports screen, and for the student-switch drawer and search dialog
 * that it shares with the student profile screen. `open` writes a logged-in user, a current
 * student (id 101, classroom 11) and a JSON student list to the preferences, then creates the
 * activity. `started` reads the intent the screen launched. `find` and `search` locate views
 * inside the search dialog. Each `getNextStartedActivity` call consumes one recorded launch, so
 * each test reads a launch right after the click that caused it.
 */
package io.belrero.faithmontessorischool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class ReportsTest extends AppTest {

    /**
     * Two students in the same school. The first has the current id 101, so only the second
     * appears in the drawer. The second has classroom 12, a picture string and a null
     * school-generated id; the switch test checks that these values reach the preferences.
     */
    private static final String STUDENTS = "[{\"Frist_Name\":\"Esi\",\"Last_Name\":\"Mensah\",\"Gender\":\"Female\","
            + "\"Student_Identifier\":101,\"Student_Image\":null,\"School_Name\":\"Sunbird Hill School\","
            + "\"School_Generated_Id\":\"FMS0101\",\"School_Identifier\":1,\"Classroom_Identifier\":11,\"Classroom_Name\":\"Basic 2\"},"
            + "{\"Frist_Name\":\"Kwame\",\"Last_Name\":\"Mensah\",\"Gender\":\"Male\",\"Student_Identifier\":102,"
            + "\"Student_Image\":\"a3dhbWU=\",\"School_Name\":\"Sunbird Hill School\",\"School_Generated_Id\":null,"
            + "\"School_Identifier\":1,\"Classroom_Identifier\":12,\"Classroom_Name\":\"Basic 4\"}]";

    private static <T extends Activity> T open(Class<T> screen) {
        return open(screen, STUDENTS);
    }

    /**
     * `commit` writes the values before `setupActivity` runs, so the screen finds them as it is
     * created. The picture is left empty.
     */
    private static <T extends Activity> T open(Class<T> screen, String students) {
        prefs().putInt("userId", 7).putInt("schoolId", 1).putInt("studentId", 101).putInt("classroomId", 11)
                .putString("studentName", "Esi Mensah").putString("picture", "").putString("studentList", students).commit();
        return Robolectric.setupActivity(screen);
    }

    /**
     * Throws a NullPointerException, failing the test, when the activity launched nothing since
     * the last read.
     */
    private static String started(Activity activity) {
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    /**
     * Depth-first, pre-order search that returns the first view of the type, which can be `view`
     * itself. Returns null when nothing matches. A non-group view skips the loop because of the
     * instanceof check in its condition.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    @Test
    public void showsTheReportsAllowedAndEachOpensItsScreen() {
        Reports_UI reports = open(Reports_UI.class);
        assertEquals("Reports", ((Toolbar) reports.findViewById(R.id.reportsAppBar)).getTitle().toString());
        // `buttons` and `screens` are paired by index; the i-th button must launch the i-th
        // screen.
        int[] buttons = {R.id.btnFinalReport, R.id.btnProgressReport, R.id.btnNonAssess, R.id.btnFinalReportAnalysis,
                R.id.btnParentAviser, R.id.btnParentAviserIgcse, R.id.btnAnnual};
        Class<?>[] screens = {Final_Report.class, Progress_Report.class, Child_Assess_UI.class, Final_Report_Analysis.class,
                Parent_Advisor.class, Parent_Avisor_IGCSCE.class, AnnualReport.class};
        for (int i = 0; i < buttons.length; i++) {
            reports.findViewById(buttons[i]).performClick();
            assertEquals(screens[i].getName(), started(reports));
        }

        // Turns off the flags for the first six reports. No flag is written for the annual report.
        prefs().putBoolean("permFinalReport", false).putBoolean("permProgressReport", false)
                .putBoolean("permNonAcademicAssessment", false).putBoolean("permFinalReportAnalysis", false)
                .putBoolean("permBeceForecaster", false).putBoolean("permIgcseForecaster", false).commit();
        // A new instance is built so that it reads the changed flags.
        Reports_UI limited = Robolectric.setupActivity(Reports_UI.class);
        for (int i = 0; i < buttons.length; i++) {
            // Indices 0 to 5 must be hidden and index 6, the annual report, stays visible.
            assertEquals(i < 6 ? View.GONE : View.VISIBLE, limited.findViewById(buttons[i]).getVisibility());
        }
    }

    @Test
    public void theDrawerSwitchesToAnotherStudent() throws Exception {
        // The same drawer behaviour is checked on both screens that show it.
        for (Class<? extends Activity> screen : new Class[]{Student_Profile.class, Reports_UI.class}) {
            Activity page = open(screen);
            LinearLayout drawer = page.findViewById(R.id.linDrawerStudents);
            // One row, because the current student 101 is left out of the drawer.
            assertEquals(1, drawer.getChildCount());
            View row = drawer.getChildAt(0);
            assertEquals("Kwame Mensah", ((TextView) row.findViewById(R.id.txtStudentName)).getText().toString());
            assertEquals("Basic 4", ((TextView) row.findViewById(R.id.txtStudentClassName)).getText().toString());

            // Clicking the row restarts the same screen and finishes the old one. A toast names
            // the new student.
            row.performClick();
            Intent restart = shadowOf(page).getNextStartedActivity();
            assertEquals(screen.getName(), restart.getComponent().getClassName());
            assertTrue(page.isFinishing());
            assertEquals("You have switched to Kwame Mensah", ShadowToast.getTextOfLatestToast());
            // Id 102, classroom 12, school 1, the name and the picture of the clicked entry are
            // now stored.
            UserPreference stored = new UserPreference(page);
            assertEquals(102, stored.getStudentId());
            assertEquals(12, stored.getClassroomId());
            assertEquals(1, stored.getSchoolId());
            assertEquals("Kwame Mensah", stored.getStudent_Name());
            assertEquals("a3dhbWU=", stored.getPicture());

            // Rebuilding from the restart intent, the drawer now lists the first student, since
            // 102 is current.
            Activity next = Robolectric.buildActivity(screen, restart).setup().get();
            View other = ((LinearLayout) next.findViewById(R.id.linDrawerStudents)).getChildAt(0);
            assertEquals("Esi Mensah", ((TextView) other.findViewById(R.id.txtStudentName)).getText().toString());
            if (next instanceof Student_Profile) {
                // The profile fields arrive asynchronously, so the test polls until the new first
                // name shows.
                waitFor(() -> ((TextView) next.findViewById(R.id.txtSpFname)).getText().toString().equals("Kwame"));
            }
        }
    }

    @Test
    public void aStudentWithoutAClassroomIdIsNotSwitchedTo() {
        // The text `"Classroom_Identifier":12` appears only in the second entry, so only that
        // student loses its classroom.
        String noClassroom = STUDENTS.replace("\"Classroom_Identifier\":12", "\"Classroom_Identifier\":null");
        for (Class<? extends Activity> screen : new Class[]{Student_Profile.class, Reports_UI.class}) {
            Activity page = open(screen, noClassroom);
            ((LinearLayout) page.findViewById(R.id.linDrawerStudents)).getChildAt(0).performClick();
            // A click on a student with a null classroom launches nothing, keeps the screen open
            // and leaves student 101 stored.
            assertNull(shadowOf(page).getNextStartedActivity());
            assertFalse(page.isFinishing());
            assertEquals(101, new UserPreference(page).getStudentId());
        }
    }

    /**
     * Clicks the search icon, then uses the most recent dialog. It types into the first EditText
     * of that dialog and returns its first ListView. The dialog must already be shown when the
     * click returns.
     */
    static ListView search(Activity page, String text) {
        page.findViewById(R.id.dashBoardSearch).performClick();
        View content = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        find(content, EditText.class).setText(text);
        return find(content, ListView.class);
    }

    @Test
    public void searchNarrowsTheScreensButtonsAndClicksTheChosenOne() {
        Reports_UI reports = open(Reports_UI.class);
        // The query "report" leaves four buttons in the list, with "Progress Report" at position
        // 1.
        ListView found = search(reports, "report");
        assertEquals(4, found.getAdapter().getCount());
        assertEquals("Progress Report", found.getAdapter().getItem(1));

        found = search(reports, "annual");
        assertEquals(1, found.getAdapter().getCount());
        // Clicking position 0 with a null view closes the dialog and launches the annual report
        // screen.
        found.performItemClick(null, 0, 0);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(AnnualReport.class.getName(), started(reports));

        Student_Profile profile = open(Student_Profile.class);
        // On the profile screen, the only match for "clo" opens the performance page.
        search(profile, "clo").performItemClick(null, 0, 0);
        assertEquals(Student_Performance_Page.class.getName(), started(profile));
    }
}
