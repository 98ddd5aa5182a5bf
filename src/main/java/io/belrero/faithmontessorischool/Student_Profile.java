/*
 * Loads the current student's profile from the school API and shows it. Name, gender, birth date
 * and class are shown as text; interests and health needs can be edited. Edits go back in a PUT,
 * and a successful PUT is followed by a POST that asks for the ID card to be generated. The
 * student id, picture, name and card URLs live in UserPreference, which each step reads and
 * writes. Picking another student in the drawer rewrites those values and restarts the screen, so
 * the next load fetches that student. A new photo goes through a permission check, the image
 * cropper and compression, and is kept as Base64 in the preferences until the next update sends
 * it.
 */
package io.belrero.faithmontessorischool;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;
import com.squareup.picasso.Picasso;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import id.zelory.compressor.Compressor;

import io.belrero.faithmontessorischool.dialogues.Show_Me;
import io.belrero.faithmontessorischool.restapi.ParseController;
import io.belrero.faithmontessorischool.utils.SearchAll;
import io.belrero.faithmontessorischool.utils.Utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Student_Profile extends AppCompatActivity {
    private Toolbar toolbar;
    private ImageView idPic,qrPic;
    /**
     * arrayList gets one map per successful profile load; arrayStudents holds every listed student
     * except the current one, and a drawer row's tag is its index into this list.
     */
    private ArrayList<HashMap<String, String>> arrayList = new ArrayList<>(), arrayStudents = new ArrayList<>();
    private EditText healthNeedsdetails,sportsInt, musicInt, otherInt,otherInt2;
    private Spinner healthneed;
    /**
     * Request codes that takePic passes with the camera and gallery intents.
     */
    public static final int SELECT_CAMERA = 101;
    public static final int SELECT_GALLERY = 102;
    private UserPreference userPreference;
    private TextView dob,fname,mname,lname, gender,student,classroom;
    private LinearLayout linearPic,linDrawer,linFname, linMname, linLname, linGender, linDob, linClassroom;
    private Button update, close,changePic;
    private ImageView pic;
    /**
     * Shared with the click listeners created in takePic, which dismiss this dialog once an intent
     * is started.
     */
    private android.app.AlertDialog dialog;
    private android.app.AlertDialog.Builder alert;
    private DrawerLayout drawerLayout;
    private ArrayAdapter<String> mAdapter;
    private ListView mDrawerList;
    private ImageView drawerPic;
    private TextView studentNameDash;
    private ActionBarDrawerToggle mToggle;
    private NavigationView navigationView;
    /**
     * Passed on as the "type" extra when the screen restarts for another student.
     */
    private String mType = "";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_student__profile);
        toolbar = findViewById(R.id.studentPtofileAppBar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(getString(R.string.studentprofile));

        fname = findViewById(R.id.txtSpFname);
        mname = findViewById(R.id.txtSpMname);
        lname = findViewById(R.id.txtSpLname);
        gender = findViewById(R.id.txtSpGender);
        dob = findViewById(R.id.txtSpDob);
        classroom = findViewById(R.id.txtSpClass);
        musicInt = findViewById(R.id.edtSpMusicInt);
        sportsInt = findViewById(R.id.edtSportInt);
        otherInt = findViewById(R.id.edtSpOtherInt1);
        otherInt2 = findViewById(R.id.edtSpOtherInt2);
        healthneed = findViewById(R.id.spinSpHeatlthNeeds);
        healthNeedsdetails = findViewById(R.id.edtSpHealthDetails);
        update = findViewById(R.id.btnSpUpdate);
        close = findViewById(R.id.btnSpClose);
        changePic = findViewById(R.id.btnPpChangePic);
        pic = findViewById(R.id.imgPic);
        linFname = findViewById(R.id.linSpFname);
        linMname = findViewById(R.id.linSpMname);
        linLname = findViewById(R.id.linSpLname);
        linGender = findViewById(R.id.linSpGender);
        linDob = findViewById(R.id.linSpDob);
        linClassroom = findViewById(R.id.linSpClass);
        linearPic = findViewById(R.id.linPic);
        idPic = findViewById(R.id.imgId);
        qrPic = findViewById(R.id.imgQr);

        // Every later step reads the student id and picture from this object, so it must exist
        // before getButtons, getStudent and getDrawer run.
        userPreference = new UserPreference(Student_Profile.this);

        // getButtons runs before getStudent because it sets the spinner adapter, and the load
        // handler's setSelection needs that adapter.
        getButtons();
        getStudent();
        // Tapping the picture area is the way to change the photo here, since the change button is
        // hidden just below.
        linearPic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                firstCheck();
            }
        });
        changePic.setVisibility(View.GONE);

        getDrawer();
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    }

    private void getButtons() {
        View search = findViewById(R.id.dashBoardSearch);
        TextView title = findViewById(R.id.txtTitleText);
        title.setText(R.string.studentprofile);
        search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // linDob's parent must be a LinearLayout, or this cast throws when the search
                // button is tapped.
                SearchAll.searchButtons(Student_Profile.this, (LinearLayout) linDob.getParent());

            }
        });


        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Finishing after the start takes this screen off the back stack, so Back from the
                // performance page does not return here.
                Intent intent = new Intent(Student_Profile.this, Student_Performance_Page.class);
                startActivity(intent);
                finish();

            }
        });

        update.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendStudent();
            }
        });

        // The order of this list fixes the spinner positions that the health-needs switch in
        // getStudent selects: Physical 0, Mental 1, Visual 2, Hearing 3, Other 4.
        List<String> healthNeedsList = new ArrayList<>();
        healthNeedsList.add(0, getString(R.string.physical));
        healthNeedsList.add(1, getString(R.string.mental));
        healthNeedsList.add(2, getString(R.string.visual));
        healthNeedsList.add(3, getString(R.string.hearing));
        healthNeedsList.add(4, getString(R.string.other));


        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(this, R.layout.spinner_item, healthNeedsList);
        arrayAdapter.setDropDownViewResource(R.layout.drop_down_layout);
        healthneed.setAdapter(arrayAdapter);

    }

    private void getStudent() {

        HashMap<String, String> map = new HashMap<>();
        // The URL is built from the stored student id, so after a drawer switch this fetches the
        // newly chosen student.
        String myURL = "https://api.school.example/student/" + userPreference.getStudentId() + "/profile";
        map.put("url", myURL);
        // The map carries only "url" for a GET. The true flag and the loading text go to
        // ParseController with the listener that receives the result.
        new ParseController(Student_Profile.this, ParseController.HttpMethod.GET, map, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
            @Override
            public void onSuccess(String result) {

                try {
                    // getString throws if any of these keys is missing. The catch below then skips
                    // the whole fill, and the screen keeps its layout defaults.
                    JSONObject jsonObject = new JSONObject(result);
                    HashMap<String, String> student = new HashMap<>();
                    student.put("fname", jsonObject.getString("Frist_Name"));
                    student.put("mname", jsonObject.getString("Middle_Name"));
                    student.put("lname", jsonObject.getString("Last_Name"));
                    student.put("gender", jsonObject.getString("Gender"));
                    student.put("dob", jsonObject.getString("Date_Of_Birth"));
                    student.put("classname", jsonObject.getString("Classroom_Name"));
                    student.put("sportsInterest", jsonObject.getString("Sport_Interest"));
                    student.put("musicInterest", jsonObject.getString("Music_Interest"));
                    student.put("otherInterest", jsonObject.getString("Other_Interest_1"));
                    student.put("otherInterest2", jsonObject.getString("Other_Interest_2"));
                    student.put("healthneeds", jsonObject.getString("Health_Needs"));
                    student.put("healthneedsdetail", jsonObject.getString("Health_Needs_Detail"));
                    student.put("image", jsonObject.getString("Student_Image"));
                    student.put("student_Id", jsonObject.getString("School_Generated_Id"));
                    student.put("date_Admitted", jsonObject.getString("Admission_Date"));

                    // The QR and ID card URLs are derived from the student id, not read from the
                    // response. For example, an id of 42 stores ".../42.png" and
                    // ".../IDCARD_42.png".
                    userPreference.setSTUDENTQRCODE("https://files.school.example/" + userPreference.getStudentId() + ".png");
                    userPreference.setSTUDENTIDCARD("https://files.school.example/IDCARD_" + userPreference.getStudentId() + ".png");
                    // The raw health-needs value is stored in Var1 and read back below to choose
                    // the spinner position.
                    userPreference.setVar1(student.get("healthneeds"));

                    arrayList.add(student);

                    if (arrayList.size() > 0) {
                        fname.setText(student.get("fname"));
                        mname.setText(student.get("mname"));
                        lname.setText(student.get("lname"));
                        gender.setText(student.get("gender"));
                        String date_born = Utils.getCustomDayMonthYear(student.get("dob"));
                        dob.setText(date_born);
                        classroom.setText(student.get("classname"));
                        sportsInt.setText(student.get("sportsInterest"));
                        musicInt.setText(student.get("musicInterest"));
                        otherInt.setText(student.get("otherInterest"));
                        otherInt2.setText(student.get("otherInterest2"));
                        healthNeedsdetails.setText(student.get("healthneedsdetail"));

                        // The click handlers read the URL from preferences when tapped, not when
                        // set, so a URL stored later by generateCard is the one shown.
                        if (!userPreference.getSTUDENTIDCARD().isEmpty()) {
                            idPic.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Log.d("Student_Profile", userPreference.getSTUDENTIDCARD());
                                    Show_Me.idMedia(Student_Profile.this, linDob, userPreference.getSTUDENTIDCARD(), "ID CARD");
                                }
                            });
                        } else {
                            idPic.setVisibility(View.GONE);
                        }
                        if (!userPreference.getSTUDENTQRCODE().isEmpty()) {
                            qrPic.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    Show_Me.idMedia(Student_Profile.this, linDob, userPreference.getSTUDENTQRCODE(), "QR CODE");

                                }
                            });
                        } else {
                            qrPic.setVisibility(View.GONE);
                        }

                        String healthNeeds = userPreference.getVar1();

                        // Matching is on exact English strings. For example, "Visual" selects
                        // position 2, while a value matching no case leaves the spinner on its
                        // current selection.
                        switch (healthNeeds) {
                            case "Physical":
                                healthneed.setSelection(0);
                                break;
                            case "Mental":
                                healthneed.setSelection(1);
                                break;
                            case "Visual":
                                healthneed.setSelection(2);
                                break;
                            case "Hearing":
                                healthneed.setSelection(3);
                                break;
                            case "Other":
                                healthneed.setSelection(4);
                                break;

                        }

                        // For a JSON null, org.json's getString returns the text "null", so these
                        // checks undo the setText calls above. Identity rows are also hidden, but
                        // the editable interest fields are only cleared and stay visible.
                        if ((student.get("fname")).equals("null")) {
                            fname.setText("");
                            linFname.setVisibility(View.GONE);
                        }
                        if ((student.get("mname")).equals("null")) {
                            mname.setText("");
                            linMname.setVisibility(View.GONE);
                        }
                        if (student.get("lname").equals("null")) {
                            lname.setText("");
                            linLname.setVisibility(View.GONE);
                        }
                        if ((student.get("gender")).equals("null")) {
                            gender.setText("");
                            linGender.setVisibility(View.GONE);
                        }
                        if ((student.get("dob")).equals("null")) {
                            dob.setText("");
                            linDob.setVisibility(View.GONE);
                        }
                        if ((student.get("classname")).equals("null")) {
                            classroom.setText("");
                            linClassroom.setVisibility(View.GONE);
                        }
                        if ((student.get("sportsInterest")).equals("null")) {
                            sportsInt.setText("");

                        }
                        if ((student.get("musicInterest")).equals("null")) {
                            musicInt.setText("");

                        }
                        if ((student.get("otherInterest")).equals("null")) {
                            otherInt.setText("");

                        }
                        if ((student.get("otherInterest2")).equals("null")) {
                            otherInt2.setText("");

                        }

                        if ((student.get("healthneedsdetail")).equals("null")) {
                            healthNeedsdetails.setText("");

                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // A failed load leaves the fields as laid out, with no message.
            @Override
            public void onFailed(String result) {

            }
        });


    }

    private void sendStudent() {

        try {
            JSONObject jsonObject = new JSONObject();

            jsonObject.put("Sport_Interest", sportsInt.getText().toString());
            jsonObject.put("Music_Interest", musicInt.getText().toString());
            jsonObject.put("Other_Interest_1", otherInt.getText().toString());
            jsonObject.put("Other_Interest_2", otherInt2.getText().toString());
            // getSelectedItem returns the label from the adapter, so the displayed resource text
            // is sent, not a position index.
            jsonObject.put("Health_Needs", healthneed.getSelectedItem());

            // The picture is included only when one is stored: a Base64 string from a crop or from
            // the drawer switch. With none stored, Student_Image is left out of the body.
            if (!userPreference.getPicture().equals(""))
                jsonObject.put("Student_Image", userPreference.getPicture());

            jsonObject.put("Health_Needs_Detail", healthNeedsdetails.getText().toString());


            HashMap<String, String> map = new HashMap<>();
            // The same profile path as the GET, with image_required=1 added to the query; the JSON
            // body goes in "body".
            map.put("url", "https://api.school.example/student/" + userPreference.getStudentId() + "/profile?image_required=1");
            map.put("body", jsonObject.toString());

            new ParseController(Student_Profile.this, ParseController.HttpMethod.PUT, map, true, getString(R.string.updating_student), new ParseController.AsyncTaskCompleteListener() {
                @Override
                public void onSuccess(String result) {
                    Toast.makeText(Student_Profile.this, R.string.update_success, Toast.LENGTH_LONG).show();

                    // The card request is chained from success only, so a failed PUT never asks
                    // for a new ID card.
                    generateCard();
                }

                @Override
                public void onFailed(String result) {
                    Toast.makeText(Student_Profile.this, R.string.failed_update, Toast.LENGTH_SHORT).show();

                }

            });
        } catch (Exception e) {
            // Reached only if building the JSON throws; no request has been started at that point.
            Toast.makeText(Student_Profile.this, R.string.failed_update, Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }

    }

    /**
     * Asks the server to build an ID card for the current student, then makes sure both card URLs
     * are stored and their images shown.
     */
    private void generateCard() {

        try {


            JSONArray jsonArray = new JSONArray();
            jsonArray.put(userPreference.getStudentId());
            JSONObject jsonObject = new JSONObject();
            // The body wraps the single id in an array, for example {"Student_Identifier":[42]}.
            jsonObject.put("Student_Identifier", jsonArray);

            HashMap<String, String> map = new HashMap<>();
            map.put("url", "https://api.school.example/id_card");
            map.put("body", jsonObject.toString());

            new ParseController(Student_Profile.this, ParseController.HttpMethod.POST, map, true, getString(R.string.updating_student), new ParseController.AsyncTaskCompleteListener() {
                @Override
                public void onSuccess(String result) {
                    Toast.makeText(Student_Profile.this, R.string.update_success, Toast.LENGTH_LONG).show();
                    // URLs are filled in only when empty, so ones already set by the profile load
                    // are kept and the images become visible again if a load had hidden them.
                    if (userPreference.getSTUDENTQRCODE().isEmpty()) {
                        userPreference.setSTUDENTQRCODE("https://files.school.example/" + userPreference.getStudentId() + ".png");
                        qrPic.setVisibility(View.VISIBLE);
                    }
                    if (userPreference.getSTUDENTIDCARD().isEmpty()) {
                        userPreference.setSTUDENTIDCARD("https://files.school.example/IDCARD_" + userPreference.getStudentId() + ".png");
                        idPic.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void onFailed(String result) {
                    Toast.makeText(Student_Profile.this, R.string.failed_update, Toast.LENGTH_SHORT).show();

                }

            });
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Binds the drawer views, shows the stored picture and name, links the toggle to the toolbar,
     * then fills the list of other students.
     */
    private void getDrawer() {

        drawerPic = findViewById(R.id.imgDashMain);
        studentNameDash = findViewById(R.id.txtDashName);
        linDrawer = findViewById(R.id.linDrawerStudents);
        navigationView = findViewById(R.id.startNavigate);
        drawerLayout = findViewById(R.id.drawLay);

        // Set the picture
        Bitmap bitmap = Constant.decodeBase64(userPreference.getPicture());
        if (bitmap != null) {
            drawerPic.setImageBitmap(bitmap);
            pic.setImageBitmap(bitmap);
        }
        // Set name
        studentNameDash.setText(userPreference.getStudent_Name());

        // Set drawer
        mToggle = new ActionBarDrawerToggle(Student_Profile.this, drawerLayout, toolbar, R.string.open, R.string.Close);
        drawerLayout.addDrawerListener(mToggle);
        // syncState makes the toolbar icon match the drawer's current open or closed state.
        mToggle.syncState();
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        new ActionBarDrawerToggle(Student_Profile.this, drawerLayout, toolbar, R.string.open, R.string.Close);
        getStudents();
    }

    /**
     * Reads the student list JSON kept in preferences and keeps every entry whose
     * Student_Identifier differs from the current id.
     */
    private void getStudents() {

        try {
            // An empty or unparsable list string sends control to the catch, and the drawer list
            // stays empty.
            JSONArray jsonArray = new JSONArray(userPreference.getSTUDENT_LIST());

            if (jsonArray.length() > 0) {
                // Populate the students list
                for (int i = 0; i < jsonArray.length(); i++) {

                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    HashMap<String, String> hashMap = new HashMap<>();
                    hashMap.put("fname", jsonObject.getString("Frist_Name"));
                    hashMap.put("lname", jsonObject.getString("Last_Name"));
                    hashMap.put("gender", jsonObject.getString("Gender"));
                    hashMap.put("student_id", jsonObject.getString("Student_Identifier"));
                    hashMap.put("image", jsonObject.getString("Student_Image"));
                    hashMap.put("schoolName", jsonObject.getString("School_Name"));
                    hashMap.put("schoolGenerateId", jsonObject.getString("School_Generated_Id"));
                    hashMap.put("School_Id", jsonObject.getString("School_Identifier"));
                    hashMap.put("classId", jsonObject.getString("Classroom_Identifier"));
                    // Classroom_Name is read with optString, so a missing key gives an empty
                    // string. Each other key uses getString, which throws when the key is missing.
                    hashMap.put("classname", jsonObject.optString("Classroom_Name"));
                    // The ids are compared as text. For example, a stored id of 42 drops the entry
                    // whose Student_Identifier is "42".
                    if (!hashMap.get("student_id").equals((String.valueOf(userPreference.getStudentId()))))
                        arrayStudents.add(hashMap);

                }
            }

            // If an entry throws partway through, the catch skips setData, so students already
            // collected are not shown either.
            if (arrayStudents.size() > 0)
                setData();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Inflates one drawer row per student in arrayStudents and adds it to linDrawer, each row
     * wired to switch the session to that student.
     */
    private void setData() {
        LayoutInflater layoutInflater = LayoutInflater.from(Student_Profile.this);
        for (int i = 0; i < arrayStudents.size(); i++) {
            final View view = layoutInflater.inflate(R.layout.layout_dash_drawer_list, linDrawer, false);
            // The tag records the row's index, so the click handler can find its map after the
            // loop variable is gone.
            view.setTag(i);

            TextView studentName = view.findViewById(R.id.txtStudentName);
            TextView schoolName = view.findViewById(R.id.txtSchoolName);
            TextView studentClass = view.findViewById(R.id.txtStudentClassName);
            ImageView studentImage = view.findViewById(R.id.imgDashImage);


            HashMap<String, String> current_student = arrayStudents.get(i);
            // Set name
            studentName.setText(current_student.get("fname") + " " + current_student.get("lname"));
            // Set School
            schoolName.setText(current_student.get("schoolName"));
            // Set Classroom
            studentClass.setText(current_student.get("classname"));

            //  Set the picture
            Bitmap bitmap = Constant.decodeBase64(current_student.get("image"));
            // When the image string does not decode, the row keeps the layout's default picture.
            if (bitmap != null) {
                studentImage.setImageBitmap(bitmap);
            }
            linDrawer.addView(view);

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = (int) view.getTag();
                    HashMap<String, String> current_student = arrayStudents.get(position);
                    // parseInt throws on a null or non-numeric id. Because that happens before any
                    // preference is written, the switch is then abandoned.
                    int schoolIdentifier, studentID, classID;
                    try {
                        schoolIdentifier = Integer.parseInt(current_student.get("School_Id"));
                        studentID = Integer.parseInt(current_student.get("student_id"));
                        classID = Integer.parseInt(current_student.get("classId"));
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                        return;
                    }
                    String studentName = current_student.get("fname") + " " + current_student.get("lname");
                    String classroomName = current_student.get("classname");
                    String schoolName = current_student.get("schoolName");
                    // All of the chosen student's ids, name, school and picture overwrite the
                    // session in preferences before the restart, so the new instance loads that
                    // student.
                    userPreference.setSchoolId(schoolIdentifier);
                    userPreference.setStudentId(studentID);
                    userPreference.setClassroomId(classID);
                    userPreference.setStudent_Name(studentName);
                    userPreference.setSchoolName(schoolName);
                    userPreference.setPicture(current_student.get("image"));
                    userPreference.setSchoolName(schoolName);
                    userPreference.setStudentId(studentID);

                    // Starting a fresh instance and finishing this one reruns onCreate with the
                    // new preferences rather than refreshing views in place.
                    Intent intent = new Intent(Student_Profile.this, Student_Profile.class);
                    intent.putExtra("type",mType);
                    startActivity(intent);
                    finish();

                    // The toast reads the name just written to preferences, so it names the newly
                    // chosen student.
                    Toast.makeText(Student_Profile.this, "You have switched to " + userPreference.getStudent_Name(), Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    /**
     * Shows a dialog offering camera or gallery and starts the chosen intent from the given
     * activity with SELECT_CAMERA or SELECT_GALLERY as the request code.
     */
    public void takePic(final Activity activity, LinearLayout linearLayout) {

        alert = new android.app.AlertDialog.Builder(this);
        dialog = alert.create();
        View view = LayoutInflater.from(activity).inflate(R.layout.picture_layout, linearLayout, false);

        ImageView imageView = view.findViewById(R.id.testPicture);

        // Replaces the screen's shared preference object with one built from the given activity,
        // and later reads here go through it.
        userPreference = new UserPreference(activity);

        LinearLayout linCamera = view.findViewById(R.id.layCamera);
        LinearLayout linGallery = view.findViewById(R.id.layGallery);

        linCamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // The capture intent carries no output location, so this request code marks the
                // result.
                activity.startActivityForResult(Intent.createChooser(takePictureIntent, "Select Picture"), SELECT_CAMERA);
                dialog.dismiss();
            }
        });

        linGallery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setType("image/*");
                intent.setAction(Intent.ACTION_GET_CONTENT);
                activity.startActivityForResult(Intent.createChooser(intent, "Select Picture"), SELECT_GALLERY);
                dialog.dismiss();
            }
        });


        // The view goes on the dialog, not the builder, because the dialog was created before the
        // view existed.
        dialog.setView(view);
        dialog.show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Only the cropper's request code is handled here; every other code goes straight to the
        // superclass call.
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            CropImage.ActivityResult result = CropImage.getActivityResult(data);
            if (resultCode == RESULT_OK) {
                Uri resultUri = result.getUri();

                try {
                    // Picasso shows the cropped file at once. Failures are only logged, and the
                    // bitmap is still encoded and stored below.
                    Picasso.with(Student_Profile.this).load(resultUri).fit().into(pic);

                } catch (Exception e) {
                    e.printStackTrace();
                }

                // The cropper returns a file URI, so its path is read as a local file for the
                // compressor.
                File compressedImageFile = new File(resultUri.getPath());
                Bitmap bitmap;
                try {
                    bitmap = new Compressor(Student_Profile.this).compressToBitmap(compressedImageFile);
                } catch (java.io.IOException e) {
                    e.printStackTrace();
                    // On failure the method returns before the superclass call below and leaves
                    // the stored picture unchanged.
                    return;
                }

                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // Quality 100 keeps the compressed bitmap's detail. The JPEG bytes are then Base64
                // encoded with DEFAULT flags, which add line breaks.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                byte[] imageBytes = baos.toByteArray();

                String encodedImage = Base64.encodeToString(imageBytes, Base64.DEFAULT);
                // The image is only stored here; it reaches the server when the next update sends
                // it as Student_Image.
                userPreference.setPicture(encodedImage);


            }

        }
        super.onActivityResult(requestCode, resultCode, data);


    }

    /**
     * Opens the cropper only when storage read permission is already granted; otherwise it
     * requests it with code 9, and onRequestPermissionsResult continues from there.
     */
    private void firstCheck() {
        if (ContextCompat.checkSelfPermission(Student_Profile.this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            Log.d("Permission Granted", "No");
            ActivityCompat.requestPermissions(Student_Profile.this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 9);

        } else {
            CropImage.activity().setGuidelines(CropImageView.Guidelines.ON).start(Student_Profile.this);

            Log.d("Permission Granted", "Yes");


        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // An interrupted permission request delivers empty results
        if (requestCode == 9 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // Code 9 matches the request in firstCheck, so a grant goes on to the same cropper
            // start as the granted branch there.
            CropImage.activity().setGuidelines(CropImageView.Guidelines.ON).start(Student_Profile.this);
        } else {
            // Any other request code, a denial or empty results all show this message.
            Toast.makeText(Student_Profile.this, "Please allow permissions to access this", Toast.LENGTH_SHORT).show();

        }

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
