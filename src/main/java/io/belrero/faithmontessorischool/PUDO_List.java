/*
 * Shows a list of responsible-person records for the guardian and school stored in UserPreference,
 * fetched from a REST endpoint and optionally narrowed by a date range and an allowed/not-allowed
 * status. On every resume, and on Submit, the shared arrayList and the row container are emptied,
 * then getPUDOList builds a GET URL from the stored identifiers and the current filter state. Its
 * success callback parses the JSON array into string maps, and setPudoList inflates one row per
 * map into linearLayout. Tapping a row leaves its picture in UserPreference, copies the other
 * fields into Intent extras and opens Update_DP_Person.
 */
package io.belrero.faithmontessorischool;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import io.belrero.faithmontessorischool.dialogues.Show_Me;
import io.belrero.faithmontessorischool.restapi.ParseController;
import io.belrero.faithmontessorischool.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class PUDO_List extends AppCompatActivity {

    /**
     * Supplies the school and guardian identifiers used in the request URL, and holds a tapped
     * row's picture for the next screen.
     */
    private UserPreference userPreference;
    /**
     * linearLayout receives one inflated row per record and is emptied before each reload; linDate
     * holds the date inputs and is shown only while the switch is on.
     */
    private LinearLayout linearLayout, linDate;
    private ImageView imgStart, imgEnd;
    private EditText edtStart, edtEnd;
    private Switch aSwitch;
    private Button submit;
    private Spinner spinStatus;
    /**
     * Value sent as the allowed query parameter; it stays empty until a status is picked, so the
     * request carries allowed= with no value.
     */
    private String pStatus= "";
    /**
     * Parsed records, one map of string values per JSON array entry. JSON nulls are stored as the
     * text "null". The network callback appends to this list and setPudoList draws it, so it must
     * be cleared before each request or rows appear twice.
     */
    private ArrayList<HashMap<String, String>> arrayList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pudo__list);

        userPreference = new UserPreference(this);

        linearLayout = findViewById(R.id.linPudoListMain);
        aSwitch = findViewById(R.id.switchPudoFilter);
        linDate = findViewById(R.id.linPDDateFilter);
        imgStart = findViewById(R.id.imgPDLStart);
        imgEnd = findViewById(R.id.imgPDLEnd);
        edtStart = findViewById(R.id.edtPDLStart);
        edtEnd = findViewById(R.id.edtPDLEnd);
        submit = findViewById(R.id.btnPDLSubmit);
        spinStatus = findViewById(R.id.spinPDLStatus);

        // The fields are prefilled with the current month's first and last dates, but these only
        // reach the request when the filter switch is on.
        edtStart.setText(Utils.getFirstDateofMonth());
        edtEnd.setText(Utils.getLastDateofMonth());

        getButtons();
    }

    private void getButtons() {

        // The switch only toggles the panel and its label; getPUDOList reads its checked state
        // again when the request is built.
        aSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    aSwitch.setText(getString(R.string.hideFilter));
                    linDate.setVisibility(View.VISIBLE);
                } else {
                    aSwitch.setText(getString(R.string.filterByDate));
                    linDate.setVisibility(View.GONE);
                }
            }
        });

        imgStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap builds a new picker and hands it the start field as its display target;
                // the end image does the same with edtEnd.
                DatePicker dialogDatePicker = new DatePicker();
                dialogDatePicker.setEditTextDisplay(edtStart);
                dialogDatePicker.show(getFragmentManager(), null);
            }
        });

        imgEnd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DatePicker dialogDatePicker = new DatePicker();
                dialogDatePicker.setEditTextDisplay(edtEnd);
                dialogDatePicker.show(getFragmentManager(), null);
            }
        });

        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both the list and the views are cleared first, because the success callback
                // appends to arrayList and setPudoList draws every entry in it.
                arrayList.clear();
                linearLayout.removeAllViews();
                getPUDOList();
            }
        });

        // Order matters: onItemSelected maps the positions to pStatus by index, so reordering
        // these entries changes the filter that is sent.
        List<String> listStatus = new ArrayList<>();
        listStatus.add(0, "Select Status");
        listStatus.add(1, "Allowed");
        listStatus.add(2, "Not Allowed");

        final ArrayAdapter<String> statusdataAdapter = new ArrayAdapter<>(
                this, R.layout.spinner_item, listStatus); //selected item will look like a spinner set from XML
        statusdataAdapter.setDropDownViewResource(R.layout.drop_down_layout);
        spinStatus.setAdapter(statusdataAdapter);

        spinStatus.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // For example, picking "Not Allowed" (position 2) makes the next request send
                // allowed=0, while "Select Status" sends allowed= with no value.
                if (position == 0) {
                    pStatus = "";
                } else if (position == 1) {
                    pStatus = "1";
                } else if (position == 2) {
                    pStatus = "0";
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * Builds the query from the stored identifiers and the current filter state, then passes it to
     * ParseController as a GET request whose response arrives in the listener below. Nothing else
     * is called on the controller here.
     */
    private void getPUDOList() {

        String startDate = "", endDate = "";
        // With the switch off, both dates stay empty, so start_date= and end_date= are sent
        // without values and the text in the date fields is ignored.
        if (aSwitch.isChecked()) {
            startDate = Utils.getFormatDateAPI(edtStart.getText().toString());
            endDate = Utils.getFormatDateAPI(edtEnd.getText().toString());
        }

        String pUrl = "https://api.school.example/responsible_person?school_id=" + userPreference.getSchoolId()
                + "&legal_guardian_id=" + userPreference.getLegal_Guardian_Identifier()
                + "&start_date=" + startDate + "&end_date=" + endDate + "&status=Active"
                + "&allowed=" + pStatus + "&detail=1";

        // ParseController takes the request address from the "url" entry of this map.
        Map<String, String> pMap = new HashMap<>();
        pMap.put("url", pUrl);

        ParseController pController = new ParseController(this, ParseController.HttpMethod.GET,
                pMap, true, "Loading....", new ParseController.AsyncTaskCompleteListener() {
            @Override
            public void onSuccess(String result) {
                // An empty response body does nothing: no rows are drawn and no toast is shown.
                if (!result.equals("")) {
                    try {
                        // getString throws when a key is missing. That exception is caught below,
                        // so no rows are drawn for the whole response, even for entries parsed
                        // before it, and the no-details toast is shown. A JSON null comes back as
                        // the text "null", which is why later checks compare against "null".
                        JSONArray mArray = new JSONArray(result);

                        if (mArray.length() > 0) {
                            for (int i = 0; i < mArray.length(); i++) {

                                HashMap<String, String> map = new HashMap<>();
                                JSONObject mObj = mArray.getJSONObject(i);

                                // PUDO Details
                                map.put("pudoId", mObj.getString("Student_Pick_Up_Drop_Off_Identifier"));
                                map.put("isAllowed", mObj.getString("Pick_Up_Allowed"));
                                map.put("passcode", mObj.getString("Pass_Code"));

                                // Person Details
                                map.put("idCardType", mObj.getString("Responsible_Person_Card_Type"));
                                map.put("idCard", mObj.getString("Responsible_Person_Card"));
                                map.put("fname", mObj.getString("First_Name"));
                                map.put("mname", mObj.getString("Middle_Name"));
                                map.put("lname", mObj.getString("Last_Name"));
                                map.put("email", mObj.getString("Email"));
                                map.put("phone", mObj.getString("Mobile_Phone_Number"));
                                // These fields use optString, so a missing key gives an empty
                                // string instead of stopping the parse; the getString fields
                                // remain required.
                                map.put("image", mObj.optString("Responsible_Person_Picture"));

                                map.put("type", mObj.optString("Pick_Up_Drop_Off_Type"));
                                map.put("startDate", mObj.optString("Pick_Up_Drop_Off_Start_Date"));
                                map.put("endDate", mObj.optString("Pick_Up_Drop_Off_End_Date"));
                                map.put("status", mObj.optString("Responsible_Person_Status"));
                                map.put("studId", mObj.optString("Student_Identifier"));
                                map.put("personId", mObj.getString("Person_Identifier"));

                                map.put("qrUrl", mObj.getString("QR_Code_Image_S3_URL"));
                                map.put("idUrl", mObj.getString("Identification_Card_Image_S3_URL"));

                                arrayList.add(map);
                            }
                        }

                        // An empty array leaves arrayList empty, so no rows are drawn and no toast
                        // is shown.
                        if (arrayList.size() > 0) {
                            setPudoList();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(PUDO_List.this, R.string.no_details_found, Toast.LENGTH_LONG).show();
                    }
                }
            }

            // No message is shown here, and because the caller already emptied arrayList and
            // linearLayout, the screen stays blank after a failed request.
            @Override
            public void onFailed(String result) {

            }
        });
    }

    /**
     * Draws every map in arrayList as a row, so it relies on the list having been cleared before
     * the latest fetch.
     */
    private void setPudoList() {

        LayoutInflater inflater = LayoutInflater.from(this);

        for (int i = 0; i < arrayList.size(); i++) {
            // Inflating against the container without attaching gives the row the container's
            // layout params; the row is attached later by addView at the end of the loop.
            View view = inflater.inflate(R.layout.layout_pudo_list, linearLayout, false);

            ImageView imgPic = view.findViewById(R.id.imgPudoListPic);
            final ImageView imgId = view.findViewById(R.id.imgId);
            final ImageView imgQr = view.findViewById(R.id.imgQr);
            TextView txtName = view.findViewById(R.id.txtPudoListName);
            TextView txtPhone = view.findViewById(R.id.txtPudoListPhone);
            TextView txtCode = view.findViewById(R.id.txtPudoListCode);
            TextView txtEmail = view.findViewById(R.id.txtPudoListEmail);
            TextView txtAllow = view.findViewById(R.id.txtPudoListAllow);
            Switch sAllow = view.findViewById(R.id.switchAllow);

            // Declared final so each click listener below captures this row's own map.
            final HashMap<String, String> map = arrayList.get(i);

            String name = "";
            // Example: first F, middle "null", last L gives "F L", while middle M gives "F M L";
            // an empty middle name is treated the same as "null".
            if (map.get("mname").toLowerCase().equals("null") ||
                    map.get("mname").isEmpty()) {
                name = map.get("fname") + " " + map.get("lname");
            } else {
                name = map.get("fname") + " " + map.get("mname") + " " + map.get("lname");
            }

            // set id card
            if (!map.get("idUrl").equals("null")) {
                imgId.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Tapping passes the row's URL and a caption to Show_Me.idMedia, anchored
                        // on linearLayout; when there is no URL the icon is hidden instead.
                        Show_Me.idMedia(PUDO_List.this, linearLayout, map.get("idUrl"), "ID CARD");
                    }
                });
            } else {
                imgId.setVisibility(View.GONE);
            }

            // set QR Code
            if (!map.get("qrUrl").equals("null")) {
                imgQr.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Show_Me.idMedia(PUDO_List.this, linearLayout, map.get("qrUrl"), "QR CODE");
                    }
                });
            } else {
                imgQr.setVisibility(View.GONE);
            }

            // set Pass Code
            if (map.get("passcode").toLowerCase().equals("null") ||
                    map.get("passcode").isEmpty()) {
                txtCode.setVisibility(View.GONE);
            } else {
                txtCode.setText("Passcode - " + map.get("passcode"));
            }

            // set Status
            String status = "";
            // Any value other than "1" or "0" leaves the status text empty.
            if (map.get("isAllowed").equals("1")) {
                status = "Allow Pick Up/Drop Off";
            } else if (map.get("isAllowed").equals("0")) {
                status = "Don't allow Pick/Drop Off";
            }

            txtName.setText(name);
            txtPhone.setText("Phone Number - " + map.get("phone"));
            txtEmail.setText("Email - " + map.get("email"));
            txtAllow.setText(status);
            // The allow switch in the row layout is always hidden on this screen, so the value
            // appears only as text.
            sAllow.setVisibility(View.GONE);

            // set Image
            if (!map.get("image").toLowerCase().equals("null") &&
                    !map.get("image").isEmpty()) {
                // If decoding returns null, the row keeps the layout's default picture.
                Bitmap b = Constant.decodeBase64(map.get("image"));
                if (b != null) {
                    imgPic.setImageBitmap(b);
                }
            }

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // check image and store it in the user preferences
                        if (!map.get("image").toLowerCase().equals("null") &&
                                !map.get("image").isEmpty()) {
                            userPreference.setPicture(map.get("image"));
                        } else {
                            // Writing an empty string overwrites any picture stored when an
                            // earlier row was tapped.
                            userPreference.setPicture("");
                        }

                        // The picture goes through UserPreference rather than the extras, and
                        // qrUrl and idUrl are not passed on.
                        Intent intent = new Intent(PUDO_List.this, Update_DP_Person.class);
                        try {
                            intent.putExtra("fname", map.get("fname"));
                            intent.putExtra("mname", map.get("mname"));
                            intent.putExtra("lname", map.get("lname"));
                            intent.putExtra("pudoId", map.get("pudoId"));
                            intent.putExtra("isAllowed", map.get("isAllowed"));
                            intent.putExtra("passcode", map.get("passcode"));
                            intent.putExtra("idCardType", map.get("idCardType"));
                            intent.putExtra("idCard", map.get("idCard"));
                            intent.putExtra("email", map.get("email"));
                            intent.putExtra("phone", map.get("phone"));
                            intent.putExtra("type", map.get("type"));
                            intent.putExtra("startDate", map.get("startDate"));
                            intent.putExtra("endDate", map.get("endDate"));
                            intent.putExtra("status", map.get("status"));
                            intent.putExtra("studId", map.get("studId"));
                            intent.putExtra("personId", map.get("personId"));
                            startActivity(intent);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });
            linearLayout.addView(view); // add row into the list layout
        }
    }

    @Override
    protected void onResume() {
        // Runs on every resume, including the first one after onCreate and each return from
        // Update_DP_Person, so the list is always fetched again; clearing first stops rows from
        // being duplicated.
        arrayList.clear();
        linearLayout.removeAllViews();
        getPUDOList();
        super.onResume();
    }
}
