/*
 * Shows a reports menu whose buttons are shown or hidden by permission flags read from
 * UserPreference, and each visible button opens its own report screen. onCreate wires the buttons
 * and the search control, then calls getDrawer. getDrawer fills the drawer header with the current
 * student's picture and name and hands off to getStudents, which parses the stored student list.
 * setData then inflates one drawer row for each other student. Tapping a row writes that student's
 * details into UserPreference and restarts this activity, so the screen rebuilds for the newly
 * selected student.
 */
package io.belrero.faithmontessorischool;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;

import io.belrero.faithmontessorischool.utils.SearchAll;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class Reports_UI extends AppCompatActivity {
    private Button finalReport, progressReport, nonAcademic, analysis, adviserIgcse, adviser, annualReport;
    private LinearLayout linearLayout;
    private ListView mDrawerList;
    private ArrayAdapter<String> mAdapter;
    private ActionBarDrawerToggle mToggle;
    private UserPreference userPreference;
    private Toolbar toolbar;
    private LinearLayout linDrawer;
    private ImageView drawerPic;
    private TextView student, studentNameDash;
    private NavigationView navigationView;
    private DrawerLayout drawerLayout;
    /**
     * One map per switchable student. A map's position in this list is the tag of its drawer row,
     * which is how the click handler finds the student again.
     */
    private ArrayList<HashMap<String, String>> arrayStudents = new ArrayList<>();
    /**
     * Sent as the "type" extra when the activity restarts. It starts empty and nothing here
     * changes it.
     */
    private String mType = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reports__ui);
        userPreference = new UserPreference(this);

        toolbar = findViewById(R.id.reportsAppBar);
        finalReport = findViewById(R.id.btnFinalReport);
        progressReport = findViewById(R.id.btnProgressReport);
        nonAcademic = findViewById(R.id.btnNonAssess);
        analysis = findViewById(R.id.btnFinalReportAnalysis);
        adviser = findViewById(R.id.btnParentAviser);
        adviserIgcse = findViewById(R.id.btnParentAviserIgcse);
        linearLayout = findViewById(R.id.linMain);
        annualReport = findViewById(R.id.btnAnnual);
        View searchAll = findViewById(R.id.dashBoardSearch);

        TextView title = findViewById(R.id.txtTitleText);
        title.setText("Reports");

        // The search control hands this activity and the linMain button container to
        // SearchAll.searchButtons.
        searchAll.setOnClickListener(view -> SearchAll.searchButtons(this, linearLayout));

        // A false permission sets the button to GONE rather than INVISIBLE, so it takes no space
        // and the remaining buttons close up. annualReport has no permission check here, so it
        // stays visible.
        if (!userPreference.getPERMISSION_FINALREPORT()) {
            finalReport.setVisibility(View.GONE);
        }
        if (!userPreference.getPERMISSION_PROGRESSREPORT()) {
            progressReport.setVisibility(View.GONE);
        }
        if (!userPreference.getPERMISSION_NONACADAMICASSESSMENT()) {
            nonAcademic.setVisibility(View.GONE);
        }
        if (!userPreference.getPERMISSION_Final_Report_Analysis()) {
            analysis.setVisibility(View.GONE);
        }
       if(!userPreference.getPERMISSION_BECE_Forecaster()){
            adviser.setVisibility(View.GONE);
        }
       if(!userPreference.getPERMISSION_IGCSE_Forecaster()){
           adviserIgcse.setVisibility(View.GONE);
       }


        // Each button starts its screen without extras and leaves this activity on the back stack
        // underneath it.
        finalReport.setOnClickListener(view -> startActivity(new Intent(this, Final_Report.class)));

        progressReport.setOnClickListener(view -> startActivity(new Intent(this, Progress_Report.class)));

        nonAcademic.setOnClickListener(view -> startActivity(new Intent(this, Child_Assess_UI.class)));
        analysis.setOnClickListener(view -> startActivity(new Intent(this, Final_Report_Analysis.class)));
        adviser.setOnClickListener(view -> {
            startActivity(new Intent(this, Parent_Advisor.class));
        });
        adviserIgcse.setOnClickListener(view -> {
            startActivity(new Intent(this, Parent_Avisor_IGCSCE.class));
        });

        annualReport.setOnClickListener(view ->{
            startActivity(new Intent(this, AnnualReport.class));
        });

        // Runs after toolbar is assigned, because the drawer toggle built in getDrawer attaches to
        // it.
        getDrawer();
    }

    private void getDrawer() {
        drawerPic = findViewById(R.id.imgDashMain);
        studentNameDash = findViewById(R.id.txtDashName);
        linDrawer = findViewById(R.id.linDrawerStudents);
        navigationView = findViewById(R.id.startNavigate);
        drawerLayout = findViewById(R.id.drawLay);

        String picture = userPreference.getPicture();

        // When decodeBase64 returns null, the null check leaves the layout's default image in
        // place.
        Bitmap bm = Constant.decodeBase64(picture);

        if (bm != null) {
            drawerPic.setImageBitmap(bm);
        }

        studentNameDash.setText(userPreference.getStudent_Name());

        // Registering the toggle as a drawer listener keeps the toolbar's drawer indicator in step
        // while the drawer slides. syncState sets the indicator to the drawer's current open or
        // closed state.
        mToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.open, R.string.Close);
        drawerLayout.addDrawerListener(mToggle);
        mToggle.syncState();
        // Makes the toolbar the support action bar. This has to happen before getSupportActionBar
        // so the up-button setting applies to this toolbar.
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.open, R.string.Close);


        getStudents();
    }

    private void getStudents() {
        try {
            // getString throws on a missing key, and JSONArray throws on text that is not a JSON
            // array; either exception lands in the catch below. If it happens partway through the
            // loop, setData is skipped, so no rows appear even for students already added.
            JSONArray arrayStudent = new JSONArray(userPreference.getSTUDENT_LIST());

            if (arrayStudent.length() > 0) {
                for (int i = 0; i < arrayStudent.length(); i++) {

                    JSONObject obj = arrayStudent.getJSONObject(i);
                    HashMap<String, String> map = new HashMap<>();
                    map.put("fname", obj.getString("Frist_Name"));
                    map.put("lname", obj.getString("Last_Name"));
                    map.put("gender", obj.getString("Gender"));
                    map.put("student_id", obj.getString("Student_Identifier"));
                    map.put("image", obj.getString("Student_Image"));
                    map.put("schoolName", obj.getString("School_Name"));
                    map.put("schoolGenerateId", obj.getString("School_Generated_Id"));
                    map.put("School_Id", obj.getString("School_Identifier"));
                    map.put("classId", obj.getString("Classroom_Identifier"));
                    // optString returns an empty string for a missing Classroom_Name instead of
                    // throwing, so a student without a class name still gets a row.
                    map.put("classname", obj.optString("Classroom_Name"));

                    // the currently selected student is left out of the switch list
                    if (!map.get("student_id").equals(String.valueOf(userPreference.getStudentId())))
                        arrayStudents.add(map);
                }

            }
            // Example: a stored list of three students where the current student id is 12 produces
            // two maps and two rows. A list holding only the current student adds no rows.
            if (arrayStudents.size() > 0) {
                setData();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    private void setData() {


        LayoutInflater inflater = LayoutInflater.from(this);
        for (int i = 0; i < arrayStudents.size(); i++) {
            // Passing false for attachToRoot applies linDrawer's layout params to the new row
            // without adding it yet; the row is added explicitly below.
            View viewDrawer = inflater.inflate(R.layout.layout_dash_drawer_list, linDrawer, false);
            // The tag holds the row's index into arrayStudents, and the click handler reads it
            // back.
            viewDrawer.setTag(i);

            TextView studentName = viewDrawer.findViewById(R.id.txtStudentName);
            TextView schoolName = viewDrawer.findViewById(R.id.txtSchoolName);
            TextView className = viewDrawer.findViewById(R.id.txtStudentClassName);
            ImageView studentImage = viewDrawer.findViewById(R.id.imgDashImage);

            HashMap<String, String> mapStudent = arrayStudents.get(i);

            studentName.setText(mapStudent.get("fname") + " " + mapStudent.get("lname"));
            schoolName.setText(mapStudent.get("schoolName"));
            className.setText(mapStudent.get("classname"));
            // Same null handling as the header picture: a row whose image does not decode keeps
            // the layout's default image.
            Bitmap bm = Constant.decodeBase64(mapStudent.get("image"));

            if (bm != null) {
                studentImage.setImageBitmap(bm);
            }

            linDrawer.addView(viewDrawer);

            viewDrawer.setOnClickListener(view -> {
                int position = (int) viewDrawer.getTag();
                HashMap<String, String> mapPosition = arrayStudents.get(position);
                // Integer.parseInt throws on an id that is not a numeric string; the switch is
                // then abandoned before any preference is written.
                int School_Id, student_id, classId;
                try {
                    School_Id = Integer.parseInt(mapPosition.get("School_Id"));
                    student_id = Integer.parseInt(mapPosition.get("student_id"));
                    classId = Integer.parseInt(mapPosition.get("classId"));
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                    return;
                }
                String fullName = mapPosition.get("fname") + " " + mapPosition.get("lname");
                String schoolName1 = mapPosition.get("schoolName");
                String className1 = mapPosition.get("classname");

                // These values are written before the restart so that the new instance reads the
                // switched student's ids, name and picture in onCreate and getDrawer.
                userPreference.setSchoolId(School_Id);
                userPreference.setStudentId(student_id);
                userPreference.setClassroomId(classId);
                userPreference.setStudent_Name(fullName);
                userPreference.setSchoolName(schoolName1);
                userPreference.setPicture(mapPosition.get("image"));
                userPreference.setSchoolName(schoolName1);
                userPreference.setStudentId(student_id);

                // Starts a fresh instance and finishes this one, so pressing Back does not return
                // to the screen built for the previous student.
                Intent intentMain = new Intent(this, Reports_UI.class);
                intentMain.putExtra("type", mType);
                startActivity(intentMain);
                finish();
                // The toast reads the name that was just stored, so it names the student switched
                // to.
                Toast.makeText(Reports_UI.this, "You have switched to " + userPreference.getStudent_Name(), Toast.LENGTH_LONG).show();
            });
        }
    }
}
