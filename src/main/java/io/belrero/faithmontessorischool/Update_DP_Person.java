/*
 * Lets a guardian edit or deactivate one pick-up/drop-off person record. onCreate builds the form,
 * getButtons wires the listeners, getStudents loads the guardian's children from UserPreference,
 * and getResPerson then fills the form from the launching Intent's string extras. The listeners
 * keep idType, pickDropStatus, dateStatus and studentId in step with the widgets, and sendData
 * reads those fields plus the text boxes to build a JSON body sent by PUT. An exact success
 * message triggers a follow-up POST with the person's identifier, and only that second success
 * closes the screen. A chosen photo is cropped, compressed, Base64-encoded and kept in
 * UserPreference; onResume shows it from there and sendData attaches it.
 */
package io.belrero.faithmontessorischool;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import id.zelory.compressor.Compressor;

import io.belrero.faithmontessorischool.restapi.ParseController;
import io.belrero.faithmontessorischool.utils.Utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Widgets plus the plain fields the spinner and radio listeners write, so sendData can read
 * choices made earlier through those controls from fields instead of re-deriving them.
 */
public class Update_DP_Person extends AppCompatActivity {

    private Toolbar toolbar;
    private UserPreference userPreference;

    private EditText fname,mname,lname,email,phone,passcode,idCardNum,idCardType;
    private RadioGroup radioDate,radioType;
    private EditText edtStart,edtEnd;
    private ImageView imgStart,imgEnd,imgPic;
    private LinearLayout linearDate;
    private Button submit,delete;
    /**
     * ID card type sent to the server: empty while the spinner is on its placeholder, one of the
     * fixed labels for positions 1 to 6, or the free text for position 7.
     */
    private String idType = "";
    /**
     * Defaults match the form's starting state: dates are sent only after dateStatus becomes
     * "Range", and pickDropStatus stays "Pick Up and Drop Off" unless a radio listener changes it.
     */
    private String startDate="",enddate="",dateStatus="Always",pickDropStatus="Pick Up and Drop Off";
    private Spinner spinIdCard, spinStudent,spinGender;
    /**
     * Zero means no single child is chosen; sendData then leaves Student_Identifier out of the
     * body.
     */
    private int studentId = 0;
    /**
     * One map per child parsed from the stored student list, in stored order; student spinner
     * position p maps to index p - 1 here.
     */
    private ArrayList<HashMap<String, String>> arrayList = new ArrayList<>();
    private ArrayList<HashMap<String, String>> arrayListNames = new ArrayList<>();
    /**
     * activeStatus is set to "Active" by submit or "Inactive" by delete just before sendData, and
     * is read again in the response handler to choose the toast text.
     */
    private String activeStatus,picCode="";
    /**
     * pudoId and personId come from the Intent extras and stay 0 if those keys are absent; both go
     * into the PUT body, and personId also goes into the follow-up POST.
     */
    private int pudoId,personId,checkPic=0;
    private Uri uriMain;
    private byte[] oldPic;

