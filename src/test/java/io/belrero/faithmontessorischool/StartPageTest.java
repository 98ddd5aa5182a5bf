package io.belrero.faithmontessorischool;

import static org.junit.Assert.assertEquals;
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

import org.junit.Test;
import org.robolectric.Robolectric;

public class StartPageTest extends AppTest {

    private StartPage open() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), StartPage.class).putExtra("userId", "7");
        return Robolectric.buildActivity(StartPage.class, intent).setup().get();
    }

    private static void goOffline() {
        Context context = RuntimeEnvironment.getApplication();
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void offlineShowsTheCachedStudents() {
        MyDb db = new MyDb(RuntimeEnvironment.getApplication(), "gmsis", null, 1);
        for (String[] s : new String[][]{{"Kofi", "Akosua", "101", "SG-1", "Basic 2"}, {"Esi", "", "102", "null", "Basic 4"}}) {
            db.insertData(null, "Student", Arrays.asList("User_Id", "First_Name", "Middle_Name", "Last_Name", "Gender",
                    "Student_ID", "Image", "School_NAME", "School_ID", "Sch_Gen_ID", "Class_Name", "Class_ID"),
                    Arrays.asList("7", s[0], s[1], "Mensah", "Male", s[2], "null", "Faith Montessori School", "1", s[3], s[4], "11"));
        }
        goOffline();

        LinearLayout cards = open().findViewById(R.id.mainPageLinearLayout);

        assertEquals(2, cards.getChildCount());
        View first = cards.getChildAt(0);
        assertEquals("Kofi Akosua Mensah", text(first, R.id.txtStudentName));
        assertEquals("Faith Montessori School", text(first, R.id.txtSchoolName));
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
        assertEquals(View.GONE, page.findViewById(R.id.btnParentProfile).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.btnMainUserFeedback).getVisibility());
    }
}
