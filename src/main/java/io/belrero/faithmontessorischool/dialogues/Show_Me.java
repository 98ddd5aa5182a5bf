/*
 * Builds and shows modal dialogs over an Activity: a five-page guardian profile form, a chooser
 * between paying a bill and the school shop, and an image viewer with a caption. The profile form
 * loads the guardian records with a GET through ParseController and fills the fields from the
 * record of the logged-in user. On submit it sends every field back with a PUT. If the first
 * e-mail changed, setLogin fetches a fresh token with HTTP Basic credentials, and StartPage opens
 * once a token comes back. All methods share three static fields, so getParentProfile and
 * sendParent depend on firstTimeUpdate having set userPref and dialog before them.
 */
package io.belrero.faithmontessorischool.dialogues;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Callback;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

import io.belrero.faithmontessorischool.ActionMain;
import io.belrero.faithmontessorischool.DatePicker;
import io.belrero.faithmontessorischool.Digital_Payment;
import io.belrero.faithmontessorischool.R;
import io.belrero.faithmontessorischool.StartPage;
import io.belrero.faithmontessorischool.UserPreference;
import io.belrero.faithmontessorischool.restapi.ParseController;
import io.belrero.faithmontessorischool.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds only static members, so callers use it without creating an instance.
 */
public class Show_Me {

    /**
     * Each public dialog method rebuilds the builder and the dialog. sendParent's success callback
     * dismisses dialog, so it acts on whichever dialog this class built most recently.
     */
    private static AlertDialog.Builder alert;
    private static AlertDialog dialog;
    /**
     * Each public method recreates this preferences wrapper from its Activity. The private helpers
     * read and write it without creating their own.
     */
    private static UserPreference userPref;