    /**
     * Last compressed JPEG bytes of the cropped photo; its Base64 form is what gets stored in
     * UserPreference.
     */
    private byte[] upByte;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update__dp__person);

        userPreference = new UserPreference(Update_DP_Person.this);
        toolbar = findViewById(R.id.tabPD);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("Update Pick up/Drop off Person");
        fname=findViewById(R.id.edtPDFname);
        mname=findViewById(R.id.edtPDMname);
        lname=findViewById(R.id.edtPDLname);
        email=findViewById(R.id.edtPDEmail);
        phone=findViewById(R.id.edtPDphoneNum);
        passcode=findViewById(R.id.edtPDPasscode);
        idCardNum=findViewById(R.id.edtPDIdCardNumber);
        idCardType=findViewById(R.id.edtPDIdCardType);
        radioDate=findViewById(R.id.radioPDDateMain);
        radioType=findViewById(R.id.radioPDTypeMain);
        edtStart=findViewById(R.id.edtPDStart);
        edtEnd=findViewById(R.id.edtPDEnd);
        imgStart=findViewById(R.id.imgPDStart);
        imgEnd=findViewById(R.id.imgPDEnd);
        imgPic=findViewById(R.id.imgPDProfilePic);
        linearDate=findViewById(R.id.linPDDateFilter);
        submit=findViewById(R.id.btnPUDOSubmit);
        delete=findViewById(R.id.btnPUDODelete);

        // The submit button is relabelled and the delete button shown so this screen acts on an
        // existing record rather than a new one.
        submit.setText(getString(R.string.update));
        delete.setVisibility(View.VISIBLE);

        String cred = "USERNAME:PASSWORD";
        String base64EncodedCredentials = Base64.encodeToString(cred.getBytes(), Base64.NO_WRAP);
        userPreference.setBase64("Basic " + base64EncodedCredentials);
        // Keeps the soft keyboard hidden when the screen opens, even though the form starts with
        // editable fields.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        spinIdCard =findViewById(R.id.spinIdCard);
        spinStudent=findViewById(R.id.spinPDSelectStudent);
        spinGender=findViewById(R.id.spinPDGender);
        // The gender picker is hidden, and sendData never reads its value.
        spinGender.setVisibility(View.GONE);

        // Order matters: getButtons registers the radio and spinner listeners and sets the default
        // dates before getResPerson checks radios, so those checks update dateStatus and
        // pickDropStatus; getStudents must fill arrayList before getResPerson looks up the
        // student. An exception in one call skips every call after it.
        try {
            getButtons();
            getStudents();
            getResPerson();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

    }
    /**
     * Copies each string extra into its widget, skipping keys that are missing and values equal to
     * the text "null" in any letter case. Selections made here through check and setSelection
     * reach the shared fields through the listeners registered in getButtons.
     */
    private void getResPerson() {
        Bundle bundle = getIntent().getExtras();

        if(!bundle.isEmpty()){
            if(bundle.containsKey("pudoId")){
                // pudoId is parsed without the "null" test; a non-numeric value throws
                // NumberFormatException, which onCreate's catch swallows, leaving the remaining
                // extras unread.
                pudoId = Integer.parseInt(bundle.getString("pudoId"));
            }
            if(bundle.containsKey("fname")){
                if(!bundle.getString("fname").toLowerCase().equals("null")){
                    fname.setText(bundle.getString("fname"));
                }
            }
            if(bundle.containsKey("mname")){
                if(!bundle.getString("mname").toLowerCase().equals("null")){
                    mname.setText(bundle.getString("mname"));
                }
            }

            if(bundle.containsKey("lname")){
                if(!bundle.getString("lname").toLowerCase().equals("null")){
                    lname.setText(bundle.getString("lname"));
                }
            }

            if(bundle.containsKey("isAllowed")){
                if(!bundle.getString("isAllowed").toLowerCase().equals("null")){
                    String ft = bundle.getString("isAllowed");

                }
            }
            if(bundle.containsKey("passcode")){
                if(!bundle.getString("passcode").toLowerCase().equals("null")){
                    passcode.setText(bundle.getString("passcode"));
                }
            }
            if(bundle.containsKey("idCardType")){
                if(!bundle.getString("idCardType").toLowerCase().equals("null")){
                    String ft = bundle.getString("idCardType");

                    // Indexes match the list built in getButtons: "Passport" selects 6, while an
                    // unlisted value such as "Student Card" selects 7 ("Other") and is placed in
                    // the free-text box, from which sendData later reads it.
                    if(ft.equals("Voter's ID")){
                        spinIdCard.setSelection(1);
                    }
                    else if(ft.equals("Driver's License")){
                        spinIdCard.setSelection(2);
                    }
                    else if(ft.equals("SNNIT ID")){
                        spinIdCard.setSelection(3);
                    }
                    else if(ft.equals("NHIS ID")){
                        spinIdCard.setSelection(4);
                    }
                    else if(ft.equals("National ID")){
                        spinIdCard.setSelection(5);
                    }
                    else if(ft.equals("Passport")){
                        spinIdCard.setSelection(6);
                    }else {
                        spinIdCard.setSelection(7);
                        idCardType.setText(ft);
                    }

                }
            }
            if(bundle.containsKey("personId")){
                if(!bundle.getString("personId").toLowerCase().equals("null")){
                    personId=Integer.parseInt(bundle.getString("personId"));
                }
            }

            if(bundle.containsKey("idCard")){
                if(!bundle.getString("idCard").toLowerCase().equals("null")){
                    idCardNum.setText(bundle.getString("idCard"));
                }
            }
            if(bundle.containsKey("email")){
                if(!bundle.getString("email").toLowerCase().equals("null")){
                    email.setText(bundle.getString("email"));
                }
            }
            if(bundle.containsKey("phone")){
                if(!bundle.getString("phone").toLowerCase().equals("null")){
                    phone.setText(bundle.getString("phone"));
                }
            }
            if(bundle.containsKey("image")){
                if(!bundle.getString("image").toLowerCase().equals("null")){
                  // A value that Constant.decodeBase64 can't turn into a bitmap leaves the current
                  // image as it is.
                  Bitmap bitmap=Constant.decodeBase64(bundle.getString("image"));
                  if(bitmap!=null){
                      imgPic.setImageBitmap(bitmap);
                  }
                }
            }
            if(bundle.containsKey("type")){
                if(!bundle.getString("type").toLowerCase().equals("null")){
                    String ft = bundle.getString("type");
                    // Matching ignores case, and any value other than the two single-direction
                    // labels checks the combined option; check fires the listener, which sets
                    // pickDropStatus to the exact label sent later.
                    if(ft.toLowerCase().equals("pick up only")){
                        radioType.check(R.id.radioPDPick);
                    }
                    else if(ft.toLowerCase().equals("drop off only")){
                        radioType.check(R.id.radioPDDrop);
                    }else {
                        radioType.check(R.id.radioPDBoth);
                    }
                }
            }
            if(bundle.containsKey("startDate")){
                if(!bundle.getString("startDate").toLowerCase().equals("null")){
                    // A start or end date switches the form to range mode: checking the radio
                    // fires the listener that sets dateStatus to "Range" and shows the date row.
                    // Utils.getDateForAPP converts the passed date for display, replacing the
                    // month bounds set in getButtons.
                    edtStart.setText(Utils.getDateForAPP(bundle.getString("startDate")));
                    radioDate.check(R.id.radioPDRange);
                }
            }

            if(bundle.containsKey("endDate")){
                if(!bundle.getString("endDate").toLowerCase().equals("null")){
                    edtEnd.setText(Utils.getDateForAPP(bundle.getString("endDate")));
                    radioDate.check(R.id.radioPDRange);
                }
            }

            if(bundle.containsKey("studId")){
                if(!bundle.getString("studId").toLowerCase().equals("null")){
                    String ft = bundle.getString("studId");
                    // Spinner position 0 is "Select all Children", so the student at index i is at i + 1.
                    for (int i = 0; i < arrayList.size(); i++) {
                        // Ids are compared as strings with exact equality, and the loop doesn't
                        // stop at a match, so if an id appeared twice the later position would be
                        // the one selected.
                        if (arrayList.get(i).get("student_id").equals(ft)) {
                            spinStudent.setSelection(i + 1);
                        }
                    }
                }
            }

            if(bundle.containsKey("status")){
                if(!bundle.getString("status").toLowerCase().equals("null")){
                    String ft = bundle.getString("status");
                }
            }


        }

    }

    /**
     * Sets the form defaults and every listener; it must run before getResPerson so that prefilled
     * values flow through these listeners into the shared fields.
     */
    private void getButtons(){
        // Range dates default to the first and last day of the current month; they are shown only
        // once the range radio is checked.
        edtStart.setText(Utils.getFirstDateofMonth());
        edtEnd.setText(Utils.getLastDateofMonth());


        // These positions are relied on elsewhere: 0 is the placeholder rejected on submit, 7 is
        // "Other", which reveals idCardType, and getResPerson and sendData hard-code the same
        // indexes.
        List<String> categoriesIdCard = new ArrayList<String>();
        categoriesIdCard.add(0, "Select ID Type");
        categoriesIdCard.add(1, "Voter's ID");
        categoriesIdCard.add(2, "Driver's License");
        categoriesIdCard.add(3,"SNNIT ID");
        categoriesIdCard.add(4,"NHIS ID");
        categoriesIdCard.add(5,"National ID");
        categoriesIdCard.add(6,"Passport");
        categoriesIdCard.add(7,"Other");

        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(Update_DP_Person.this, R.layout.spinner_item, categoriesIdCard);
        dataAdapter.setDropDownViewResource(R.layout.drop_down_layout);
        spinIdCard.setAdapter(dataAdapter);

        spinIdCard.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if(position>0){
                    if(position<7)
                    {
                        idType = spinIdCard.getSelectedItem().toString();
                        idCardType.setVisibility(View.GONE);
                    }else
                    {
                        idCardType.setVisibility(View.VISIBLE);
                        // idType copies the text at selection time, usually still empty; sendData
                        // reads the box again so that anything typed later is what gets sent.
                        idType=idCardType.getText().toString();
                    }
                }else if(position==0){
                    idType="";
                    idCardType.setVisibility(View.GONE);
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        radioType.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == R.id.radioPDBoth) {
                    pickDropStatus="Pick Up and Drop Off";
                } else if (checkedId == R.id.radioPDPick) {
                    pickDropStatus="Pick Up Only";
                } else if (checkedId == R.id.radioPDDrop) {
                    pickDropStatus="Drop Off Only";
                }
            }
        });

        // dateStatus decides whether sendData includes the two dates; choosing "Always" only hides
        // linearDate, and the date text stays in the boxes.
        radioDate.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == R.id.radioPDAlways) {
                    dateStatus="Always";
                    linearDate.setVisibility(View.GONE);
                } else if (checkedId == R.id.radioPDRange) {
                    dateStatus="Range";
                    linearDate.setVisibility(View.VISIBLE);
                }
            }
        });

        //show gender in spinner
        List<String> categoriesGender = new ArrayList<String>();
        categoriesGender.add(0, getString(R.string.select_gender));
        categoriesGender.add(1, getString(R.string.male));
        categoriesGender.add(2, getString(R.string.female));
        ArrayAdapter<String> dataAdapterG = new ArrayAdapter<String>(Update_DP_Person.this, R.layout.spinner_item, categoriesGender);
        dataAdapterG.setDropDownViewResource(R.layout.drop_down_layout);
        spinGender.setAdapter(dataAdapterG);

        imgStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DatePicker datePicker=new DatePicker();
                datePicker.setEditTextDisplay(edtStart);
                datePicker.show(getFragmentManager(),null);
            }
        });
        imgEnd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DatePicker datePicker=new DatePicker();
                datePicker.setEditTextDisplay(edtEnd);
                datePicker.show(getFragmentManager(),null);
            }
        });
        imgPic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without read-storage permission a tap only requests it, with request code 9, and
                // opens nothing; the crop screen opens on a tap made once the permission is held,
                // and its result comes back through onActivityResult.
                if (ContextCompat.checkSelfPermission(Update_DP_Person.this,
                        Manifest.permission.READ_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {
                    Log.d("Permission Granted", "No");
                    ActivityCompat.requestPermissions(Update_DP_Person.this,
                            new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                            9);
                } else {
                    CropImage.activity().setGuidelines(CropImageView.Guidelines.ON).start(Update_DP_Person.this);
                    Log.d("Permission Granted", "Yes");
                }
            }
        });

        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks run in order and stop at the first failure with a toast; middle name,
                // email and passcode are optional. For example, ID type "Other" with an empty type
                // box is rejected with "Enter ID card type" even when the card number is filled.
                if(fname.getText().toString().isEmpty()){
                    Toast.makeText(Update_DP_Person.this,"Enter First name",Toast.LENGTH_SHORT).show();
                }
                else if(lname.getText().toString().isEmpty()){
                    Toast.makeText(Update_DP_Person.this,"Enter Last name",Toast.LENGTH_SHORT).show();
                }
                else if(phone.getText().toString().isEmpty()){
                    Toast.makeText(Update_DP_Person.this,"Enter Phone number",Toast.LENGTH_SHORT).show();
                }
                else if(spinIdCard.getSelectedItemPosition()==0){
                    Toast.makeText(Update_DP_Person.this,"Select ID card type",Toast.LENGTH_SHORT).show();
                }else if(spinIdCard.getSelectedItemPosition()==7 && idCardType.getText().toString().isEmpty()){
                    Toast.makeText(Update_DP_Person.this,"Enter ID card type",Toast.LENGTH_SHORT).show();
                }
                else if(idCardNum.getText().toString().isEmpty()){
                    Toast.makeText(Update_DP_Person.this,"Enter ID card number",Toast.LENGTH_SHORT).show();
                }
                else {
                    activeStatus="Active";
                    sendData();
                }
            }
        });

        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Delete skips all validation and sends the same PUT with status "Inactive", so
                // the current form contents are sent with it.
                activeStatus="Inactive";
                sendData();
            }
        });


    }

    /**
     * Builds the update body from the shared fields and the current text, sends it by PUT, and on
     * the exact success message posts the person's identifier to a second endpoint; the activity
     * finishes only after that second call succeeds. Any exception while building the body is
     * shown as a toast and nothing is sent.
     */
    private void sendData() {
        try {
            // "Other" ID type: take the text typed after the spinner selection
            if(spinIdCard.getSelectedItemPosition()==7) {
                idType = idCardType.getText().toString();
            }
            JSONObject object = new JSONObject();
            object.put("Student_Pick_Up_Drop_Off_Identifier",pudoId);
            if(studentId>0) {
                object.put("Student_Identifier", studentId);
            }
            object.put("Legal_Guardian_Identifier", userPreference.getLegal_Guardian_Identifier());
            object.put("School_Identifier", userPreference.getSchoolId());
            // With "Always" no dates are sent even though the boxes still hold text;
            // Utils.sendDateToApi converts the displayed dates for the request.
            if(dateStatus.equals("Range")) {
                object.put("Pick_Up_Drop_Off_Start_Date", Utils.sendDateToApi(edtStart.getText().toString()));
                object.put("Pick_Up_Drop_Off_End_Date", Utils.sendDateToApi(edtEnd.getText().toString()));
            }
            object.put("Pick_Up_Drop_Off_Type", pickDropStatus);
            // The picture comes from UserPreference, not from the ImageView, so only a picture
            // stored there, such as the one onActivityResult saves, is sent; an empty stored
            // string leaves the field out.
            if(!userPreference.getPicture().equals("")) {
                object.put("Responsible_Person_Picture", userPreference.getPicture());
            }
            object.put("Responsible_Person_Card", idCardNum.getText().toString());
            object.put("Responsible_Person_Card_Type", idType);
            // Pick_Up_Allowed is always sent as 1, whatever the form shows.
            object.put("Pick_Up_Allowed", 1);
            object.put("Responsible_Person_Status", activeStatus);
            if(!passcode.getText().toString().isEmpty()) {
                object.put("Pass_Code", passcode.getText().toString());
            }
            // Both Created_By and Updated_By carry the guardian's email from UserPreference.
            object.put("Created_By", userPreference.getParentEmail());
            object.put("Updated_By", userPreference.getParentEmail());


            JSONArray jsonArray = new JSONArray();
            JSONObject personDetails = new JSONObject();
            // Person details go in a one-element array under "Person_Detail", using the same
            // "Frist_Name" key spelling that getStudents reads from the stored list.
            personDetails.put("Person_Identifier",personId);
            personDetails.put("Frist_Name", fname.getText().toString());
            personDetails.put("Middle_Name", mname.getText().toString());
            personDetails.put("Last_Name", lname.getText().toString());
            personDetails.put("Mobile_Phone_Number_1", phone.getText().toString());
            personDetails.put("Email_Address_1", email.getText().toString());

            jsonArray.put(personDetails);
            object.put("Person_Detail", jsonArray);


            HashMap<String, String> params = new HashMap<>();
            params.put("url", "https://api.example/pick_up_drop_off");
            params.put("body", object.toString());
            new ParseController(this, ParseController.HttpMethod.PUT, params, true,"Loading....",new ParseController.AsyncTaskCompleteListener() {
                @Override
                public void onSuccess(String json) {
                    try {
                        JSONObject jsonO = new JSONObject(json);
                        String message = jsonO.getString("message");

                        // Success is recognised only by this exact message text; any other message
                        // shows "Failed to submit" and keeps the screen open, as does a reply that
                        // isn't JSON or has no "message" key.
                        if(message.equals("Pick Up Drop Off information has been updated successfully.")){
                            if(activeStatus.equals("Active")){
                                Toast.makeText(Update_DP_Person.this,"Successfully Submitted",Toast.LENGTH_LONG).show();
                            }else {
                                Toast.makeText(Update_DP_Person.this,"Successfully Deleted",Toast.LENGTH_LONG).show();
                            }

                            // Follow-up body is {"Person_Identifier":[personId]}, e.g.
                            // {"Person_Identifier":[42]} for person 42; it is sent only after the
                            // update message matched.
                            JSONArray array=new JSONArray();
                            array.put(personId);

                            JSONObject object = new JSONObject();
                            object.put("Person_Identifier", array);

                            HashMap<String, String> params = new HashMap<>();
                            params.put("url", "https://api.example/responsible_person_id_card");
                            params.put("body", object.toString());
                            new ParseController(Update_DP_Person.this, ParseController.HttpMethod.POST, params, true,"Loading....",new ParseController.AsyncTaskCompleteListener() {
                                @Override
                                public void onSuccess(String json) {
                                    try {
                                        // The reply is parsed only to confirm it is JSON; a
                                        // non-JSON reply throws before finish(), leaving the
                                        // screen open after the success toast.
                                        JSONObject jsonO = new JSONObject(json);

                                        Update_DP_Person.this.finish();
                                    }
                                    catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }

                                @Override
                                public void onFailed(String json) {
                                    // A failure here comes after the record update already
                                    // succeeded, so the screen stays open with the update in
                                    // place.
                                    Utils.showAlert(Update_DP_Person.this,"Alert",json);
                                }

                            });
                        }else {
                            Utils.showAlert(Update_DP_Person.this,"Error","Failed to submit");
                        }

                    } catch (JSONException e) {
                        Utils.showAlert(Update_DP_Person.this,"Error","Failed to submit");
                        e.printStackTrace();
                    }
                }
                @Override
                public void onFailed(String json) {
                    Utils.showAlert(Update_DP_Person.this,"Alert",json);
                }
            });
        }
        catch (Exception e){
            e.printStackTrace();
            Toast.makeText(Update_DP_Person.this,e.toString(),Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Parses the student list stored in UserPreference into arrayList and builds the spinner from
     * it. Any parse error, such as a missing key or an empty stored string, clears the stored list
     * and shows a toast; children parsed before the error stay in arrayList, but the spinner is
     * not built.
     */
    private void getStudents() {
        try {
            String studentData = userPreference.getSTUDENT_LIST();
            JSONArray jsonArray = new JSONArray(studentData);
            if (jsonArray.length() > 0) {
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject c = jsonArray.getJSONObject(i);
                    HashMap<String, String> hashMap = new HashMap<>();
                    hashMap.put("fname", c.getString("Frist_Name"));
                    hashMap.put("lname", c.getString("Last_Name"));
                    hashMap.put("gender", c.getString("Gender"));
                    hashMap.put("student_id", c.getString("Student_Identifier"));
                    hashMap.put("image", c.getString("Student_Image"));
                    hashMap.put("schoolName", c.getString("School_Name"));
                    hashMap.put("schoolGenerateId", c.getString("School_Generated_Id"));
                    hashMap.put("School_Id", c.getString("School_Identifier"));
                    hashMap.put("classId", c.getString("Classroom_Identifier").toString());
                    // Only Classroom_Name is optional: optString yields an empty string when it is
                    // absent, while every other key uses getString and throws.
                    hashMap.put("classname", c.optString("Classroom_Name"));
                    arrayList.add(hashMap);
                }

            }

            if (arrayList.size() > 0) {
                setData();
            }
        } catch (Exception e) {
            e.printStackTrace();
            userPreference.setSTUDENT_LIST("");
            Toast.makeText(Update_DP_Person.this, R.string.no_students_found, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Fills spinStudent with "First Last" labels after a leading "Select all Children" entry, so
     * with children A and B the items are [Select all Children, A, B], and position 2 maps to
     * arrayList index 1.
     */
    private void setData() {
        List<String> studentNames = new ArrayList<String>();
        // arrayListNames becomes the same list object as arrayList, not a copy.
        arrayListNames = arrayList;
        for (HashMap<String, String> h : arrayListNames) {
            studentNames.add(h.get("fname") + " " + h.get("lname"));
        }
        studentNames.add(0, "Select all Children");

        for(int j=0; j > arrayListNames.size(); j++){
            HashMap<String,String> m = arrayListNames.get(j);
            arrayListNames.add(0,m);
        }

        ArrayAdapter<String> adapStuinfo = new ArrayAdapter<String>(Update_DP_Person.this, R.layout.spinner_item, studentNames);
        adapStuinfo.setDropDownViewResource(R.layout.drop_down_layout);
        spinStudent.setAdapter(adapStuinfo);
        spinStudent.setVisibility(View.VISIBLE);

        spinStudent.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 resets studentId to 0, so no Student_Identifier is sent; parseInt
                // throws if a stored id isn't numeric.
                if (position > 0) {
                    HashMap<String, String> map = arrayList.get(position - 1);
                    studentId = Integer.parseInt(map.get("student_id"));

                }else if(position == 0){
                    studentId = 0;
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

    }

    @Override
    protected void onResume() {
        // Android calls this after onActivityResult when returning from the crop screen, so the
        // newly stored picture is shown. On first open it shows whatever picture the preference
        // already holds, replacing the image taken from the extras whenever that stored picture
        // decodes.
        Bitmap bitmap= Constant.decodeBase64(userPreference.getPicture());
        if(bitmap!=null){
            imgPic.setImageBitmap(bitmap);
        }
        super.onResume();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the crop result is handled; a cancelled or failed crop leaves both the ImageView
        // and the stored picture untouched.
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            CropImage.ActivityResult result = CropImage.getActivityResult(data);
            if (resultCode == RESULT_OK) {
                Uri resultUri = result.getUri();
                uriMain = resultUri;
                checkPic = 1;
                try {
                    // Glide shows the cropped file right away; the Base64 stored below is what
                    // sendData actually sends.
                    Glide.with(this)
                            .load(resultUri)
                            .into(imgPic);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The result URI's path is used as a file path; if compression throws IOException
                // the method returns before storing, so the preference keeps the earlier picture
                // while the ImageView shows the new one.
                File actualImage = new File(resultUri.getPath());
                Compressor compressor = new Compressor(Update_DP_Person.this);
                Bitmap bit;
                try {
                    bit = compressor.compressToBitmap(actualImage);
                } catch (java.io.IOException e) {
                    e.printStackTrace();
                    return;
                }
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                // The Compressor output is encoded again as JPEG at quality 100, and
                // Base64.DEFAULT inserts line breaks every 76 characters into the stored string.
                bit.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                upByte = stream.toByteArray();
                String encodedImage = Base64.encodeToString(upByte, Base64.DEFAULT);
                // sendData and onResume read the picture from the preference rather than from this
                // activity's fields.
                userPreference.setPicture(encodedImage);
            }
        }
    }

}
