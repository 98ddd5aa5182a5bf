/*
 * Tests for StartPage, which lists the user's students as cards. Online, it loads them from the
 * test server and shows the cards. It also saves the JSON list, the ids in "school_parent_prefs"
 * and rows in the Student table of the "gmsis" database. Offline, with no active network, it
 * builds the cards from that table. `open` passes the user id only as an intent extra.
 * `openOnline` also stores it as a preference and waits for loading to finish, because loading is
 * asynchronous.
 */
package io.belrero.faithmontessorischool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import io.belrero.faithmontessorischool.utils.MyDb;

import java.util.Arrays;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;

public class StartPageTest extends AppTest {

    private StartPage open() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), StartPage.class).putExtra("userId", "7");
        return Robolectric.buildActivity(StartPage.class, intent).setup().get();
    }

    /**
     * Setting no active network makes the screen take its offline path.
     */
    private static void goOffline() {
        Context context = RuntimeEnvironment.getApplication();
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private StartPage openOnline(int userId) {
        prefs().putInt("userId", userId).commit();
        StartPage page = open();
        // There are two end conditions, so a user without students (user 8), who gets only the
        // "Sorry" text, still stops the wait.
        waitFor(() -> new UserPreference(page).getSTUDENT_LIST().length() > 0 || ((TextView) page.findViewById(R.id.txtWelcome)).getText().toString().startsWith("Sorry"));
        return page;
    }

    @Test
    public void onlineShowsEachStudentOnceAndCachesThem() throws Exception {
        StartPage page = openOnline(7);
        LinearLayout cards = page.findViewById(R.id.mainPageLinearLayout);

        // The saved list has three entries but there are only two cards, ids "101,102" and two
        // database rows. A repeated student is shown and stored once, while the raw list is kept
        // whole.
        assertEquals(2, cards.getChildCount());
        assertEquals("Esi Akosua Mensah", text(cards.getChildAt(0), R.id.txtStudentName));
        // The label uses the school-generated id when one exists, and otherwise the numeric id, as
        // in "Student ID : 102".
        assertEquals("Student ID : FMS0101", text(cards.getChildAt(0), R.id.txtStudentId));
        assertEquals("Basic 2", text(cards.getChildAt(0), R.id.txtStudentClassName));
        assertEquals("Kwame Mensah", text(cards.getChildAt(1), R.id.txtStudentName));
        assertEquals("Student ID : 102", text(cards.getChildAt(1), R.id.txtStudentId));
        assertEquals(3, new JSONArray(new UserPreference(page).getSTUDENT_LIST()).length());
        assertEquals("101,102", page.getSharedPreferences("school_parent_prefs", 0).getString("allStudentIds", ""));
        // A MyDb with the same name and version opens the database the screen wrote to.
        assertEquals(2, new MyDb(page, "gmsis", null, 1).getData("select * from Student where User_Id = '7'").getCount());
    }

    @Test
    public void onlineWithNoStudentsSaysSo() {
        StartPage page = openOnline(8);

        assertEquals(0, ((LinearLayout) page.findViewById(R.id.mainPageLinearLayout)).getChildCount());
        assertEquals("Sorry, no student associated \nwith this account", text(page.getWindow().getDecorView(), R.id.txtWelcome));
    }

    @Test
    public void aCardAndItsSectionsOpenTheirScreensForThatStudent() {
        // With the messages permission off, each card hides its messages section.
        prefs().putBoolean("permMessages", false).commit();
        StartPage page = openOnline(7);
        View second = ((LinearLayout) page.findViewById(R.id.mainPageLinearLayout)).getChildAt(1);

        assertEquals(View.GONE, second.findViewById(R.id.linStartMesssages).getVisibility());
        // Clicking a card stores that student's id, school, classroom and name, then opens the
        // performance page.
        second.performClick();
        assertEquals(Student_Performance_Page.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());
        UserPreference preference = new UserPreference(page);
        assertEquals(102, preference.getStudentId());
        assertEquals(1, preference.getSchoolId());
        assertEquals(12, preference.getClassroomId());
        assertEquals("Kwame Mensah", preference.getStudent_Name());

        // The pay-bill section opens the payment screen with the extra noTerm set to "Yes".
        second.findViewById(R.id.linStartPayBill).performClick();
        Intent pay = shadowOf(page).getNextStartedActivity();
        assertEquals(Digital_Payment.class.getName(), pay.getComponent().getClassName());
        assertEquals("Yes", pay.getStringExtra("noTerm"));
    }

    @Test
    public void logOutForgetsTheCredentialsUnlessKeptLoggedIn() {
        // Log out goes to MainActivity, finishes the page and blanks the stored email and
        // password.
        prefs().putString("parentEmail", "parent@example.com").putString("userPassword", "secret").commit();
        StartPage page = openOnline(7);
        page.findViewById(R.id.btnMainLogOut).performClick();

        assertEquals(MainActivity.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());
        assertTrue(page.isFinishing());
        assertEquals("", new UserPreference(page).getParentEmail());
        assertEquals("", new UserPreference(page).getUserPassword());

        // With keepLoggedIn true, log out leaves the password stored. Reading it through the old
        // page works because the preferences are shared.
        prefs().putString("parentEmail", "parent@example.com").putString("userPassword", "secret").putBoolean("keepLoggedIn", true).commit();
        openOnline(7).findViewById(R.id.btnMainLogOut).performClick();
        assertEquals("secret", new UserPreference(page).getUserPassword());
    }

    @Test
    public void offlineShowsTheCachedStudents() {
        MyDb db = new MyDb(RuntimeEnvironment.getApplication(), "gmsis", null, 1);
        // The second row has an empty middle name and the text "null" as its school id. Its card
        // shows first and last name only, and falls back to the numeric id 102.
        for (String[] s : new String[][]{{"Kofi", "Akosua", "101", "SG-1", "Basic 2"}, {"Esi", "", "102", "null", "Basic 4"}}) {
            db.insertData(null, "Student", Arrays.asList("User_Id", "First_Name", "Middle_Name", "Last_Name", "Gender",
                    "Student_ID", "Image", "School_NAME", "School_ID", "Sch_Gen_ID", "Class_Name", "Class_ID"),
                    Arrays.asList("7", s[0], s[1], "Mensah", "Male", s[2], "null", "Sunbird Hill School", "1", s[3], s[4], "11"));
        }
        // The network is turned off after the rows are seeded and before the screen opens.
        goOffline();

        LinearLayout cards = open().findViewById(R.id.mainPageLinearLayout);

        assertEquals(2, cards.getChildCount());
        View first = cards.getChildAt(0);
        assertEquals("Kofi Akosua Mensah", text(first, R.id.txtStudentName));
        assertEquals("Sunbird Hill School", text(first, R.id.txtSchoolName));
        assertEquals("Student ID : SG-1", text(first, R.id.txtStudentId));
        assertEquals("Basic 2", text(first, R.id.txtStudentClassName));
        assertEquals("Esi Mensah", text(cards.getChildAt(1), R.id.txtStudentName));
        assertEquals("Student ID : 102", text(cards.getChildAt(1), R.id.txtStudentId));
    }

    @Test
    public void offlineWithNoCachedStudentsSaysSo() {
        goOffline();

        StartPage page = open();

        assertEquals(0, ((LinearLayout) page.findViewById(R.id.mainPageLinearLayout)).getChildCount());
        assertEquals("Sorry, no student associated \nwith this account", text(page.getWindow().getDecorView(), R.id.txtWelcome));
        // With no students offline, the profile and feedback buttons are hidden as well.
        assertEquals(View.GONE, page.findViewById(R.id.btnParentProfile).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.btnMainUserFeedback).getVisibility());
    }
}