    /**
     * Inflates the profile form and wires its page arrows, birth-date picker and submit button. It
     * then starts loading the saved profile and shows the dialog. layoutMain is used only as the
     * parent for layout parameters, since attachToRoot is false.
     */
    public static void firstTimeUpdate(final Activity activity, LinearLayout layoutMain) {
        // Holds the current page index, 0 to 4, in a one-element array so the anonymous listeners
        // can change it. The forward and back listeners both read and write it, so their branches
        // must stay in step.
        final int[] layout_id = {0};
        alert = new AlertDialog.Builder(activity);
        // The dialog is created empty here and gets its content view only just before show at the
        // end.
        dialog = alert.create();
        userPref = new UserPreference(activity);
        LayoutInflater inflater = LayoutInflater.from(activity);
        View dialogView = inflater.inflate(R.layout.layout_force_update_user, layoutMain, false);

        ImageView imgSubmitForward = dialogView.findViewById(R.id.btnSubmitForward);
        ImageView imgSubmitBack = dialogView.findViewById(R.id.btnSubmitBack);

        Button btnSubmit = dialogView.findViewById(R.id.btnSubmit);
        LinearLayout linNameDetails = dialogView.findViewById(R.id.linNameDetails);
        LinearLayout linEmailInfo = dialogView.findViewById(R.id.linEmailInfo);
        LinearLayout linPhoneInfo = dialogView.findViewById(R.id.linPhoneInfo);
        LinearLayout linAddressInfo = dialogView.findViewById(R.id.linAddressDetails);
        LinearLayout linSocialInfo = dialogView.findViewById(R.id.linSocialInfo);

        EditText edtFirstName = dialogView.findViewById(R.id.edtFirstName);
        EditText edtMiddleName = dialogView.findViewById(R.id.edtMiddleName);
        EditText edtLastName = dialogView.findViewById(R.id.edtLastName);
        EditText edtBirthDate = dialogView.findViewById(R.id.edtBirthDate);
        EditText edtEmail1 = dialogView.findViewById(R.id.edtEmail1);
        EditText edtEmail2 = dialogView.findViewById(R.id.edtEmail2);
        EditText edtEmail3 = dialogView.findViewById(R.id.edtEmail3);

        EditText edtMobile1 = dialogView.findViewById(R.id.edtmobile1);
        EditText edtMobile2 = dialogView.findViewById(R.id.edtmobile2);
        EditText edtMobile3 = dialogView.findViewById(R.id.edtmobile3);

        EditText edtAddress1 = dialogView.findViewById(R.id.edtAddress1);
        EditText edtAddress2 = dialogView.findViewById(R.id.edtAddress2);
        EditText edtCity = dialogView.findViewById(R.id.edtCity);
        EditText edtRegion = dialogView.findViewById(R.id.edtRegion);
        EditText edtCountry = dialogView.findViewById(R.id.edtCountry);
        EditText edtProff = dialogView.findViewById(R.id.edtProfession);
        EditText edtline = dialogView.findViewById(R.id.line);

        Spinner spinGender = dialogView.findViewById(R.id.spinGender);
        EditText edtDigital = dialogView.findViewById(R.id.edtDigitaladdress);
        EditText edtFacebook = dialogView.findViewById(R.id.edtFacebook);
        EditText edtTwitter = dialogView.findViewById(R.id.edtTwitter);
        EditText edtWhatsApp = dialogView.findViewById(R.id.edtWhatsapp);
        EditText edtInstagram = dialogView.findViewById(R.id.edtInstagram);
        EditText edtSkype = dialogView.findViewById(R.id.edtSkype);
        EditText edtLinkedIn = dialogView.findViewById(R.id.edtLinkedIn);
        TextView txtNumber = dialogView.findViewById(R.id.txtNumsOf);

        // Builds the gender choices in a fixed order, male at index 0 and female at 1.
        // getParentProfile relies on these indices when it selects the saved gender.
        List<String> genderKeys = new ArrayList<>();
        genderKeys.add(0, activity.getString(R.string.male));
        genderKeys.add(1, activity.getString(R.string.female));
        ArrayAdapter dataAdapter = new ArrayAdapter(activity, R.layout.spinner_item, genderKeys);
        dataAdapter.setDropDownViewResource(R.layout.drop_down_layout);
        spinGender.setAdapter(dataAdapter);


        // Steps through the five form pages, validating the required field of each page
        imgSubmitForward.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A page advances only when its required field is non-empty; otherwise a toast
                // appears and the index stays. Page 0 needs first and last name, 1 the first
                // e-mail, 2 the first mobile number and 3 the first address line.
                if (layout_id[0] == 0){
                    if (edtFirstName.getText().toString().isEmpty()){
                        Toast.makeText(activity, "Enter your first name", Toast.LENGTH_SHORT).show();
                    }else if (edtLastName.getText().toString().isEmpty()){
                        Toast.makeText(activity, "Enter your last name", Toast.LENGTH_SHORT).show();
                    }else {
                        linNameDetails.setVisibility(View.GONE);
                        linEmailInfo.setVisibility(View.VISIBLE);
                        linPhoneInfo.setVisibility(View.GONE);
                        linAddressInfo.setVisibility(View.GONE);
                        imgSubmitBack.setVisibility(View.VISIBLE);
                        layout_id[0] = 1;
                    }
                }else if (layout_id[0] == 1){
                    if (edtEmail1.getText().toString().isEmpty()){
                        Toast.makeText(activity, "Enter your email address", Toast.LENGTH_SHORT).show();
                    }else {
                        linNameDetails.setVisibility(View.GONE);
                        linEmailInfo.setVisibility(View.GONE);
                        linPhoneInfo.setVisibility(View.VISIBLE);
                        linAddressInfo.setVisibility(View.GONE);
                        layout_id[0] = 2;
                    }
                }else if (layout_id[0] == 2){
                    if (edtMobile1.getText().toString().isEmpty()){
                        Toast.makeText(activity, "Enter your phone number", Toast.LENGTH_SHORT).show();
                    }else {
                        linNameDetails.setVisibility(View.GONE);
                        linEmailInfo.setVisibility(View.GONE);
                        linPhoneInfo.setVisibility(View.GONE);
                        linAddressInfo.setVisibility(View.VISIBLE);
                        linSocialInfo.setVisibility(View.GONE);
                        layout_id[0] = 3;
                    }
                }else if (layout_id[0] == 3){
                    if (edtAddress1.getText().toString().isEmpty()){
                        Toast.makeText(activity, "Enter your address", Toast.LENGTH_SHORT).show();
                    }else {
                        linNameDetails.setVisibility(View.GONE);
                        linEmailInfo.setVisibility(View.GONE);
                        linPhoneInfo.setVisibility(View.GONE);
                        linAddressInfo.setVisibility(View.GONE);
                        linSocialInfo.setVisibility(View.VISIBLE);
                        btnSubmit.setVisibility(View.VISIBLE);
                        // On reaching page 4 the forward arrow is replaced by the submit button,
                        // so forward can't be pressed past the last page.
                        imgSubmitForward.setVisibility(View.GONE);
                        imgSubmitBack.setVisibility(View.VISIBLE);
                        layout_id[0] = 4;
                    }
                }
                // The counter is recomputed even when validation failed, so it then repeats the
                // current page. For example, moving from page 0 to 1 shows 2/5.
                int num = layout_id[0] + 1;
                txtNumber.setText(num +"/5");
            }
        });

        // Only ACTION_UP on the icon is consumed. Returning false for every other event lets the
        // EditText handle it as usual.
        edtBirthDate.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Open the date picker only when the right-hand drawable is tapped
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // The tap counts only when its X within the field is inside the width of the
                    // end drawable, which is index 2 (left, top, right, bottom). The field needs a
                    // right compound drawable, since the array holds null where none is set.
                    if (event.getX() >= (edtBirthDate.getWidth() - edtBirthDate.getCompoundDrawables()[2].getBounds().width())) {
                        // The picker gets the birth-date field through setEditTextDisplay and is
                        // shown without a tag. Returning true consumes the tap so the field itself
                        // doesn't react to it.
                        DatePicker datePicker = new DatePicker();
                        datePicker.setEditTextDisplay(edtBirthDate);
                        datePicker.show(activity.getFragmentManager(), null);
                        return true;
                    }
                }
                return false;
            }
        });

        // Reverses the forward steps without any validation and does nothing on page 0. Reaching
        // page 0 hides the back arrow, and leaving page 4 hides submit and brings back the forward
        // arrow.
        imgSubmitBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (layout_id[0] == 1){
                    linNameDetails.setVisibility(View.VISIBLE);
                    linEmailInfo.setVisibility(View.GONE);
                    linPhoneInfo.setVisibility(View.GONE);
                    linAddressInfo.setVisibility(View.GONE);
                    imgSubmitBack.setVisibility(View.GONE);
                    layout_id[0] = 0;
                }else if (layout_id[0] == 2){
                    linNameDetails.setVisibility(View.GONE);
                    linEmailInfo.setVisibility(View.VISIBLE);
                    linPhoneInfo.setVisibility(View.GONE);
                    linAddressInfo.setVisibility(View.GONE);
                    layout_id[0] = 1;
                }else if (layout_id[0] == 3){
                    linNameDetails.setVisibility(View.GONE);
                    linEmailInfo.setVisibility(View.GONE);
                    linPhoneInfo.setVisibility(View.VISIBLE);
                    linAddressInfo.setVisibility(View.GONE);
                    linSocialInfo.setVisibility(View.GONE);
                    layout_id[0] = 2;
                }else if (layout_id[0] == 4){
                    linNameDetails.setVisibility(View.GONE);
                    linEmailInfo.setVisibility(View.GONE);
                    linPhoneInfo.setVisibility(View.GONE);
                    linAddressInfo.setVisibility(View.VISIBLE);
                    linSocialInfo.setVisibility(View.GONE);
                    btnSubmit.setVisibility(View.GONE);
                    imgSubmitForward.setVisibility(View.VISIBLE);
                    imgSubmitBack.setVisibility(View.VISIBLE);
                    layout_id[0] = 3;
                }
                int num = layout_id[0] + 1;
                txtNumber.setText(num +"/5");
            }
        });

        // Submit is visible only on page 4, so each earlier page has passed its check. sendParent
        // itself validates nothing.
        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendParent(activity, layoutMain, edtFirstName, edtMiddleName, edtLastName,
                        edtBirthDate, edtEmail1, edtEmail2, edtEmail3, edtMobile1, edtMobile2,
                        edtMobile3, edtAddress1, edtAddress2, edtCity, edtRegion, edtCountry,
                        edtProff, edtline, spinGender, edtWhatsApp, edtTwitter, edtFacebook, edtInstagram, edtSkype,
                        edtDigital, edtLinkedIn);
            }
        });

        // Starts the saved-profile load with these same field references, so its success callback
        // writes straight into this dialog's fields.
        getParentProfile(activity, layoutMain, edtFirstName, edtMiddleName, edtLastName,
                edtBirthDate, edtEmail1, edtEmail2, edtEmail3, edtMobile1, edtMobile2,
                edtMobile3, edtAddress1, edtAddress2, edtCity, edtRegion, edtCountry,
                edtProff, edtline, spinGender, edtWhatsApp, edtTwitter, edtFacebook, edtInstagram, edtSkype,
                edtDigital, edtLinkedIn);

        dialog.setView(dialogView);
        // Tapping outside can't close the form. It is dismissed from sendParent's success
        // callback.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * Fetches the guardian records for the stored parent e-mail and copies the record whose
     * User_Identifier matches the logged-in user into the form. The layoutMain argument isn't read
     * here.
     */
    private static void getParentProfile(Activity activity, LinearLayout layoutMain, EditText edtFirstName,
                                        EditText edtMiddleName, EditText edtLastName, EditText edtBirthDate,
                                        EditText edtEmail1, EditText edtEmail2, EditText edtEmail3,
                                        EditText edtMobile1, EditText edtMobile2, EditText edtMobile3,
                                        EditText edtAddress1, EditText edtAddress2, EditText edtCity,
                                        EditText edtRegion, EditText edtCountry, EditText edtProff,
                                        EditText edtline, Spinner spinGender, EditText edtWhatsApp,
                                        EditText edtTwitter, EditText edtFacebook, EditText edtInstagram,
                                        EditText edtSkype, EditText edtDigital, EditText edtLinkedIn) {
        HashMap<String, String> params = new HashMap<>();
        // Uri.encode escapes characters such as @ and + so that the address forms a valid query
        // value. ParseController gets the full URL from the url entry.
        params.put ("url",    "https://api.school.example/legal_guardian?email_address=" +
                Uri.encode(userPref.getParentEmail()));

        new ParseController(activity, ParseController.HttpMethod.GET, params,
                true,  "Loading....", new ParseController.AsyncTaskCompleteListener() {
            @Override
            public void onSuccess(String result) {
                try {
                    // The body must be a JSON array of guardian records. Any other body throws and
                    // lands in the catch, which shows no_details_found.
                    JSONArray array = new JSONArray(result);
                    if(array.length() > 0){
                        for (int i = 0; i <array.length(); i++){
                            // Each getString throws if its key is missing. One record lacking any
                            // of these keys ends the whole loop through the catch, even after an
                            // earlier record has filled the form.
                            JSONObject object = array.getJSONObject(i);
                            HashMap<String, String> details = new HashMap<>();
                            details.put("pfirstname", object.getString("Frist_Name"));
                            details.put("pMiddleName", object.getString("Middle_Name"));
                            details.put("pLastName", object.getString("Last_Name"));
                            details.put("pEmail1", object.getString("Email_Address_1"));
                            details.put("pEmail2", object.getString("Email_Address_2"));
                            details.put("pEmail3", object.getString("Email_Address_3"));
                            details.put("pPhone1", object.getString("Mobile_Phone_Number_1"));
                            details.put("pPhone2", object.getString("Mobile_Phone_Number_2"));
                            details.put("pPhone3", object.getString("Mobile_Phone_Number_3"));
                            details.put("pLine", object.getString("Land_Phone_Number"));
                            details.put("pProfession", object.getString("Profession"));
                            details.put("pGender", object.getString("Gender"));
                            details.put("pDOB", object.getString("Date_Of_Birth"));
                            details.put("pAddress1", object.getString("Address_Line_1"));
                            details.put("pAddress2", object.getString("Address_Line_2"));
                            details.put("pCity", object.getString("City"));
                            details.put("pRegion", object.getString("State_Provice_Region"));
                            details.put("pCountry", object.getString("Country"));
                            details.put("pLegal_Id", object.getString("Legal_Guardian_Identifier"));
                            details.put("pPerson_Id", object.getString("Person_Identifier"));
                            details.put("lg_identifier", object.getString("Legal_Guardian_Identifier"));
                            details.put("dgAddress", object.getString("Digital_Address"));
                            details.put("facebook", object.getString("Facebook_Handle"));
                            details.put("twitter", object.getString("Twitter_Handle"));
                            details.put("instagram", object.getString("Instagram_Handle"));
                            details.put("linked", object.getString("Linked_In_Handle"));
                            details.put("whatsapp", object.getString("WhatsApp_Number"));
                            details.put("skype", object.getString("Skype_Handle"));
                            details.put("userId", object.getString("User_Identifier"));

                            String pfname = details.get("pfirstname");
                            String pMname = details.get("pMiddleName");
                            String plname = details.get("pLastName");
                            String pLemail1 = details.get("pEmail1");
                            String pLemail2 = details.get("pEmail2");
                            String pLemail3 = details.get("pEmail3");
                            String pLphone1 = details.get("pPhone1");
                            String pLphone2 = details.get("pPhone2");
                            String pLphone3 = details.get("pPhone3");
                            String pLine = details.get("pLine");
                            String pProff = details.get("pProfession");
                            String pGender = details.get("pGender");
                            String pDOB = details.get("pDOB");
                            String pAddress1 = details.get("pAddress1");
                            String pAddress2 = details.get("pAddress2");
                            String pCity = details.get("pCity");
                            String pRegion = details.get("pRegion");
                            String pCountry = details.get("pCountry");
                            String userId = details.get("userId");
                            Log.d("Show_Me", "record user " + userId + ", logged-in user " + userPref.getUserId());

                            // Only fill the form, and keep the guardian id, from the record of the
                            // logged-in user
                            if (userId.equals(String.valueOf(userPref.getUserId()))){
                                // The user ids are compared as strings, for example a record value
                                // of 42 against String.valueOf(42). If several records match, each
                                // overwrites the fields and the last one stays shown.
                                userPref.setLegal_Guardian_Id(details.get("lg_identifier"));
                                edtFirstName.setText(pfname);
                                // An optional field is set only when its value isn't the text null
                                // in any letter case, which is how a JSON null reads through
                                // getString; otherwise the field keeps whatever it held. First and
                                // last name, the first e-mail and mobile, profession and birth
                                // date are set without this check.
                                if(!pMname.toLowerCase().equals("null")){
                                    edtMiddleName.setText(pMname);
                                }
                                edtLastName.setText(plname);
                                edtEmail1.setText(pLemail1);
                                if(!pLemail2.toLowerCase().equals("null")){
                                    edtEmail2.setText(pLemail2);
                                }
                                if(!pLemail3.toLowerCase().equals("null")){
                                    edtEmail3.setText(pLemail3);
                                }
                                edtMobile1.setText(pLphone1);
                                if(!pLphone2.toLowerCase().equals("null")){
                                    edtMobile2.setText(pLphone2);
                                }
                                if(!pLphone3.toLowerCase().equals("null")){
                                    edtMobile3.setText(pLphone3);
                                }
                                if(!pLine.toLowerCase().equals("null")){
                                    edtline.setText(pLine);
                                }
                                if(!pAddress1.toLowerCase().equals("null")){
                                    edtAddress1.setText(pAddress1);
                                }
                                if(!pAddress2.toLowerCase().equals("null")){
                                    edtAddress2.setText(pAddress2);
                                }
                                edtProff.setText(pProff);
                                // Case-sensitive matches for Male and Female pick index 0 or 1,
                                // matching the order of genderKeys. Any other value leaves the
                                // spinner on its current selection.
                                if (pGender.equals("Male")){
                                    spinGender.setSelection(0);
                                }else if (pGender.equals("Female")){
                                    spinGender.setSelection(1);
                                }
                                // The API date passes through Utils.getDateForAPP for display.
                                // sendParent passes the field text through Utils.getFormatDateAPI
                                // before sending, so the two conversions must stay paired.
                                edtBirthDate.setText(Utils.getDateForAPP(pDOB));
                                if(!pCity.toLowerCase().equals("null")){
                                    edtCity.setText(pCity);
                                }
                                if(!pRegion.toLowerCase().equals("null")){
                                    edtRegion.setText(pRegion);
                                }
                                if(!pCountry.toLowerCase().equals("null")){
                                    edtCountry.setText(pCountry);
                                }
                                if(!details.get("facebook").toLowerCase().equals("null")){
                                    edtFacebook.setText(details.get("facebook"));
                                }
                                if(!details.get("twitter").toLowerCase().equals("null")){
                                    edtTwitter.setText(details.get("twitter"));
                                }
                                if(!details.get("instagram").toLowerCase().equals("null")){
                                    edtInstagram.setText(details.get("instagram"));
                                }
                                if(!details.get("dgAddress").toLowerCase().equals("null")){
                                    edtDigital.setText(details.get("dgAddress"));
                                }
                                if(!details.get("linked").toLowerCase().equals("null")){
                                    edtLinkedIn.setText(details.get("linked"));
                                }
                                if(!details.get("skype").toLowerCase().equals("null")){
                                    edtSkype.setText(details.get("skype"));
                                }
                                if(!details.get("whatsapp").toLowerCase().equals("null")){
                                    edtWhatsApp.setText(details.get("whatsapp"));
                                }
                            }



                        }
                    }
                }catch (Exception e){
                    // Any parse failure, whether a missing key or a non-array body, shows the same
                    // message as a failed request.
                    Toast.makeText(activity, R.string.no_details_found,
                            Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailed(String result) {
                // A failed request leaves the form fields as they were inflated.
                Toast.makeText(activity, R.string.no_details_found,
                        Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Collects every field into one JSON object under the same key names that getParentProfile
     * reads, including Frist_Name, and sends it with a PUT to the guardian's update URL. Empty
     * fields are sent as empty strings rather than left out.
     */
    private static void sendParent(Activity activity, LinearLayout layoutMain, EditText edtFirstName,
                                   EditText edtMiddleName, EditText edtLastName, EditText edtBirthDate,
                                   EditText edtEmail1, EditText edtEmail2, EditText edtEmail3,
                                   EditText edtMobile1, EditText edtMobile2, EditText edtMobile3,
                                   EditText edtAddress1, EditText edtAddress2, EditText edtCity,
                                   EditText edtRegion, EditText edtCountry, EditText edtProff,
                                   EditText edtline, Spinner spinGender, EditText edtWhatsApp,
                                   EditText edtTwitter, EditText edtFacebook, EditText edtInstagram,
                                   EditText edtSkype, EditText edtDigital, EditText edtLinkedIn) {
        try{
            JSONObject object = new JSONObject();
            object.put("Profession", edtProff.getText().toString());
            object.put("Frist_Name", edtFirstName.getText().toString());
            object.put("Middle_Name", edtMiddleName.getText().toString());
            object.put("Last_Name", edtLastName.getText().toString());
            object.put("Email_Address_1", edtEmail1.getText().toString());
            object.put("Email_Address_2", edtEmail2.getText().toString());
            object.put("Email_Address_3", edtEmail3.getText().toString());
            object.put("Mobile_Phone_Number_1", edtMobile1.getText().toString());
            object.put("Mobile_Phone_Number_2", edtMobile2.getText().toString());
            object.put("Mobile_Phone_Number_3", edtMobile3.getText().toString());
            object.put("Land_Phone_Number", edtline.getText().toString());
            // getSelectedItem returns the adapter entry, so the gender sent is the text of the
            // male or female string resource.
            object.put("Gender", spinGender.getSelectedItem());
            object.put("Date_Of_Birth", Utils.getFormatDateAPI(edtBirthDate.getText().toString()));
            object.put("Address_Line_1", edtAddress1.getText().toString());
            object.put("Address_Line_2", edtAddress2.getText().toString());
            object.put("City", edtCity.getText().toString());
            object.put("State_Provice_Region", edtRegion.getText().toString());
            object.put("Country", edtCountry.getText().toString());
            object.put("Digital_Address", edtDigital.getText().toString());
            object.put("Facebook_Handle", edtFacebook.getText().toString());
            object.put("Twitter_Handle", edtTwitter.getText().toString());
            object.put("Instagram_Handle", edtInstagram.getText().toString());
            object.put("Linked_In_Handle", edtLinkedIn.getText().toString());
            object.put("WhatsApp_Number", edtWhatsApp.getText().toString());
            object.put("Skype_Handle", edtSkype.getText().toString());
            // Sent as 1 on every submit of this form.
            object.put("First_Login_Indicator", 1);


            HashMap<String, String> params = new HashMap<>();
            // The URL path carries the identifier from getLegal_Guardian_Identifier, and the body
            // entry carries the JSON text.
            params.put("url",  "https://api.school.example/legal_guardian/" + userPref.getLegal_Guardian_Identifier()  + "/update");
            params.put("body", object.toString());

            new ParseController(activity, ParseController.HttpMethod.PUT,
                    params, true, activity.getString(R.string.updating_profile), new ParseController.AsyncTaskCompleteListener() {
                @Override
                public void onSuccess(String result) {
                    Toast.makeText(activity, R.string.updated, Toast.LENGTH_LONG).show();
                    // A changed e-mail address requires logging in again with the new one
                    if(edtEmail1.getText().toString().equals(userPref.getParentEmail())){
                        // In this branch the address already equals the stored one, so this call
                        // writes the same value back.
                        userPref.setParentEmail(edtEmail1.getText().toString());
                        // When the address is unchanged, StartPage opens and this dialog is
                        // dismissed. The other branch dismisses it too; setLogin opens StartPage
                        // itself once it gets a non-empty token.
                        Intent intent = new Intent(activity, StartPage.class);
                        intent.putExtra("userId", String.valueOf(userPref.getUserId()));
                        activity.startActivity(intent);
                        dialog.dismiss();
                    }else {
                        // The new address must be stored before setLogin runs, because setLogin
                        // reads it to build the Basic credentials.
                        userPref.setParentEmail(edtEmail1.getText().toString());
                        setLogin(activity);
                        dialog.dismiss();
                    }
                }

                @Override
                public void onFailed(String result) {
                    // On failure the dialog stays open with the entered values, so the user can
                    // press submit again.
                    Toast.makeText(activity, R.string.unable_to_update, Toast.LENGTH_LONG).show();
                }
            });
        }catch (Exception e){
            // Reached when building the JSON body or starting the request throws.
            Toast.makeText(activity,  R.string.unable_to_update,
                    Toast.LENGTH_LONG).show();
            e.printStackTrace();
        }
    }

    /**
     * Logs in again with the stored e-mail and password. On success it stores the returned token,
     * user id, name and first school, then opens StartPage. It recreates userPref from its own
     * Activity, so it doesn't need an earlier dialog call.
     */
    public static void setLogin(Activity activity){
        userPref = new UserPreference(activity);
        String luser = userPref.getParentEmail();
        String lpass = userPref.getUserPassword();
        // Builds an HTTP Basic value from email:password. For example, a:b encodes to YTpi, giving
        // Basic YTpi. NO_WRAP stops Base64 from adding a line break that would split the header.
        // The value is stored with setBase64 and passed to ParseController under loginbase64.
        String loginbase64 = "Basic " + Base64.encodeToString((luser + ":" + lpass).getBytes(),
                Base64.NO_WRAP);
        userPref.setBase64(loginbase64);

        HashMap<String, String> params = new HashMap<>();
        params.put("url",  "https://api.school.example/token?detail=1");
        params.put("loginbase64", loginbase64);
        userPref.setUserPassword(lpass);
        new ParseController(activity, ParseController.HttpMethod.GET,
                params, true,  activity.getString(R.string.data_sync), new ParseController.AsyncTaskCompleteListener() {
            @Override
            public void onSuccess(String result) {
                try {
                    JSONObject object = new JSONObject(result);
                    HashMap<String, String> details = new HashMap<>();
                    details.put("userToken", object.getString("token"));
                    details.put("userUser_Identifier", object.getString("User_Identifier"));
                    details.put("userPhone1", object.getString("Mobile_Phone_Number_1"));
                    details.put("User_Full_Name", object.getString("User_Full_Name"));
                    details.put("schoolId", object.getString("School_Identifier"));

                    // School_Identifier holds a nested array. getString returns its JSON text,
                    // which is parsed again here. Only the first entry's School_Identifier is
                    // stored, as an int, and an empty array leaves the stored school id unchanged.
                    JSONArray schoolArray = new JSONArray(details.get("schoolId"));

                    if(schoolArray.length() > 0){
                        JSONObject school = schoolArray.getJSONObject(0);
                        userPref.setSchoolId(Integer.parseInt(school.getString("School_Identifier")));

                    }

                    String token = details.get("userToken");
                    // This id is parsed before the token check, so a non-numeric User_Identifier
                    // throws and shows failed_sync even when a token came back.
                    int userId = Integer.parseInt(details.get("userUser_Identifier"));
                    String phoneNumber = details.get("userPhone1");
                    String fullName = details.get("User_Full_Name");

                    // An empty token stores nothing and opens nothing, and no message is shown.
                    if(!token.isEmpty()){
                        userPref.setToken(token);
                        userPref.setUserId(userId);
                        userPref.setUserName(fullName);
                        userPref.setParentEmail(luser);
                        userPref.setUserPassword(lpass);
                        userPref.setLoginState("Logged in");

                        // The user id goes in as a string extra, the same form sendParent uses
                        // when it opens StartPage directly.
                        Intent intent = new Intent(activity, StartPage.class);
                        intent.putExtra("userId", String.valueOf(userId));
                        activity.startActivity(intent);
                        Toast.makeText(activity, R.string.synced,
                                Toast.LENGTH_LONG).show();
                    }
                }catch (Exception e){
                    e.printStackTrace();
                    // Any error in the token response shows failed_sync. Values already stored
                    // before the error, such as the school id, are not rolled back.
                    Toast.makeText(activity, R.string.failed_sync,
                            Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailed(String result) {
                // A failed token request leaves the Base64 value, and any new parent e-mail
                // written by sendParent, already stored.
                Toast.makeText(activity,  R.string.failed_sync,
                        Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Shows a two-option chooser and starts Digital_Payment or ActionMain for the chosen option.
     * The dialog isn't dismissed here, and layoutMain only supplies layout parameters to the
     * inflater.
     */
    public static void selectPayFees(final Activity activity, LinearLayout linearLayout){
        alert = new AlertDialog.Builder(activity);
        dialog = alert.create();
        userPref = new UserPreference(activity);
        LayoutInflater inflater = LayoutInflater.from(activity);
        View dialogView = inflater.inflate(R.layout.layout_select, linearLayout, false);
        RadioGroup radioGroup = dialogView.findViewById(R.id.radioMain);
        Button btnSubmit = dialogView.findViewById(R.id.btnSubmit);

        // 0 means no choice has been made yet. A checked id other than the two known radios leaves
        // the value unchanged.
        final int[] radio_id = {0};
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == R.id.radioPayBill){
                    radio_id[0] = 1;
                }else if (checkedId == R.id.radioShoolShop){
                    radio_id[0] = 2;
                }
            }
        });

        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no choice made, only a toast appears and the dialog stays open.
                if (radio_id[0] == 0){
                    Toast.makeText(activity, "Select an option", Toast.LENGTH_SHORT).show();
                }else if (radio_id[0] == 1){
                    activity.startActivity(new Intent(activity, Digital_Payment.class));
                }else if (radio_id[0] == 2){
                    activity.startActivity(new Intent(activity, ActionMain.class));
                }
            }
        });

        dialog.setView(dialogView);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * Shows the image at url with topic as its caption. A download button hands the same url to
     * ACTION_VIEW so that another app can open it.
     */
    public static void idMedia(final Activity activity, LinearLayout linearLayout, final String url, String topic){
        alert = new AlertDialog.Builder(activity);
        dialog = alert.create();
        userPref = new UserPreference(activity);
        LayoutInflater inflater = LayoutInflater.from(activity);
        View dialogView = inflater.inflate(R.layout.layout_id_view, linearLayout, false);
        TextView txtTopic = dialogView.findViewById(R.id.txtTopic);
        ImageView img = dialogView.findViewById(R.id.imgView);
        ImageView imgDownload = dialogView.findViewById(R.id.imgDownload);
        ProgressBar progressBar = dialogView.findViewById(R.id.progressBar);

        // Invalidating first drops any cached copy, and both NO_CACHE policies skip the caches, so
        // each opening fetches the image from the network again.
        Picasso.with(activity).invalidate(url);
        Picasso.with(activity).load(url)
                .networkPolicy(NetworkPolicy.NO_CACHE)
                .memoryPolicy(MemoryPolicy.NO_CACHE)
                .into(img, new Callback() {
            @Override
            public void onSuccess() {
                // The progress bar is hidden on both success and error, and only the error also
                // shows a toast.
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onError() {
                progressBar.setVisibility(View.GONE);
                Toast.makeText(activity, "Unable to load image", Toast.LENGTH_SHORT).show();
            }
        });

        txtTopic.setText(topic);


        imgDownload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uri.parse accepts any string. The app that handles ACTION_VIEW depends on the
                // url's scheme.
                Uri uri = Uri.parse(url);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                activity.startActivity(intent);
            }
        });

        dialog.setView(dialogView);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }
}
