/*
 * Home screen shown after login that lists the students linked to the account, one card per
 * student, with each card leading to that student's screens. When the network is up, onCreate
 * clears the cached Student rows for the account and calls getStudent. Its callback parses the
 * JSON reply, saves each new student to the local Student table, appends it to arrayList and then
 * calls setData to build the cards. When offline, goOffLine fills the same arrayList from the
 * cached rows instead. Each card's click handlers find their student by list index and copy its
 * fields into both preference stores before starting the next screen.
 */
package io.belrero.faithmontessorischool;

import android.animation.ObjectAnimator;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import io.belrero.faithmontessorischool.choice.User_Preference;
import io.belrero.faithmontessorischool.dialogues.Show_Me;
import io.belrero.faithmontessorischool.restapi.ParseController;
import io.belrero.faithmontessorischool.utils.MyDb;
import io.belrero.faithmontessorischool.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class StartPage extends AppCompatActivity {

    private UserPreference usePref;
    private TextView welcome;
    private Button parentProfile;
    private Button userFeedback;
    private ObjectAnimator textColorAnim;
    private Button logOut;
    private Toolbar toolbar;
    private LinearLayout linear;
    private ImageView studImage;
    private Button notification;
    /**
     * One map per student, in the order received. The index of each map is also its card's view
     * tag and the num passed to navToPage, so clicks resolve their student through this list.
     */
    private ArrayList<HashMap<String, String>> arrayList = new ArrayList<HashMap<String, String>>();
    /**
     * Stays "" when the "back" extra is absent, and becomes "No" when reading the extras throws.
     */
    private String mBack = "";
    /**
     * A second preference store next to usePref. Student clicks write the picture, school name and
     * student id here as well.
     */
    private User_Preference userPreference;
    private MyDb myDb = new MyDb(this, "gmsis", null, 1);


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start_page);

        Bundle extras = getIntent().getExtras();
        try {
            // getExtras() gives null when the intent has no extras. The call on it then throws a
            // NullPointerException, which the catch turns into mBack = "No".
            if (extras.getString("back") != null) {
                mBack = extras.getString("back");
            }
        } catch (Exception e) {
            mBack = "No";
            e.printStackTrace();
        }
        welcome = findViewById(R.id.txtWelcome);
        parentProfile = findViewById(R.id.btnParentProfile);
        userFeedback = findViewById(R.id.btnMainUserFeedback);
        logOut = findViewById(R.id.btnMainLogOut);
        linear = findViewById(R.id.mainPageLinearLayout);
        notification = findViewById(R.id.btnParentNotification);
        usePref = new UserPreference(this);
        userPreference = new User_Preference(this);

        // Cleared here before the cards exist. setData writes each card's student id in turn, so
        // once it has run this holds the last listed student's id.
        usePref.setTEMP_STUDENTID("");
        welcome.setText(getString(R.string.welcome) + usePref.getUserName());
        welcome.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        getButtons();

        // The network check picks the path: fetch fresh data from the server, or show only what
        // was cached on an earlier online visit.
        if (Utils.isNetworkAvailable(this)) {
            Bundle userExtras = getIntent().getExtras();
            // Stays "0" when the intent has no extras or no "userId" entry, because the catch
            // below leaves the default in place.
            String userId = "0";
            try {
                if (userExtras.getString("userId") != null) {
                    userId = userExtras.getString("userId");
                }
            } catch (Exception e) {

                e.printStackTrace();
            }

            // sqlEscapeString wraps the value in single quotes, so an id of 42 becomes User_Id =
            // '42'. Deleting first stops students who are no longer linked from staying in the
            // cache after this refresh.
            myDb.deleteData("Student", "User_Id = " + DatabaseUtils.sqlEscapeString(userId));

            myDb.getData("select * from Student where User_Id = " + DatabaseUtils.sqlEscapeString(userId) + ";").close();

            try {
                // The reply is handled later in the callback, which catches its own errors. This
                // catch only covers exceptions thrown while the request is being set up.
                getStudent();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            goOffLine();
        }
    }

    /**
     * Offline path. It rebuilds arrayList from the Student rows cached for the user id in the
     * intent, then shows either the cards or the no-student state.
     */
    private void goOffLine() {
        Bundle extras = getIntent().getExtras();
        String userId = "0";
        try {
            if (extras.getString("userId") != null) {
                userId = extras.getString("userId");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The intent's user id is stored under NUser_Id, so the offline session keeps track of
        // which account's cache it is showing.
        usePref.setNUser_Id(userId);

        HashMap<String, String> hashMap;
        Cursor c = myDb.getData("select * from Student where User_Id = " + DatabaseUtils.sqlEscapeString(userId) + ";");

        try {
            int cNum = c.getCount();
            // Rows are read by position. getColumnIndex returns -1 for a missing column, and
            // getString then throws, which ends up in the noOfflineAc toast below.
            for (int i = 0; i < cNum; i++) {
                c.moveToPosition(i);
                hashMap = new HashMap<String, String>();
                hashMap.put("fname", c.getString(c.getColumnIndex(("First_Name"))));
                hashMap.put("lname", c.getString(c.getColumnIndex(("Last_Name"))));
                hashMap.put("mname", c.getString(c.getColumnIndex(("Middle_Name"))));
                hashMap.put("gender", c.getString(c.getColumnIndex(("Gender"))));
                hashMap.put("student_id", c.getString(c.getColumnIndex(("Student_ID"))));
                hashMap.put("image", c.getString(c.getColumnIndex(("Image"))));
                hashMap.put("schoolName", c.getString(c.getColumnIndex(("School_NAME"))));
                hashMap.put("schoolGenerateId", c.getString(c.getColumnIndex(("Sch_Gen_ID"))));
                hashMap.put("School_Id", c.getString(c.getColumnIndex(("School_ID"))));
                hashMap.put("classId", c.getString(c.getColumnIndex(("Class_ID"))));
                hashMap.put("classname", c.getString(c.getColumnIndex(("Class_Name"))));
                arrayList.add(hashMap);
            }
            // With no cached students, the screen shows a message and keeps only logout visible.
            // The temporary student id and stored student list are cleared so later screens find
            // no stale selection.
            if (arrayList.size() > 0) {
                setData();
            } else {

                Toast.makeText(this, R.string.no_students_found, Toast.LENGTH_LONG).show();
                usePref.setTEMP_STUDENTID("");
                usePref.setSTUDENT_LIST("");
                parentProfile.setVisibility(View.GONE);
                userFeedback.setVisibility(View.GONE);
                logOut.setVisibility(View.VISIBLE);

                welcome.setText("Sorry, no student associated \nwith this account");
            }

        } catch (Exception e) {

            Toast.makeText(this, getString(R.string.noOfflineAc), Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        } finally {
            // The finally block closes the cursor whether the loop finished or threw.
            c.close();
        }
    }

    /**
     * Wires the four fixed buttons. The profile button is hidden when the stored my-profile
     * permission is false, but its listener is set either way.
     */
    private void getButtons() {

        if (!usePref.getPERMISSION_MYPROFILE()) {
            parentProfile.setVisibility(View.GONE);
        }
        parentProfile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The stored picture is cleared before the dashboard opens.
                userPreference.setPicture("");
                Intent intent = new Intent(StartPage.this, MyDashBoard.class);
                startActivity(intent);
            }
        });
        notification.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(StartPage.this,MyNotifications.class);
                startActivity(intent);
            }
        });

        logOut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(StartPage.this, MainActivity.class);
                startActivity(intent);
                // Saved email and password are wiped only when keep-logged-in is off. The login
                // state becomes "Logged out" either way, and finish() removes this screen so back
                // does not return to it.
                if (usePref.getKEEP_LOGGED_IN() == false) {
                    usePref.setParentEmail("");
                    usePref.setUserPassword("");
                }
                usePref.setLoginState("Logged out");
                finish();
            }
        });

        userFeedback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(StartPage.this, User_FeedBack.class);
                startActivity(intent);

            }
        });
    }

    /**
     * Builds the request URL from the stored role. A "Parent" gets every student for the user id.
     * Any other role gets the one stored student of the stored school, and a stored student id of
     * 0 shows the no-student message. For non-parent roles the profile button is hidden.
     */
    public void getStudent() {
        HashMap<String, String> params = new HashMap<>();
        if (usePref.getMyRole().equals("Parent")) {
            params.put("url", "https://prod.school-records.example/student?user_id=" + usePref.getUserId()
                    + "&image_required=1&detail=1");
        } else {
            if (usePref.getStudentId() == 0) {
                welcome.setText("Sorry, no student associated \nwith this account");
                Toast.makeText(this, R.string.no_students_found, Toast.LENGTH_LONG).show();
                parentProfile.setVisibility(View.GONE);
            } else {
                params.put("url", "https://prod.school-records.example/student?school_id=" + usePref.getSchoolId()
                        + "&image_required=1&detail=1&student_id=" + usePref.getStudentId());
                parentProfile.setVisibility(View.GONE);
            }
        }
        // Student ids already handled in this reply. Checking against this list drops repeated
        // entries for the same student.
        final List lisStud = new ArrayList<String>();

        ParseController controller;
        controller = new ParseController(StartPage.this, ParseController.HttpMethod.GET, params, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {

            @Override
            public void onSuccess(String result) {
                try {
                    // The raw reply is saved before parsing. If parsing fails, the catch below
                    // resets it to "".
                    usePref.setSTUDENT_LIST(result);
                    JSONArray student = new JSONArray(result);
                    if (student.length() > 0) {
                        StringBuilder studentIds = new StringBuilder();
                        for (int i = 0; i < student.length(); i++) {
                            JSONObject studentObj = student.getJSONObject(i);
                            HashMap<String, String> map = new HashMap<String, String>();
                            // Each student's fields are read into a map with the same keys the
                            // offline path uses. "Frist_Name" is the key the reply carries.
                            // getString throws when a key is absent, which aborts the whole loop
                            // into the catch below. Rows inserted and entries added before the
                            // throw remain, but no cards are drawn.
                            map.put("fname", studentObj.getString("Frist_Name"));
                            map.put("lname", studentObj.getString("Last_Name"));
                            // optString with a default covers absent keys. A JSON null comes back
                            // as the text "null", which setData checks for.
                            map.put("mname", studentObj.optString("Middle_Name", ""));
                            map.put("gender", studentObj.getString("Gender"));
                            map.put("student_id", studentObj.getString("Student_Identifier"));
                            map.put("image", studentObj.getString("Student_Image"));
                            map.put("schoolName", studentObj.optString("School_Name", usePref.getSchoolName()));
                            map.put("schoolGenerateId", studentObj.getString("School_Generated_Id"));
                            map.put("School_Id", studentObj.optString("School_Identifier", String.valueOf(usePref.getSchoolId())));
                            map.put("classId", studentObj.getString("Classroom_Identifier"));
                            map.put("idUrl", studentObj.optString("Identification_Card_Image_S3_URL"));
                            map.put("qrUrl", studentObj.optString("QR_Code_Image_S3_URL"));
                            map.put("classname", studentObj.optString("Classroom_Name"));
                            // Within one response, only the first entry for a given student id is
                            // saved in the id list, cached and shown.
                            if (!lisStud.contains(map.get("student_id"))) {
                                lisStud.add(map.get("student_id"));
                                // Builds a comma-separated id list such as "12,15,".
                                studentIds.append(studentObj.getString("Student_Identifier")).append(",");
                                String tableName = "Student";
                                List<String> columnNames = new ArrayList<String>();
                                List<String> values = new ArrayList<String>();

                                // The column list and the value list are paired by position, 13
                                // entries each. Any addition or reordering must be made in both
                                // lists the same way.
                                columnNames.add("User_Id");
                                columnNames.add("First_Name");
                                columnNames.add("Middle_Name");
                                columnNames.add("Last_Name");
                                columnNames.add("Gender");
                                columnNames.add("Student_ID");
                                columnNames.add("Image");

                                columnNames.add("School_NAME");
                                columnNames.add("School_ID");
                                columnNames.add("Sch_Gen_ID");
                                columnNames.add("Class_Name");
                                columnNames.add("Class_ID");
                                columnNames.add("Created_Date");

                                // Rows are stored under usePref.getUserId(), which is what the
                                // count query below filters on.
                                values.add(String.valueOf(usePref.getUserId()));
                                values.add(studentObj.getString("Frist_Name"));
                                values.add(studentObj.optString("Middle_Name", ""));
                                values.add(studentObj.getString("Last_Name"));
                                values.add(studentObj.getString("Gender"));
                                values.add(studentObj.getString("Student_Identifier"));
                                values.add(studentObj.getString("Student_Image"));

                                values.add(studentObj.optString("School_Name", usePref.getSchoolName()));
                                values.add(studentObj.optString("School_Identifier", String.valueOf(usePref.getSchoolId())));
                                values.add(studentObj.getString("School_Generated_Id"));
                                values.add(studentObj.optString("Classroom_Name"));
                                values.add(studentObj.getString("Classroom_Identifier"));
                                values.add(Utils.getCurrentDateApp());


                                myDb.insertData(StartPage.this, tableName, columnNames, values);
                                arrayList.add(map);
                            }
                        }
                        if (studentIds.length() > 0) {
                            // The trailing comma is dropped, so "12,15," becomes "12,15". The
                            // length check above keeps lastIndexOf from returning -1 on an empty
                            // builder.
                            String studentString = studentIds.substring(0, studentIds.lastIndexOf(","));
                            usePref.setPREF_ALL_STUDENT_IDS(studentString);
                        }
                    }
                    // arrayList starts empty on the online path, so a reply with no usable
                    // students leads to the same no-student state as goOffLine.
                    if (arrayList.size() > 0) {
                        // This query only logs how many rows are cached for the user. Its cursor
                        // is closed right away.
                        Cursor cursor = myDb.getData("select * from Student where User_Id = " + usePref.getUserId() + ";");
                        Log.d("StartPage", "cached students: " + cursor.getCount());
                        cursor.close();
                        setData();
                    } else {

                        Toast.makeText(StartPage.this, R.string.no_students_found, Toast.LENGTH_LONG).show();
                        usePref.setTEMP_STUDENTID("");
                        usePref.setSTUDENT_LIST("");
                        parentProfile.setVisibility(View.GONE);
                        userFeedback.setVisibility(View.GONE);
                        logOut.setVisibility(View.VISIBLE);

                        welcome.setText("Sorry, no student associated \nwith this account");
                    }

                } catch (Exception e) {

                    e.printStackTrace();
                    usePref.setTEMP_STUDENTID("");
                    usePref.setSTUDENT_LIST("");

                    Toast.makeText(StartPage.this, R.string.no_students_found, Toast.LENGTH_LONG).show();

                }
            }

            @Override
            public void onFailed(String result) {

                usePref.setTEMP_STUDENTID("");
                usePref.setSTUDENT_LIST("");
                Toast.makeText(StartPage.this, R.string.no_students_found, Toast.LENGTH_LONG).show();
            }
        });
    }


    /**
     * Appends one inflated card per arrayList entry to linear without clearing it first, so each
     * call adds a full set. The card's tag and the navToPage index are both i, which ties every
     * click back to its list entry.
     */
    public void setData() {

        LayoutInflater inflater = LayoutInflater.from(this);
        for (int i = 0; i < arrayList.size(); i++) {

            final View view = inflater.inflate(R.layout.user_details_layout, linear, false);

            view.setTag(i);
            TextView studentName = view.findViewById(R.id.txtStudentName);
            TextView schoolName = view.findViewById(R.id.txtSchoolName);
            TextView schoolId = view.findViewById(R.id.txtStudentId);
            TextView className = view.findViewById(R.id.txtStudentClassName);
            // This field is reassigned for each card, so after the loop it refers to the last
            // card's image view.
            studImage = view.findViewById(R.id.imgStudent);
            TextView textView11 = view.findViewById(R.id.textView11);


            LinearLayout linStartBalance = view.findViewById(R.id.linStartBalance);
            LinearLayout linStartReport = view.findViewById(R.id.linStartReport);
            LinearLayout linStartMesssages = view.findViewById(R.id.linStartMesssages);
            LinearLayout linStartAttendance = view.findViewById(R.id.linStartAttendance);
            LinearLayout linStartPayBill = view.findViewById(R.id.linStartPayBill);

            ImageView imgId = view.findViewById(R.id.imgId);
            ImageView imgQr = view.findViewById(R.id.imgQr);

            final HashMap<String, String> lhash = arrayList.get(i);
            // offline entries carry no ID card or QR code URLs
            if (lhash.get("idUrl") != null && !lhash.get("idUrl").equals("null")) {
                imgId.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Show_Me.idMedia(StartPage.this,linear,lhash.get("idUrl"),"ID CARD");
                    }
                });
            }else{
                imgId.setVisibility(View.GONE);
            }

            if (lhash.get("qrUrl") != null && !lhash.get("qrUrl").equals("null")) {
                imgQr.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Show_Me.idMedia(StartPage.this,linear,lhash.get("qrUrl"),"QR CODE");
                    }
                });
            }else{
                imgQr.setVisibility(View.GONE);
            }

            // The middle name is included only when it is neither the text "null" nor empty. For
            // example, "Ann", "Lee", "Roy" gives "Ann Lee Roy", and an empty middle name gives
            // "Ann Roy".
            if (!lhash.get("mname").equals("null") && !lhash.get("mname").equals("") && !lhash.get("mname").equals(null)) {
                studentName.setText(lhash.get("fname") + " " + lhash.get("mname") + " " + lhash.get("lname"));
            } else {
                studentName.setText(lhash.get("fname") + " " + lhash.get("lname"));
            }

            schoolName.setText(lhash.get("schoolName"));
            // The school-generated id is shown unless it is the text "null". In that case the
            // student id from the records is shown instead.
            if (lhash.get("schoolGenerateId").equals("null")) {
                schoolId.setText("Student ID : " + lhash.get("student_id"));
            } else {
                schoolId.setText("Student ID : " + lhash.get("schoolGenerateId"));
            }

            className.setText(lhash.get("classname"));
            // These are written on every pass, so after the loop they hold the last card's student
            // id and QR URL. With a single student, that student is effectively preselected.
            usePref.setTEMP_STUDENTID(lhash.get("student_id"));
            usePref.setSTUDENTQRCODE(lhash.get("qrUrl"));

            // The image string is decoded with Constant.decodeBase64. When that yields null,
            // female students get the female drawable and others keep the layout's default image.
            Bitmap bit = Constant.decodeBase64(lhash.get("image"));
            if (bit != null) {
                studImage.setImageBitmap(bit);
            } else {

                if (lhash.get("gender").toLowerCase().equals("female")) {
                    studImage.setImageResource(R.drawable.female_s);
                }
            }
            // textView11 is animated with Utils.blinkTextView, passing 1000 and a light blue
            // colour of RGB 111, 166, 230.
            Utils.blinkTextView(textView11, textColorAnim, 1000,
                    Color.rgb(111, 166, 230));

            linear.addView(view);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The tag was set to the loop index, so this finds the same entry as lhash.
                    // School_Id, student_id and classId must be integer strings, or parseInt
                    // throws a NumberFormatException.
                    int position = (Integer) view.getTag();
                    HashMap<String, String> map = arrayList.get(position);
                    int schoolId = Integer.parseInt(map.get("School_Id"));
                    int studentId = Integer.parseInt(map.get("student_id"));
                    int classId = Integer.parseInt(map.get("classId"));
                    String studentName = map.get("fname") + " " + map.get("lname");
                    String className = map.get("classname");
                    String schoolName = map.get("schoolName");
                    // Only the card click stores the ID-card URL. The shortcut handlers in
                    // navToPage do not.
                    usePref.setSTUDENTIDCARD(lhash.get("idUrl"));
                    usePref.setSchoolId(schoolId);
                    usePref.setStudentId(studentId);
                    usePref.setClassroomId(classId);
                    usePref.setStudent_Name(studentName);
                    usePref.setSchoolName(schoolName);

                    userPreference.setPicture(map.get("image"));
                    userPreference.setSchoolName(schoolName);
                    userPreference.setStudentId(studentId);

                    Intent intent = new Intent(StartPage.this, Student_Performance_Page.class);
                    startActivity(intent);
                }
            });

            // Five shortcuts per card. Only the assessment screen gets a non-empty "type" extra.
            navToPage(linStartBalance, Student_Bill_History.class,"",i);
            navToPage(linStartReport, Final_Report.class,"",i);
            navToPage(linStartMesssages, Chat.class, "",i);
            navToPage(linStartAttendance, Child_Assessment.class, "Child Assessment Review",i);
            navToPage(linStartPayBill, Digital_Payment.class, "",i);
        }
    }

    /**
     * Sets a click handler that stores the chosen student's school, student, class, name and
     * picture, then opens cls with "type" and "noTerm" = "Yes". Afterwards it hides the shortcut
     * when the matching stored permission is false. Checks exist for bill history, assessment,
     * chat and final report, so the pay-bill shortcut stays visible.
     */
    private void navToPage(LinearLayout linearLayout, Class cls, final String type,final int num) {
        linearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // num is the card's loop index, captured when the handler is set, so it always
                // reads that card's entry.
                HashMap<String, String> map = arrayList.get(num);
               int  schoolId = Integer.parseInt(map.get("School_Id"));
               int studentId = Integer.parseInt(map.get("student_id"));
               int classId = Integer.parseInt(map.get("classId"));
               String studentName = map.get("fname") + " " + map.get("lname");
               String className = map.get("classname");
               String schoolName = map.get("schoolName");

                usePref.setSchoolId(schoolId);
                usePref.setStudentId(studentId);
                usePref.setClassroomId(classId);
                usePref.setStudent_Name(studentName);
                usePref.setSchoolName(schoolName);

                userPreference.setPicture(map.get("image"));
                userPreference.setSchoolName(schoolName);
                userPreference.setStudentId(studentId);

                Intent intent = new Intent(StartPage.this, cls);
                intent.putExtra("type", type);
                intent.putExtra("noTerm", "Yes");
                startActivity(intent);

            }
        });
        // The checks compare cls by identity against each target screen's class. Each check can
        // only hide a shortcut, never show one.
        if (!usePref.getPERMISSION_BILLPAYMENTHISTORY() && cls == Student_Bill_History.class) {
            linearLayout.setVisibility(View.GONE);
        }
        if (!usePref.getPERMISSION_CHILD_ASSESS_REVIEW() && cls == Child_Assessment.class) {
            linearLayout.setVisibility(View.GONE);
        }
        if (!usePref.getPERMISSION_MESSAGES() && cls == Chat.class) {
            linearLayout.setVisibility(View.GONE);
        }
        if (!usePref.getPERMISSION_FINALREPORT() && cls == Final_Report.class) {
            linearLayout.setVisibility(View.GONE);
        }

    }

    @Override
    public void onBackPressed() {
        Intent i = new Intent(StartPage.this, MainActivity.class);
        startActivity(i);
        usePref.setLoginState("Logged out");
        finish();

    }

    /**
     * Stores the student at the given arrayList position in both preference stores, then opens the
     * performance page. It does the same as a card click, except that it does not store the
     * ID-card URL.
     */
    private void setNavigation(int position) {
        HashMap<String, String> map = arrayList.get(position);
        int schoolId = Integer.parseInt(map.get("School_Id"));
        int studentId = Integer.parseInt(map.get("student_id"));
        int classId = Integer.parseInt(map.get("classId"));
        String studentName = map.get("fname") + " " + map.get("lname");
        String className = map.get("classname");
        String schoolName = map.get("schoolName");

        usePref.setSchoolId(schoolId);
        usePref.setStudentId(studentId);
        usePref.setClassroomId(classId);
        usePref.setStudent_Name(studentName);
        usePref.setSchoolName(schoolName);

        userPreference.setPicture(map.get("image"));
        userPreference.setSchoolName(schoolName);
        userPreference.setStudentId(studentId);

        Intent intent = new Intent(StartPage.this, Student_Performance_Page.class);
        startActivity(intent);
    }
}
