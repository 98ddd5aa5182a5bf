/*
 * Lets the user pay a student bill through one of the school's active payment providers, by mobile
 * money or by card, and can also record an excess amount as an advance payment. onCreate binds the
 * views, fills the form from UserPreference and starts several asynchronous look-ups: currency,
 * guardian phone numbers, providers, school bank accounts, invoice items and the revenue account.
 * Their callbacks fill shared fields such as currId, glAccountID, arrayList, listBank and
 * lineBody. The submit handler checks the form by provider type and name, then builds a ledger
 * entry in paymentJSON, or for an excess payment builds advanceJson through overPay and
 * createAdvance. It posts that entry to the endpoint chosen by sendPayment, sendVodafone,
 * sendAirtelTigo, sendInterPayPayment or sendCard. For a card, a hidden form that submits itself
 * is loaded in a WebView, and when the gateway redirects back, cardPaymentCallBack records the
 * outcome with two more requests.
 */
package io.belrero.faithmontessorischool;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.google.firebase.iid.FirebaseInstanceId;

import io.belrero.faithmontessorischool.dialogues.MoMo_Dialogue;
import io.belrero.faithmontessorischool.restapi.ParseController;
import io.belrero.faithmontessorischool.utils.BasicFunctions;
import io.belrero.faithmontessorischool.utils.SearchAll;
import io.belrero.faithmontessorischool.utils.Utils;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Make_Digital_Payment extends AppCompatActivity {
    /**
     * Starts with the text of userPreference.getVar2() and is read as Payment_Amount by every
     * request builder. Its text watcher, added in setServiceProvider, recomputes charge, total and
     * price on each edit, and the fee is never added into this text.
     */
    private EditText firstAmount;
    private TextView firstDesc;
    private TextView name;
    private EditText phoneNumber;
    /**
     * Its text is sent as Transaction_Fee, so its format depends on which code wrote it last.
     * Picking a provider writes it through dy, giving "50.00" for a fee of 50. The amount watcher
     * writes Double.toString, giving "50.0".
     */
    private TextView charge;
    private TextView total;
    private TextView mainAmount;
    private TextView mainDesc;
    private Spinner spinPayType;
    private Spinner spinTel;
    private Button submit;
    private TextView extraCharge;
    private LinearLayout linMain;
    private LinearLayout linCard;
    private LinearLayout linPhone;
    private UserPreference userPreference;
    /**
     * Holds the active providers as maps, in the same order as the spinner entries after the
     * prompt row. Spinner position p reads arrayList.get(p - 1). getServiceProvider appends to it
     * without clearing, and onCreate calls getServiceProvider once.
     */
    private ArrayList<HashMap<String, String>> arrayList = new ArrayList<>();
    /**
     * Parallel to listBank: the label at index i of listBank was built from the account at index i
     * here. preparePaymentJSON and createAdvance match on the label, then read the
     * School_Bank_Account_Identifier from this list at the same index.
     */
    private ArrayList<HashMap<String, String>> listOfBankAccount = new ArrayList<>();

    /**
     * Line items for an advance payment, one map per invoice-item row, or a single map on the path
     * that skips item choice. getTotal sums it, cleanBody drops the unchecked rows, createAdvance
     * turns it into the "items" array, and each successful send clears it.
     */
    private ArrayList<HashMap<String, String>> returnArray = new ArrayList<>();
    /**
     * Provider id from the selected spinner row. It stays 0 until a provider is picked and goes
     * back to 0 when the prompt row is picked.
     */
    private int serviceId = 0;
    /**
     * Null until a provider row is picked, and the submit handler refuses to go on while it is
     * null. Picking the prompt row again does not reset it.
     */
    private String providerType;
    /**
     * Parsed from the provider's maxFee and multiplied directly by the amount, with no division by
     * 100. A value of 0.02 on 500 gives a fee of 10.0. Before any provider is chosen it is 0, so
     * the fee is 0.
     */
    private double transPercentage = 0;
    private String min_trans_fee;
    private String max_trans_fee;
    private Thread mSplashThread;

    private EditText cardNumber;
    private EditText cardCVV;
    private EditText cardYear;
    private EditText cardMonth;
    private EditText cardname;
    private String providerName;
    /**
     * Amount plus fee once a provider is chosen or the amount changes, starting as the stored bill
     * amount from setField. The card branch rejects a zero value. sendCardDetails puts this number
     * into the signature, the request copy and the form's amount field.
     */
    private Double price;
    private String providerPortal;
    private ImageView imgCard;

    /**
     * Card brand found from the leading digits of the card number, or "" when the digits match
     * neither brand. A card submit is refused while it is blank, and sendCard sends it as
     * Payment_Mode.
     */
    private String visaMasterCard = "";
    private LinearLayout linVoucher;
    private EditText voucherCode;
    private AlertDialog dialogs;

    private TextView feeLink;
    private TextView tvSuccess;
    private TextView tvRefNum;

    /**
     * Three panels share the screen: the payment form, the gateway WebView and the result panel.
     * sendCardDetails shows only the WebView, and onPageFinished switches to the result panel when
     * the return address loads.
     */
    private LinearLayout linMainAct;
    private LinearLayout linWebAct;
    private LinearLayout linSuccessAct;
    private WebView webSite;
    /**
     * Set from the provider's web-portal field in sendCard, just before sendCardDetails uses it as
     * the key for every Utils.encryptText call.
     */
    private String key = "";
    private TextView txtBillAmount;
    private TextView txtDesc;
    /**
     * Copy of the values posted to the card gateway. cardPaymentCallBack writes its text into the
     * request/response log it sends to the backend.
     */
    private JSONObject requestObj;
    /**
     * Text after the last dash of the card order id. cardPaymentCallBack converts it with
     * Integer.valueOf, and any non-numeric text stops the callback inside its catch.
     */
    private String externalPaymentID;
    /**
     * Instructions text of the selected provider. Both mobile-money success dialogs treat "" and
     * the text "null" in any case as absent. In sendPayment that case falls back to built-in
     * approval steps; in sendInterPayPayment it falls back to the server message.
     */
    private String instruct = "";
    private List<String> listBank = new ArrayList<>();
    /**
     * Guard so the return-address handling runs once. onPageFinished can fire several times for
     * the same redirect, and cardPaymentCallBack clears this flag before it sends anything.
     */
    private boolean isFirstCall = true;
    /**
     * Two decimals with grouping separators, so 1234.5 becomes "1,234.50" with the symbols of the
     * default locale. getTotal and the setLine comparison both format through it, so their strings
     * can be compared directly.
     */
    private DecimalFormat dy = new DecimalFormat("###,###,###,##0.00");
    private LinearLayoutManager linearLayoutManager;
    private TextView lineTotal;
    private Button lineSubmit;
    /**
     * Raw invoice-item response stored by getLine and parsed again by showLine and setNormId each
     * time they run. It stays null until that request answers.
     */
    private String lineBody;
    /**
     * One-element array holding the advance ledger entry built by createAdvance. When checker is
     * "1", every sender puts it in External_Transaction_Body in place of paymentJSON.
     */
    private JSONArray advanceJson;
    /**
     * Set to "1" once the user accepts an excess payment in overPay, which makes the senders use
     * advanceJson. It goes back to "0" when the user chooses to edit the amount instead.
     */
    private String checker = "0";
    /**
     * Identifier of the invoice item named exactly "Advance Payment", found by showLine or
     * setNormId. Every advance line item is booked against it.
     */
    private String advanceId="";
    /**
     * Sent as External_Transaction_Type. The advance branches of the submit handler switch it to
     * "Advance Payment" before overPay runs.
     */
    private String transType="General Ledger";
    /**
     * Currency id put in every request. It stays "" until the stored value or getCurrency supplies
     * one, and the submit handler refuses to go on while it is empty.
     */
    private String currId="";
    private String gl_account_Id = "0";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_make__digital__payment);
        userPreference = new UserPreference(this);
        firstAmount = findViewById(R.id.edtMDgAmount);
        firstDesc = findViewById(R.id.txtMDgDesc);
        name = findViewById(R.id.txtMDgName);
        phoneNumber = findViewById(R.id.txtMDgPhoneNum);
        mainAmount = findViewById(R.id.txtMDgAmt);
        mainDesc = findViewById(R.id.txtMDgDescPay);
        charge = findViewById(R.id.txtMDgBillCharge);
        total = findViewById(R.id.txtMDgBillTotal);
        spinPayType = findViewById(R.id.spinMDgPaymentType);
        spinTel = findViewById(R.id.spinSelectPhone);
        submit = findViewById(R.id.btnMDgSubmit);
        extraCharge = findViewById(R.id.txtdgMessage);
        linMain = findViewById(R.id.linMakePayMain);
        linCard = findViewById(R.id.linMDGCardNum);
        linPhone = findViewById(R.id.linMDGPhoneNum);


        cardNumber = findViewById(R.id.txtMDgCardNum);
        cardMonth = findViewById(R.id.txtMDgCardMonth);
        cardYear = findViewById(R.id.txtMDgCardYear);
        cardCVV = findViewById(R.id.txtMDgCardCVV);
        cardname = findViewById(R.id.txtMDgCardName);
        imgCard = findViewById(R.id.imgMDGCard);

        linVoucher = findViewById(R.id.linVoucher);
        voucherCode = findViewById(R.id.edtMDgVoucherCode);
        feeLink = findViewById(R.id.txtFeeLink);
        tvSuccess = findViewById(R.id.txtSuccessMess);
        tvRefNum = findViewById(R.id.txtRefId);


        linMainAct = findViewById(R.id.linMDGMain);
        linWebAct = findViewById(R.id.linMDGWeb);
        linSuccessAct = findViewById(R.id.linMDGSuccess);

        webSite = findViewById(R.id.webViewMDGPay);
        txtBillAmount = findViewById(R.id.txtBillAmount);
        txtDesc = findViewById(R.id.txtDesc);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        // A stored currency id is used at once; otherwise getCurrency fills currId later from its
        // response.
        if(!userPreference.getVar5().equals("")){
        currId = userPreference.getVar5();
        }else {
            getCurrency();
        }

        // setField writes the amount before setServiceProvider attaches the amount watcher, which
        // only happens after the provider request answers. So no fee is computed here; the first
        // fee appears when a provider is picked.
        setField();
        // These calls all start asynchronous requests. Their callbacks can arrive in any order,
        // and each one fills its own fields.
        getParentProfile();
        getServiceProvider();
        getButtons();
        getSchoolBankAccount();
        getLine();

        View search = findViewById(R.id.dashBoardSearch);

        final TextView title = findViewById(R.id.txtTitleText);
        title.setText("School Fees Payment");

        search.setOnClickListener(v -> {
            SearchAll.searchButtons(Make_Digital_Payment.this, linMain);
        });

        if (userPreference.getDoAdvance()){
            txtBillAmount.setText("Amount");
            txtDesc.setText("Description");
        }

        // A GL account id passed directly as an extra takes priority. Otherwise the
        // GL_Account_Type_Identifier entry of a passed finMap is used.
        Intent intent = getIntent();
        if(intent != null){
            if(intent.hasExtra("GL_Account_Type_Identifier")) {
                glAccountID = intent.getStringExtra("GL_Account_Type_Identifier");
            }else if (intent.hasExtra("finMap")){
                HashMap<String,String> finMap =  (HashMap<String, String>) intent.getSerializableExtra("finMap");
                glAccountID = finMap.get("GL_Account_Type_Identifier");
            }
        }else {
            getAccountType();
        }

        // When no extra supplied an account, the school's default revenue account is fetched.
        // showLine and setNormId can also fill glAccountID from the advance item while it is still
        // "0".
        if(glAccountID.equals("0")){
            getAccountType();
        }
    }


    /**
     * Ledger account id parsed with Integer.parseInt in preparePaymentJSON and createAdvance. It
     * starts at "0" and is replaced by intent extras, getAccountType, or the advance item's
     * account.
     */
    private String glAccountID = "0";

    /**
     * Wires the fee-information link, the submit validation chain and the card-brand detector on
     * the card-number field.
     */
    private void getButtons() {
        feeLink.setOnClickListener(v -> {
            Uri uri = Uri.parse("https://fees-info.example/transaction-fees");
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(intent);
        });

        // Each click walks one chain of checks. The first check that fails shows its message and
        // ends the click; only when every check passes does a request get built and sent. The
        // amount, provider and currency checks come first, then the checks for the provider type.
        submit.setOnClickListener(v -> {
            if (firstAmount.getText().toString().isEmpty()) {
                Toast.makeText(this, "Enter amount", Toast.LENGTH_SHORT).show();
            }else if (firstAmount.getText().toString().equals("0") || firstAmount.getText().toString().equals("."))
            {
                Toast.makeText(this, "Enter amount", Toast.LENGTH_SHORT).show();
            } else if (providerType == null) {
                Toast.makeText(this, R.string.selectPayTypes, Toast.LENGTH_LONG).show();
            } else if (currId.isEmpty()) {
                // The currency look-up has not answered yet, and the ledger entry needs its id.
                Toast.makeText(this, R.string.loading, Toast.LENGTH_SHORT).show();
            } else if (providerType.equals("Mobile Money")) {
                // The mobile-money branch is chosen by a case-insensitive substring of the
                // provider name, tested in this order: sendPayment, then sendVodafone, then
                // sendAirtelTigo, with sendInterPayPayment for any other name. All four use the
                // same sequence: provider and phone checks, then advance mode, then the bill cap,
                // then the send.
                if (providerName.toUpperCase().contains("MTN")) {
                    // The provider spinner is tested by comparing its text with the prompt string,
                    // so the prompt row counts as no choice.
                    if (spinPayType.getSelectedItem().toString().equals(getString(R.string.selectPayType))) {
                        Toast.makeText(this, R.string.selectPayTypes, Toast.LENGTH_LONG).show();
                    } else if (spinTel.getSelectedItemId() == 0 && phoneNumber.getText().toString().isEmpty()) {
                        Toast.makeText(this, R.string.selectPhone, Toast.LENGTH_LONG).show();
                    } else if (phoneNumber.getText().toString().isEmpty() || phoneNumber.getText().toString().equals("")) {
                        Toast.makeText(this, R.string.selectPhone, Toast.LENGTH_LONG).show();
                    }else if(userPreference.getDoAdvance()){
                        transType = "Advance Payment";
                        overPay("MTN");
                    } else if (Double.parseDouble(userPreference.getVar2()) < Double.parseDouble(firstAmount.getText().toString())) {
                        // Outside advance mode the entered amount may not exceed the stored bill
                        // amount, but a smaller amount goes through. With a bill of 500, entering
                        // 600 stops here while 300 is sent.
                        Toast.makeText(this, R.string.payGreaterbill, Toast.LENGTH_LONG).show();
                    } else {
                        // Submit is made unclickable before sending so a second tap cannot post
                        // the same payment again. The send's failure paths make it clickable
                        // again.
                        submit.setClickable(false);
                        preparePaymentJSON();
                        sendPayment();
                    }
                } else if (providerName.toUpperCase().contains("VODAFONE")) {
                    if (spinPayType.getSelectedItem().toString().equals(getString(R.string.selectPayType))) {
                        Toast.makeText(this, R.string.selectPayTypes, Toast.LENGTH_LONG).show();
                    } else if (spinTel.getSelectedItemId() == 0 && phoneNumber.getText().toString().isEmpty()) {
                        Toast.makeText(this, R.string.selectPhone, Toast.LENGTH_LONG).show();
                    } else if (phoneNumber.getText().toString().isEmpty() || phoneNumber.getText().toString().equals("")) {
                        Toast.makeText(this, R.string.selectPhone, Toast.LENGTH_LONG).show();
                    } else if (phoneNumber.getText().toString().substring(0, 1).equalsIgnoreCase("0")) {
                        // This branch wants the number in international form, so a leading 0 is
                        // refused here. The sendAirtelTigo branch has no such check because that
                        // sender rewrites a leading 0 itself.
                        Utils.showAlert(this, "Alert", "Number should be in International Format.\neg. +23324XXXXXXX");
                    } else if (voucherCode.getText().toString().isEmpty()) {
                        // This branch needs a voucher code. With the field empty, the user is
                        // asked whether to see how to get one, and "Yes" opens
                        // MoMo_Dialogue.showVodaCashDetails.
                        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setTitle("Alert");
                        builder.setMessage("You need a Vodafone voucher code to continue. Do you want to view how it is done?");
                        builder.setPositiveButton("Yes", (dialog, which) -> {
                            MoMo_Dialogue.showVodaCashDetails(Make_Digital_Payment.this, linMain);
                            dialog.dismiss();
                        });

                        builder.setNegativeButton("No", (dialog, which) -> {
                            dialog.dismiss();
                        });
                        builder.show();
                    }else if(userPreference.getDoAdvance()){
                        transType = "Advance Payment";
                        overPay("Vodafone");
                    }else if (Double.parseDouble(userPreference.getVar2()) < Double.parseDouble(firstAmount.getText().toString())) {
                        Toast.makeText(this, R.string.payGreaterbill, Toast.LENGTH_LONG).show();
                    } else {
                        submit.setClickable(false);
                        preparePaymentJSON();
                        sendVodafone();
                    }
                } else if (providerName.toUpperCase().contains("AIRTELTIGO")) {
                    // Same checks as the sendPayment branch, with no international-format check,
                    // since sendAirtelTigo converts a leading 0 itself.
                    if (spinPayType.getSelectedItem().toString().equals(getString(R.string.selectPayType))) {
                        Toast.makeText(this, R.string.selectPayTypes, Toast.LENGTH_LONG).show();
                    } else if (spinTel.getSelectedItemId() == 0 && phoneNumber.getText().toString().isEmpty()) {
                        Toast.makeText(this, R.string.selectPhone, Toast.LENGTH_LONG).show();
                    } else if (phoneNumber.getText().toString().isEmpty() || phoneNumber.getText().toString().equals("")) {
                        Toast.makeText(this, R.string.selectPhone, Toast.LENGTH_LONG).show();
                    } else if(userPreference.getDoAdvance()){
                        transType = "Advance Payment";
                        overPay("AIRTELTIGO");
                    }else if (Double.parseDouble(userPreference.getVar2()) < Double.parseDouble(firstAmount.getText().toString())) {
                        Toast.makeText(this, R.string.payGreaterbill, Toast.LENGTH_LONG).show();
                    } else {
                        submit.setClickable(false);
                        preparePaymentJSON();
                        sendAirtelTigo();
                    }
                } else {
                    // Any mobile-money provider whose name matches none of the three tokens lands
                    // here and is sent through sendInterPayPayment.
                    if (spinPayType.getSelectedItem().toString().equals(getString(R.string.selectPayType))) {
                        Toast.makeText(this, R.string.selectPayTypes, Toast.LENGTH_LONG).show();
                    } else if (spinTel.getSelectedItemId() == 0 && phoneNumber.getText().toString().isEmpty()) {
                        Toast.makeText(this, R.string.selectPhone, Toast.LENGTH_LONG).show();
                    } else if (phoneNumber.getText().toString().isEmpty() || phoneNumber.getText().toString().equals("")) {
                        Toast.makeText(this, R.string.selectPhone, Toast.LENGTH_LONG).show();
                    } else if (phoneNumber.getText().toString().substring(0, 1).equalsIgnoreCase("0")) {
                        Utils.showAlert(this, "Alert", "Number should be in International Format.\neg. +23324XXXXXXX");
                    }else if(userPreference.getDoAdvance()){
                        transType = "Advance Payment";
                        overPay("");
                    } else if (Double.parseDouble(userPreference.getVar2()) < Double.parseDouble(firstAmount.getText().toString())) {
                        Toast.makeText(this, R.string.payGreaterbill, Toast.LENGTH_SHORT).show();
                    } else {
                        submit.setClickable(false);
                        preparePaymentJSON();
                        sendInterPayPayment();
                    }
                }
            } else if (providerType.equals("Card")) {
                // The card branch has no advance path. It checks, in order: provider, phone, the
                // bill cap, price, card number, phone format, detected brand, name, expiry month,
                // expiry year and CVV.
                if (spinPayType.getSelectedItem().toString().equals(getString(R.string.selectPayType))) {
                    Toast.makeText(this, R.string.selectPayTypes, Toast.LENGTH_LONG).show();
                } else if (spinTel.getSelectedItemId() == 0 && phoneNumber.getText().toString().isEmpty()) {
                    Toast.makeText(this, R.string.selectPhone, Toast.LENGTH_LONG).show();
                } else if (phoneNumber.getText().toString().isEmpty() || phoneNumber.getText().toString().equals("")) {
                    Toast.makeText(this, R.string.selectPhone, Toast.LENGTH_LONG).show();
                } else if (Double.parseDouble(userPreference.getVar2()) < Double.parseDouble(firstAmount.getText().toString())) {
                    Utils.showAlert(this, "Alert", getString(R.string.payGreaterbill));
                } else if (price == 0) {
                    // price includes the fee once a provider is chosen, so this catches a zero
                    // amount even though the earlier "0" text test passed.
                    Utils.showAlert(this, "Alert", "Amount Cannot be Zero");
                } else if (cardNumber.getText().toString().length() == 0) {
                    Utils.showAlert(this, "Alert", "Enter a Visa or Master Card Number");
                } else if (phoneNumber.getText().toString().substring(0, 1).equalsIgnoreCase("0")) {
                    Utils.showAlert(this, "Alert", "Number should be in International Format.\neg. +23324XXXXXXX");
                } else if (visaMasterCard.trim().length() == 0) {
                    Utils.showAlert(this, "Alert", "Please use Visa or MasterCard ");
                } else if (cardname.getText().toString().isEmpty()) {
                    Utils.showAlert(this, "Alert", "Please Card Name ");
                } else if (cardMonth.getText().toString().length() == 0) {
                    Utils.showAlert(this, "Alert", "Enter Card Expiry Month");
                } else if (cardYear.getText().toString().length() == 0) {
                    Utils.showAlert(this, "Alert", "Enter Card Expiry Yeat");
                } else if (cardCVV.getText().toString().length() == 0) {
                    Utils.showAlert(this, "Alert", "Exter Card CVV");
                } else {
                    // Unlike the mobile-money branches, submit stays clickable here.
                    // preparePaymentJSON must come first because sendCard puts paymentJSON in its
                    // body.
                    preparePaymentJSON();
                    sendCard();
                }
            }
        });

        // Recomputes the brand after every edit. A leading 4 means Visa. A two-digit prefix from
        // 51 to 55 means MasterCard. Anything else clears the brand and the logo. So "4" gives
        // Visa, "53" gives MasterCard, "36" gives none, and a lone "5" gives none until a second
        // digit arrives.
        cardNumber.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {


            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String processVisa = s.toString().trim();

                // Detect the card brand from the leading digits
                if (processVisa.length() == 1) {
                    String digitVal = processVisa.substring(0, 1);
                    if (Integer.valueOf(digitVal) == 4) {
                        imgCard.setImageResource(R.drawable.visa);
                        visaMasterCard = "Visa Card";
                    } else {
                        imgCard.setImageBitmap(null);
                        visaMasterCard = "";
                    }
                } else if (processVisa.length() > 1) {
                    // With two or more digits, the first digit is tested before the two-digit
                    // prefix, so "45" is Visa even though it would not pass the MasterCard range
                    // test anyway.
                    String digitVal = processVisa.substring(0, 1);
                    String digitVal2 = processVisa.substring(0, 2);
                    if (Integer.valueOf(digitVal) == 4) {
                        imgCard.setImageResource(R.drawable.visa);
                        visaMasterCard = "Visa Card";
                    } else if ((Integer.valueOf(digitVal2) >= 51)
                            && (Integer.valueOf(digitVal2) <= 55)) {
                        imgCard.setImageResource(R.drawable.mastercard_logo);
                        visaMasterCard = "Master Card";
                    } else {
                        visaMasterCard = "";
                        imgCard.setImageBitmap(null);
                    }
                }
            }
        });
    }

    /**
     * Loads the school's bank accounts and builds a display label for each one. The label is
     * Bank_Account_Name when BasicFunctions.getText of it has non-blank text, and Bank_Name
     * otherwise.
     */
    private void getSchoolBankAccount() {
        listOfBankAccount.clear();
        listBank.clear();

        HashMap<String, String> map = new HashMap<>();
        String url = "https://api.payments-backend.example/school/school_bank_account?school_id=" + userPreference.getSchoolId();

        map.put("url", url);
        new ParseController(Make_Digital_Payment.this, ParseController.HttpMethod.GET, map, true,
                getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
            @Override
            public void onSuccess(String response) {
                try {
                    JSONArray jArray = new JSONArray(response);
                    for (int i = 0; i < jArray.length(); i++) {
                        HashMap<String, String> map = new HashMap<>();
                        JSONObject jObj = jArray.getJSONObject(i);
                        map.put("School_Bank_Account_Identifier", jObj.getString("School_Bank_Account_Identifier"));
                        map.put("Bank_Account_Name", jObj.getString("Bank_Account_Name"));
                        map.put("Mobile_Money_Number", jObj.getString("Mobile_Money_Number"));
                        map.put("Bank_Name", jObj.getString("Bank_Name"));
                        map.put("Currency_Identifier", jObj.getString("Currency_Identifier"));
                        listOfBankAccount.add(map);
                    }
                    // The labels are added in the same loop order as the accounts, which keeps the
                    // two lists aligned by index for the bank-account lookup in the payment
                    // builders.
                    if (listOfBankAccount.size() > 0) {
                        listBank.clear();
                        for (HashMap<String, String> map : listOfBankAccount) {
                            if (BasicFunctions.getText(map.get("Bank_Account_Name")).trim().length() > 0) {
                                listBank.add(map.get("Bank_Account_Name"));
                            } else {
                                listBank.add(map.get("Bank_Name"));
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailed(String error) {
                displayMessage(error);
            }
        });
    }

    private JSONObject paymentJSON;

    /**
     * Builds the standard ledger credit for the bill into the paymentJSON field. Amount is the
     * entered text without the fee. The entry is related to the bill in userPreference.getVar1()
     * as a partial payment.
     */
    private void preparePaymentJSON() {
        try {
            String remarks = mainDesc.getText().toString();
            String bankId = "";
            String cashAccount = "";
            String selectedPayType = spinPayType.getSelectedItem().toString();

            paymentJSON = new JSONObject();
            paymentJSON.put("Trasaction_Type", "Student Bill Payment");
            paymentJSON.put("Transaction_Description", remarks);
            paymentJSON.put("Amount", firstAmount.getText().toString());
            paymentJSON.put("Student_Identifier", userPreference.getStudentId());
            paymentJSON.put("School_Identifier", userPreference.getSchoolId());
            paymentJSON.put("Transaction_Scope", "student");
            paymentJSON.put("Debit_Credit_Type", "Credit");
            paymentJSON.put("Payer_Payee", userPreference.getUserFullName());
            paymentJSON.put("User_Identifier", userPreference.getUserId());
            paymentJSON.put("Created_By", userPreference.getUserId());
            paymentJSON.put("Updated_By", userPreference.getUserId());
            paymentJSON.put("Created_Datetime", Utils.getCurrentDate());
            paymentJSON.put("GL_Document_Type", "Bill Payment Signature Image");
            paymentJSON.put("GL_Document_Content", "");
            paymentJSON.put("Payment_Mode", selectedPayType);
            paymentJSON.put("Send_Notification", 1);

            // Picks the receiving account by label. The first label that contains the selected
            // provider name, ignoring case, wins and ends the loop. If none matches, the last
            // label containing "cash" is used, and "" when there is none. For labels [Main Cash,
            // Mobile Wallet X, Petty Cash], provider "Wallet X" picks the second account and
            // provider "Card" picks Petty Cash.
            for (int i = 0; i < listBank.size(); i++) {
                if (listBank.get(i).toLowerCase().contains(selectedPayType.toLowerCase())) {
                    bankId = listOfBankAccount.get(i).get("School_Bank_Account_Identifier");
                    break;
                } else if (listBank.get(i).toLowerCase().contains("cash")) {
                    cashAccount = listOfBankAccount.get(i).get("School_Bank_Account_Identifier");
                }
            }
            if (BasicFunctions.getText(bankId).trim().length() > 0) {
                paymentJSON.put("School_Bank_Account_Identifier", bankId);
            } else {
                paymentJSON.put("School_Bank_Account_Identifier", cashAccount);
            }

            JSONArray relationArray = new JSONArray();
            JSONObject relation = new JSONObject();
            // getVar1, currId and glAccountID are parsed as integers here. A non-numeric value
            // throws, the catch only prints it, and the sender that follows still runs with the
            // fields put so far.
            relation.put("Related_Transaction_To", Integer.parseInt(userPreference.getVar1()));
            relation.put("Relationship_Type", "Bill Partial Payment");
            paymentJSON.put("Currency_Identifier", Integer.parseInt(currId));
            relationArray.put(relation);
            paymentJSON.put("GL_Account_Type_Identifier", Integer.parseInt(glAccountID));
            paymentJSON.put("GL_Related_Transactions", relationArray);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Fills the amount, description and student name from the stored values. price starts at the
     * stored bill amount, before any fee is added.
     */
    private void setField() {
        linMain.setOnClickListener(v -> {

        });
        price = Double.parseDouble(userPreference.getVar2());
        firstAmount.setText(userPreference.getVar2());
        firstDesc.setText(userPreference.getVar4());
        name.setText(userPreference.getStudent_Name());
        mainAmount.setText(userPreference.getVar2());
        mainDesc.setText(userPreference.getVar4());
    }

    /**
     * Fetches the guardian record for the stored parent email, encoding the email into the query.
     * From each record it builds the phone spinner list, and the first phone also prefills the
     * phone field. With several records, each one replaces the spinner adapter, so the last
     * record's numbers are the ones shown.
     */
    private void getParentProfile() {
        HashMap<String, String> map = new HashMap<>();
        String url = "https://api.payments-backend.example/legal_guardian?email_address=" + Uri.encode(userPreference.getParentEmail());
        map.put("url", url);
        new ParseController(Make_Digital_Payment.this, ParseController.HttpMethod.GET, map, true,
                getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
            @Override
            public void onSuccess(String response) {
                try {
                    JSONArray jArray = new JSONArray(response);
                    if (jArray.length() > 0) {
                        for (int i = 0; i < jArray.length(); i++) {
                            JSONObject jObj = jArray.getJSONObject(i);
                            HashMap<String, String> parentsData = new HashMap<>();
                            parentsData.put("pfirstname", jObj.getString("Frist_Name"));
                            parentsData.put("pMiddleName", jObj.getString("Middle_Name"));
                            parentsData.put("pLastName", jObj.getString("Last_Name"));
                            parentsData.put("pEmail1", jObj.getString("Email_Address_1"));
                            parentsData.put("pEmail2", jObj.getString("Email_Address_2"));
                            parentsData.put("pEmail3", jObj.getString("Email_Address_3"));
                            parentsData.put("pPhone1", jObj.getString("Mobile_Phone_Number_1"));
                            parentsData.put("pPhone2", jObj.getString("Mobile_Phone_Number_2"));
                            parentsData.put("pPhone3", jObj.getString("Mobile_Phone_Number_3"));
                            parentsData.put("pLine", jObj.getString("Land_Phone_Number"));
                            parentsData.put("pProfession", jObj.getString("Profession"));
                            parentsData.put("pGender", jObj.getString("Gender"));
                            parentsData.put("pDOB", jObj.getString("Date_Of_Birth"));
                            parentsData.put("pAddress1", jObj.getString("Address_Line_1"));
                            parentsData.put("pAddress2", jObj.getString("Address_Line_2"));
                            parentsData.put("pCity", jObj.getString("City"));
                            parentsData.put("pRegion", jObj.getString("State_Provice_Region"));
                            parentsData.put("pCountry", jObj.getString("Country"));
                            parentsData.put("pLegal_Id", jObj.getString("Legal_Guardian_Identifier"));
                            parentsData.put("pPerson_Id", jObj.getString("Person_Identifier"));
                            parentsData.put("lg_identifier", jObj.getString("Legal_Guardian_Identifier"));

                            // Row 0 is a prompt, so real numbers start at position 1. This matches
                            // the getSelectedItemId() == 0 test in the submit handler, since the
                            // ids of an ArrayAdapter equal their positions.
                            List<String> phoneNum = new ArrayList<>();
                            phoneNum.add("Select Phone Number");
                            // JSONObject.getString turns a JSON null into the text "null", so that
                            // text is skipped along with empty values.
                            if (!parentsData.get("pPhone1").equals("null") && !parentsData.get("pPhone1").isEmpty()) {
                                phoneNum.add(parentsData.get("pPhone1"));
                                phoneNumber.setText(parentsData.get("pPhone1"));
                            }

                            if (!parentsData.get("pPhone2").equals("null") && !parentsData.get("pPhone2").isEmpty()) {
                                phoneNum.add(parentsData.get("pPhone2"));
                            }

                            if (!parentsData.get("pPhone3").equals("null") && !parentsData.get("pPhone3").isEmpty()) {
                                phoneNum.add(parentsData.get("pPhone3"));
                            }


                            ArrayAdapter<String> dataAdapter = new ArrayAdapter(Make_Digital_Payment.this, R.layout.spinner_item, phoneNum);

                            dataAdapter.setDropDownViewResource(R.layout.drop_down_layout);
                            spinTel.setAdapter(dataAdapter);
                            spinTel.setVisibility(View.VISIBLE);
                            // Picking a real number copies it into the editable phone field.
                            // Picking the prompt row leaves whatever the field already holds.
                            spinTel.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                @Override
                                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                                    if (position > 0) {
                                        phoneNumber.setText(spinTel.getSelectedItem().toString());
                                    }
                                }

                                @Override
                                public void onNothingSelected(AdapterView<?> parent) {

                                }
                            });
                        }
                    }
                } catch (Exception e) {
                    // A parse failure, such as a missing key in the record, is reported as having
                    // no phone numbers.
                    Toast.makeText(Make_Digital_Payment.this, R.string.noPhoneNums, Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailed(String error) {
                Toast.makeText(Make_Digital_Payment.this, R.string.noPhoneNums, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Posts a mobile-money request for the sendPayment branch. The body holds the provider,
     * amount, fee text, payer email, phone, school, currency and device token. The ledger entry
     * goes in External_Transaction_Body.
     */
    private void sendPayment() {
        try {
            JSONObject requestBody = new JSONObject();
            requestBody.put("Payment_Service_Provider_Identifier", serviceId);
            requestBody.put("Payment_Amount", firstAmount.getText().toString());
            requestBody.put("Transaction_Fee", charge.getText().toString());
            requestBody.put("Payment_Mode", providerName);
            requestBody.put("Payer_Payee", userPreference.getParentEmail());
            requestBody.put("Student_Identifier", userPreference.getStudentId());
            requestBody.put("Mobile_Money_Phone_Number", phoneNumber.getText().toString());
            requestBody.put("School_Identifier", userPreference.getSchoolId());
            requestBody.put("Currency_Identifier", currId);
            // In advance mode no bill is being paid, so the bill ledger id is left out.
            if(!userPreference.getDoAdvance()){
                requestBody.put("Student_Bill_General_Ledger_Identifier", userPreference.getVar1());
            }
            requestBody.put("Datetime", Utils.getCurrentDate());
            requestBody.put("Created_By",userPreference.getUserName());
            requestBody.put("Client_Application_Name", "gbook");
            requestBody.put("Device_ID", FirebaseInstanceId.getInstance().getToken());


            JSONArray jArray=new JSONArray();
            // On the advance path the body carries advanceJson and transType. Otherwise it carries
            // paymentJSON wrapped in a one-element array and has no External_Transaction_Type key
            // at all.
            if(checker.equals("1")){
                requestBody.put("External_Transaction_Type",transType);
                requestBody.put("External_Transaction_Body",advanceJson);
            }else {
                jArray.put(paymentJSON);
                requestBody.put("External_Transaction_Body",jArray);
            }
            HashMap<String, String> map = new HashMap<>();
            String url = "https://api.payments-backend.example/mtn_mobile_money";
            map.put("url", url);
            map.put("body", requestBody.toString());
            new ParseController(Make_Digital_Payment.this, ParseController.HttpMethod.POST, map, true,
                    "Sending......", new ParseController.AsyncTaskCompleteListener() {
                @Override
                public void onSuccess(String response) {
                    try {
                        JSONObject json = new JSONObject(response);
                        String message = json.optString("message");
                        // The server's reply text is read from "message" first, then from
                        // "Message" when the first key is missing or empty.
                        if (message.isEmpty()) {
                            message = json.optString("Message");
                        }
                        // Success is recognised only by an exact match on this reply text. Any
                        // other text, including a reworded success, goes to the failure dialog.
                        if (message.equals("MTN mobile money transaction initiated...waiting for response from mtn.")) {
                            final AlertDialog.Builder builder = new AlertDialog.Builder(Make_Digital_Payment.this);
                            builder.setTitle("Payment Status");
                            if (instruct.isEmpty() || instruct.toLowerCase().equals("null")) {
                                message = "Please follow these steps to approve transaction.\n1. Dial *170#\n2. Choose Option: 6) Wallet\n3. Choose Option: 3) My Approvals\n4. Enter your MOMO Pin to retrieve your pending approval list\n5. Choose a pending transaction with the amount being paid\n6. Choose Option 1) to approve\n7. Tap button to continue. \n This process should be completed within 60seconds.";
                            } else {
                                message = instruct;
                            }
                            builder.setMessage(message);
                            builder.setPositiveButton("Ok", (dialog, which) -> {
                                // Tapping Ok opens the phone dialer with the same short code that
                                // the default steps tell the user to dial.
                                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", "*170#", null));
                                startActivity(intent);
                            });
                            builder.show();
                            // Resetting the spinners makes the provider listener clear serviceId
                            // and transPercentage and disable submit. Setting the amount to "0"
                            // runs the amount watcher, which sets charge to 0.0 and price to 0.0.
                            spinPayType.setSelection(0);
                            spinTel.setSelection(0);
                            phoneNumber.setText("");
                            firstAmount.setText("0");
                            returnArray.clear();
                        } else {
                            // A reply without the expected text is shown as is, and submit is made
                            // clickable again so the user can retry.
                            submit.setClickable(true);
                            final AlertDialog.Builder builder = new AlertDialog.Builder(Make_Digital_Payment.this);
                            builder.setTitle("Payment Status");
                            builder.setMessage(message);
                            builder.setPositiveButton("Ok", (dialog, which) -> {
                            });
                            builder.show();
                        }
                    } catch (Exception ex) {
                        Utils.showAlert(Make_Digital_Payment.this, "Payment Status", "Sorry. Unable to pay");
                        ex.printStackTrace();
                    }
                }

                @Override
                public void onFailed(String error) {
                    // A network failure makes submit clickable again without showing a message.
                    submit.setClickable(true);
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Posts to the general provider endpoint for any mobile-money name that matches none of the
     * three tokens. It differs from sendPayment in always sending External_Transaction_Type and in
     * showing an alert when the request fails.
     */
    private void sendInterPayPayment() {
        try {
            JSONArray jArray=new JSONArray();
            JSONObject requestBody = new JSONObject();
            requestBody.put("Payment_Service_Provider_Identifier", serviceId);
            requestBody.put("Payment_Amount", firstAmount.getText().toString());
            requestBody.put("Transaction_Fee", charge.getText().toString());
            requestBody.put("Payment_Mode", providerName);
            requestBody.put("Payer_Payee", userPreference.getParentEmail());
            requestBody.put("Student_Identifier", userPreference.getStudentId());
            requestBody.put("Mobile_Money_Phone_Number", phoneNumber.getText().toString());
            requestBody.put("School_Identifier", userPreference.getSchoolId());
            requestBody.put("Currency_Identifier", currId);
            if(!userPreference.getDoAdvance()) {
                requestBody.put("Student_Bill_General_Ledger_Identifier", userPreference.getVar1());
            }
            requestBody.put("Datetime", Utils.getCurrentDate());
            requestBody.put("Created_By", userPreference.getUserName());
            requestBody.put("Client_Application_Name", "gBook App");
            requestBody.put("External_Transaction_Type",transType);
            if(checker.equals("1")){
                requestBody.put("External_Transaction_Body",advanceJson);
            }else {
                jArray.put(paymentJSON);
                requestBody.put("External_Transaction_Body",jArray);
            }

            HashMap<String, String> map = new HashMap<>();
            String url = "https://api.payments-backend.example/paid_services_interpay";
            map.put("url", url);
            map.put("body", requestBody.toString());

            new ParseController(Make_Digital_Payment.this, ParseController.HttpMethod.POST, map, true,
                    "Sending......", new ParseController.AsyncTaskCompleteListener() {
                @Override
                public void onSuccess(String response) {
                    try {
                        JSONObject json = new JSONObject(response);
                        String message = json.optString("message");
                        if (message.isEmpty()) {
                            message = json.optString("Message");
                        }
                        // Here too success is an exact text match. The provider's instructions
                        // replace the server text only when they are present and not the text
                        // "null".
                        if (message.equals("Transaction initiated...waiting for response from Interpay.")) {
                            final AlertDialog.Builder builder = new AlertDialog.Builder(Make_Digital_Payment.this);
                            builder.setTitle("Payment Status");
                            if (!instruct.isEmpty() && !instruct.toLowerCase().equals("null")) {
                                message = instruct;
                            }
                            builder.setMessage(message);
                            builder.setPositiveButton("Ok", (dialog, which) -> {

                            });
                            builder.show();
                            spinPayType.setSelection(0);
                            spinTel.setSelection(0);
                            phoneNumber.setText("");
                            firstAmount.setText("0");
                            returnArray.clear();
                        } else {
                            submit.setClickable(true);
                            final AlertDialog.Builder builder = new AlertDialog.Builder(Make_Digital_Payment.this);
                            builder.setTitle("Payment Status");
                            builder.setMessage(message);
                            builder.setPositiveButton("Ok", (dialog, which) -> {

                            });
                            builder.show();
                        }
                    } catch (Exception ex) {
                        Utils.showAlert(Make_Digital_Payment.this, "Payment Status", "Sorry. Unable to pay");
                        ex.printStackTrace();
                    }
                }

                @Override
                public void onFailed(String error) {
                    submit.setClickable(true);
                    Utils.showAlert(Make_Digital_Payment.this, "Payment Status", "Sorry. Unable to pay");

                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void delayNav() {
        mSplashThread = new Thread() {

            @Override
            public void run() {
                try {
                    synchronized (this) {
                        wait(10);
                    }
                } catch (InterruptedException ex) {
                }
                finish();
                Intent intent = new Intent(Make_Digital_Payment.this, Bill_Payment.class);
                startActivity(intent);
                userPreference.setMM_Check("mmPay");
                finish();
            }
        };

        mSplashThread.start();
    }

    /**
     * Loads the providers for the school and keeps the ones whose Status is exactly "Active". Any
     * missing key makes getString throw, which ends the parse early: the entries kept so far stay
     * in arrayList, but setServiceProvider is not called.
     */
    private void getServiceProvider() {
        HashMap<String, String> map1 = new HashMap<>();
        String url = "https://api.payments-backend.example/service_provider?school_id=" + userPreference.getSchoolId() + "&status=active";
        map1.put("url", url);
        new ParseController(Make_Digital_Payment.this, ParseController.HttpMethod.GET, map1, true,
                getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
            @Override
            public void onSuccess(String response) {
                try {
                    JSONArray jArray = new JSONArray(response);
                    if (jArray.length() > 0) {
                        for (int i = 0; i < jArray.length(); i++) {
                            JSONObject jObj = jArray.getJSONObject(i);
                            HashMap<String, String> provider = new HashMap<>();
                            provider.put("serviceId", jObj.getString("Payment_Service_Provider_Identifier"));
                            provider.put("serviceName", jObj.getString("Payment_Service_Provider_Name"));
                            provider.put("maxFee", jObj.getString("Maximum_Transaction_Fee_Percentage"));
                            provider.put("status", jObj.getString("Status"));
                            provider.put("webPortal", jObj.getString("Provider_Web_Portal_User_Name"));
                            provider.put("type", jObj.getString("Provider_Method"));
                            provider.put("instruction", jObj.getString("Instructions"));

                            if (provider.get("status").equals("Active")) {
                                arrayList.add(provider);
                            }
                        }
                    }
                    // With no active provider the spinner gets no adapter, so submit cannot pass
                    // its provider check.
                    if (arrayList.size() > 0) {
                        setServiceProvider();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailed(String error) {

            }
        });
    }

    /**
     * Fills the provider spinner with a prompt at row 0 followed by the provider names in
     * arrayList order. It then attaches the selection listener and the amount watcher, so both
     * exist only after the provider request succeeds.
     */
    private void setServiceProvider() {
        List<String> providerNames = new ArrayList<>();
        for (HashMap<String, String> provider : arrayList) {
            providerNames.add(provider.get("serviceName"));
        }

        providerNames.add(0, getString(R.string.selectPayType));
        for (int i = 0; i > arrayList.size(); i++) {
            HashMap<String, String> map = arrayList.get(i);
            arrayList.add(0, map);
        }

        ArrayAdapter<String> dataAdapter = new ArrayAdapter(Make_Digital_Payment.this, R.layout.spinner_item, providerNames);
        dataAdapter.setDropDownViewResource(R.layout.drop_down_layout);
        spinPayType.setAdapter(dataAdapter);
        spinPayType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (position > 0) {
                    try {
                        // Row p corresponds to arrayList.get(p - 1) because of the prompt row. The
                        // provider fields are set one after another, so a parse failure later in
                        // the block leaves the earlier fields already changed.
                        HashMap<String, String> spinProvider = arrayList.get(position - 1);
                        providerName = spinProvider.get("serviceName");
                        providerType = spinProvider.get("type");
                        providerPortal = spinProvider.get("webPortal");
                        serviceId = Integer.parseInt(spinProvider.get("serviceId"));
                        transPercentage = Double.parseDouble(spinProvider.get("maxFee"));
                        instruct = spinProvider.get("instruction");
                        // Mobile money shows only the phone panel. Card shows both the phone and
                        // card panels. Any other type leaves both panels as they were.
                        if (providerType.equals("Mobile Money")) {
                            linPhone.setVisibility(View.VISIBLE);
                            linCard.setVisibility(View.GONE);
                        } else if (providerType.equals("Card")) {
                            linPhone.setVisibility(View.VISIBLE);
                            linCard.setVisibility(View.VISIBLE);
                        }
                        // The question here asks whether the user already knows how to get a
                        // voucher, so "No" opens the help. The submit handler asks the opposite
                        // question, so there "Yes" opens it.
                        if (providerName.toUpperCase().contains("VODAFONE")) {
                            linVoucher.setVisibility(View.VISIBLE);
                            final AlertDialog.Builder builder = new AlertDialog.Builder(Make_Digital_Payment.this);
                            builder.setTitle("Alert");
                            builder.setMessage("You need a Vodafone voucher code to continue. Do you know how?");
                            builder.setPositiveButton("Yes", (dialog, which) -> {
                                dialog.dismiss();
                            });

                            builder.setNegativeButton("No", (dialog, which) -> {
                                MoMo_Dialogue.showVodaCashDetails(Make_Digital_Payment.this, linMain);
                                dialog.dismiss();
                            });
                            builder.show();
                        } else {
                            linVoucher.setVisibility(View.GONE);
                        }
                        // Fee is transPercentage times the entered amount. With amount "1000" and
                        // maxFee "0.015", the fee is 15.0, charge shows "15.00", total shows
                        // "1,015.00" and price becomes 1015.0. The note shows the unformatted fee,
                        // "GHS 15.0".
                        Double fAmt = Double.parseDouble(firstAmount.getText().toString());
                        Double amt = transPercentage * fAmt;
                        charge.setText(amt.toString());
                        charge.setText(dy.format(amt));
                        Double amountWithFee = fAmt + amt;
                        String formattedTotal = dy.format(amountWithFee);
                        total.setText(formattedTotal);
                        price = amountWithFee;
                        extraCharge.setText("NOTE: A TRANSACTION FEE OF GHS " + amt + " WILL BE INCLUDED TO THE AMOUNT ENTERED. You total is now GHS " + formattedTotal);
                        submit.setEnabled(true);

                    } catch (Exception ex) {
                        // Any failure, such as a non-numeric maxFee or amount, disables submit and
                        // clears the note and the instructions.
                        ex.printStackTrace();
                        submit.setEnabled(false);
                        extraCharge.setText("");
                        instruct = "";
                    }
                } else if (position == 0) {
                    // Choosing the prompt row clears the phone field, serviceId, the fee rate and
                    // the note, and disables submit. providerType and providerName keep their last
                    // values.
                    try {
                        phoneNumber.setText("");
                        serviceId = 0;
                        transPercentage = 0;
                        extraCharge.setText("");
                        submit.setEnabled(false);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Recomputes fee, total and price with the current rate on every edit. With rate 0.02,
        // typing "250" sets charge to "5.0", total to "255.00" and price to 255.0. With no
        // provider chosen the rate is 0, so total equals the amount.
        firstAmount.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Empty text only logs, so charge, total and price keep their previous values.
                // Text that does not parse, such as ".", lands in the catch with the same effect.
                if (firstAmount.getText().toString().trim().equals("")) {
                    Log.d("Make_Digital_Payment", "amount is empty");
                } else {
                    try {
                        price = Double.parseDouble(firstAmount.getText().toString());
                        Log.d("Make_Digital_Payment", "amount " + price);
                        Double fAmt = Double.parseDouble(firstAmount.getText().toString());
                        Double amt = transPercentage * fAmt;
                        // charge is written as Double.toString here, giving "5.0", unlike the dy
                        // format used when a provider is picked. The server receives whichever
                        // form was written last.
                        charge.setText(amt.toString());
                        extraCharge.setText("NOTE: A TRANSACTION FEE OF GHS " + amt + " WILL BE INCLUDED TO THE AMOUNT ENTERED. " +
                                "GHS " + amt + " WILL BE ADDED TO CATER FOR THE TRANSACTION FEE.");
                        charge.setText(amt.toString());
                        Double amountWithFee = fAmt + amt;
                        total.setText(dy.format(amountWithFee));
                        price = amountWithFee;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Every focus change on the amount field re-applies the hidden soft-input state to the
        // window.
        firstAmount.setOnFocusChangeListener((v, hasFocus) -> getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN));
    }

    /**
     * Asks the backend to create a card payment. The body carries the detected brand as
     * Payment_Mode, the card-holder name as Payer_Payee and the typed card number. The reply's
     * order id then drives sendCardDetails.
     */
    private void sendCard() {
        try {
            // key must be set before sendCardDetails runs, because that method encrypts with it
            // and does not set it itself.
            key = providerPortal;
            JSONObject obj = new JSONObject();
            obj.put("Payment_Service_Provider_Identifier", serviceId);
            obj.put("Payment_Amount", firstAmount.getText().toString());
            obj.put("Payment_Mode", visaMasterCard);
            obj.put("Payer_Payee", cardname.getText().toString());
            obj.put("Mobile_Money_Phone_Number", phoneNumber.getText().toString());
            obj.put("School_Identifier", userPreference.getSchoolId());
            obj.put("Datetime", Utils.getCurrentTimeAndDate());
            obj.put("Created_By", userPreference.getUserName());
            obj.put("Card_Number", cardNumber.getText().toString());
            obj.put("Client_Application_Name", "gBook App");
            obj.put("Transaction_Fee", charge.getText().toString());
            obj.put("Currency_Identifier", currId);
            obj.put("Student_Identifier", userPreference.getStudentId());
            if(!userPreference.getDoAdvance()){
                obj.put("Student_Bill_General_Ledger_Identifier", userPreference.getVar1());
            }
            obj.put("External_Transaction_Type",transType);
            obj.put("Device_ID", FirebaseInstanceId.getInstance().getToken());

            JSONArray jArray=new JSONArray();
            if(checker.equals("1")){
                obj.put("External_Transaction_Body",advanceJson);
            }else {
                jArray.put(paymentJSON);
                obj.put("External_Transaction_Body",jArray);
            }

            HashMap<String, String> maps = new HashMap<>();
            String url = "https://api.payments-backend.example/paid_service_cardpaymentcc";
            maps.put("url", url);
            maps.put("body", obj.toString());

            new ParseController(Make_Digital_Payment.this, ParseController.HttpMethod.POST, maps, true,
                    getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
                @Override
                public void onSuccess(String response) {
                    try {
                        JSONObject jObj = new JSONObject(response);
                        // The reply "message" is a dash-separated order id. sendCardDetails is
                        // called before the split, so the gateway page loads even if the split
                        // then fails. For "A-B-C-D", the app id is "A", externalPaymentID is "D"
                        // and the stored confirmation id is "C".
                        if (jObj.has("message")) {
                            sendCardDetails(jObj.getString("message"));
                            String num = jObj.getString("message");
                            String idnum[] = num.split("-");
                            String idNumString = idnum[2];
                            // The stored confirmation id is the third dash-separated part of the
                            // order id, and the result panel later shows it as the reference
                            // number.
                            userPreference.setPAIDSERVICECONFIRMID(idNumString);


                        }
                    } catch (Exception e) {
                        // With fewer than three parts the array index throws, and the stored
                        // confirmation id is cleared.
                        e.printStackTrace();
                        userPreference.setPAIDSERVICECONFIRMID("");
                    }
                }

                @Override
                public void onFailed(String error) {
                    displayMessage(error);
                    userPreference.setPAIDSERVICECONFIRMID("");
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Shows the "message" field when the text is JSON that has one. Otherwise it shows the whole
     * text, including text that is not JSON.
     */
    private void displayMessage(String error) {
        try {
            JSONObject jObj = new JSONObject(error);
            if (jObj.has("message")) {
                Utils.showToast(this, jObj.getString("message"));
            } else {
                Utils.showToast(this, error);
            }
        } catch (Exception e) {
            Utils.showToast(this, error);
        }
    }

    /**
     * Prepares the card gateway hand-off. It splits the order id, builds the signature and the
     * encrypted card fields, keeps a copy in requestObj, switches to the WebView panel and loads a
     * page that posts the form by itself.
     */
    private void sendCardDetails(String orderId) {
        try {
            ProgressDialog pDialog = new ProgressDialog(this, 0);

            // With no dash in the order id, indexOf returns -1 and substring throws. The catch
            // then leaves the screen unchanged.
            String appId = orderId.substring(0, orderId.indexOf("-"));
            externalPaymentID = orderId.substring(orderId.lastIndexOf("-") + 1, orderId.length());


            String timeStamp = Utils.getCurrentTimeAndDate();
            // The signed text joins price, which as a Double prints like "1015.0", the order id,
            // the fixed currency code and the timestamp. The same timestamp string is also sent as
            // the form's TimeStamp field.
            String signature = Utils.encryptText(price + orderId + "GHS" + timeStamp, key);

            String cardNum = Utils.encryptText(cardNumber.getText().toString().trim(), key);
            String cardMnth = Utils.encryptText(cardMonth.getText().toString().trim(), key);
            String cardyr = Utils.encryptText(cardYear.getText().toString().trim(), key);
            String cardcvv = Utils.encryptText(cardCVV.getText().toString(), key);

            // requestObj holds the same values placed in the form. It is kept only for the log
            // that cardPaymentCallBack sends.
            requestObj = new JSONObject();
            requestObj.put("signature", signature);
            requestObj.put("cardnumber", cardNum);
            requestObj.put("cardmonth", cardMnth);
            requestObj.put("cardyear", cardyr);
            requestObj.put("cvv", cardcvv);
            requestObj.put("app_id", appId);
            requestObj.put("currency", "GHS");
            requestObj.put("amount", price);
            requestObj.put("mobile", phoneNumber.getText().toString());
            requestObj.put("order_desc", "Online Fee Payment");
            requestObj.put("order_id", orderId);
            requestObj.put("TimeStamp", timeStamp);

            // Only the WebView panel is visible while the gateway page is open.
            linMainAct.setVisibility(View.GONE);
            linSuccessAct.setVisibility(View.GONE);
            linWebAct.setVisibility(View.VISIBLE);
            webSite.getSettings().setJavaScriptEnabled(true);
            webSite.setWebViewClient(new WebViewClient() {
                // Links open inside the same WebView, so the redirect to the return address is
                // seen by onPageFinished.
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    view.loadUrl(url);
                    return false;
                }

                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    pDialog.setMessage("Processing...");
                    pDialog.setCancelable(false);
                    pDialog.show();
                }

                // The progress dialog shown in onPageStarted is dismissed here. When the loaded
                // address contains the backend base, the gateway has redirected back and the
                // result panel is shown.
                public void onPageFinished(WebView view, String url) {
                    pDialog.dismiss();
                    Log.e("URL",webSite.getUrl());
                    // The gateway redirects back to our return URL once the card payment is done
                    if (webSite.getUrl().contains("https://api.payments-backend.example/")) {
                        linWebAct.setVisibility(View.GONE);
                        linMainAct.setVisibility(View.GONE);
                        linSuccessAct.setVisibility(View.VISIBLE);
                        // isFirstCall keeps a repeated page finish for the return address from
                        // sending the callback requests twice.
                        if (isFirstCall) {
                            cardPaymentCallBack(webSite.getUrl());
                        }
                    }
                }
            });

           // Hidden form that posts itself to the card gateway on load
           String page = "<!DOCTYPE html>\n" +
           "<html lang=\"en\">\n" +
                  "<head>\n" +
                   "    <meta charset=\"UTF-8\">\n" +
                   "    <meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0\">\n" +
                   "    <meta http-equiv=\"X-UA-Compatible\" content=\"ie=edge\">\n" +
                   "    <title>Online Fee Payment</title>\n" +
               "</head>\n" +
               "<body>\n" +
                  "    <style>\n" +
                  "        form input{\n" +
                  "            padding: 2px;\n" +
                  "        }    \n" +
                  "\n" +
                  "    </style>\n" +
                  "\n" +
                  "    <form method=\"post\" action=\"https://secure.interpayafrica.com/CardPaymentCC/\" hidden>\n" +
                  "        <label>App ID</label>\n" +
                  "        <input id=\"app_id\" name=\"app_id\" type=\"text\" placeholder=\"App ID\" value = \""+TextUtils.htmlEncode(appId)+"\">\n" +
                  "        <br>\n" +
                  "\n" +
                  "        <label>Currency </label>\n" +
                  "        <input id=\"currency\" name=\"currency\" type=\"text\" placeholder=\"Currency\" value = \"GHS\">\n" +
                  "        <br>\n" +
                  "\n" +
                 "        <label>Amount </label>\n" +
                 "        <input id=\"amount\" name=\"amount\" type=\"text\" placeholder=\"Amount\" value = \""+price+"\">\n" +
                 "        <br>\n" +
                 "\n" +
                 "        <!--label>name </label>\n" +
                 "        <input id=\"name\" name=\"name\" type=\"text\" placeholder=\"name\" value = \"\">\n" +
                 "        <br-->\n" +
                 "\n" +
                 "        <!--label>email </label>\n" +
                 "        <input id=\"email\" name=\"email\" type=\"text\" placeholder=\"email\" value = \"\">\n" +
                 "        <br-->\n" +
                 "\n" +
                 "        <label>mobile </label>\n" +
                 "        <input id=\"mobile\" name=\"mobile\" type=\"text\" placeholder=\"mobile\" value = \""+TextUtils.htmlEncode(phoneNumber.getText().toString())+"\">\n" +
                 "        <br>\n" +
                 "\n" +
                 "        <label>order id </label>\n" +
                 "        <input id=\"order_id\" name=\"order_id\" type=\"text\" placeholder=\"order id\" value = \""+TextUtils.htmlEncode(orderId)+"\">\n" +
                 "        <br>\n" +
                 "\n" +
                 "        <label>order desc </label>\n" +
                 "        <input id=\"order_desc\" name=\"order_desc\" type=\"text\" placeholder=\"order desc\" value = \"Online Fee Payment\">\n" +
                 "        <br>\n" +
                 "\n" +
                 "        <label>return url </label>\n" +
                 "        <input id=\"\" type=\"text\" name=\"return_url\" placeholder=\"return url\" value = \"https://api.payments-backend.example/interpay\">\n" +
                 "        <br>\n" +
                 "\n" +
                 "        <label>Card Number </label>\n" +
                 "        <input id=\"cardnumber\" name=\"cardnumber\" type=\"text\" placeholder=\"Card Number\" value = \""+TextUtils.htmlEncode(cardNum.trim())+"\">\n" +
                 "        <br>\n" +
                 "\n" +
                 "        <label>Card Expiry Month </label>\n" +
                 "        <input id=\"cardmonth\" name=\"cardmonth\" type=\"text\" placeholder=\"Card Expiry Month\" value = \""+TextUtils.htmlEncode(cardMnth.trim())+"\">\n" +
                 "        <br>\n" +
                 "\n" +
                 "        <label>Card Expiry Year </label>\n" +
                 "        <input id=\"cardyear\" name=\"cardyear\" type=\"text\" placeholder=\"Card Expiry Year\" value = \""+TextUtils.htmlEncode(cardyr.trim())+"\">\n" +
                 "        <br>\n" +
                 "\n" +
                 "        <label>Card CVV </label>\n" +
                 "        <input id=\"cvv\" name=\"cvv\" type=\"text\" placeholder=\"Card CVV\" value = \""+TextUtils.htmlEncode(cardcvv.trim())+"\">\n" +
                 "        <br>\n" +
                 "\n" +
                 "        <label>Signature </label>\n" +
                 "        <input id=\"signature\" name=\"signature\" type=\"text\" placeholder=\"Signature\" value = \""+TextUtils.htmlEncode(signature.trim())+"\">\n" +
                 "        <br>\n" +
                 "\n" +
                 "        <label>TimeStamp </label>\n" +
                 "        <input id=\"TimeStamp\" name=\"TimeStamp\" type=\"text\" placeholder=\"TimeStamp\" value = \""+TextUtils.htmlEncode(timeStamp)+"\">\n" +
                 "        <br>\n" +
                 "\n" +
                 "        <input id=\"submit_btn\" type=\"submit\" value=\"Submit\">\n" +
                 "\n" +
                 "    </form>\n" +
                 " \n" +
               "<script type=\"text/javascript\">\n" +
                 "\t\twindow.onload =  function(){\n" +
                 "\t\t\tvar simulateClick = function (elem) {\n" +
                 "\t\t\t\t// Create our event (with options)\n" +
                 "\t\t\t\tvar evt = new MouseEvent('click', {\n" +
                 "\t\t\t\t\tbubbles: true,\n" +
                 "\t\t\t\t\tcancelable: false,\n" +
                 "\t\t\t\t\tview: window\n" +
                 "\t\t\t\t});\n" +
                 "\t\t\t\t// If cancelled, don't dispatch our event\n" +
                 "\t\t\t\tvar canceled = !elem.dispatchEvent(evt);\n" +
                 "\t\t\t};\n" +
                 "\n" +
                 "\t\t\tvar someLink = document.getElementById('submit_btn');\n" +
                 "\n" +
                 "\t\t\tsimulateClick(someLink);\n" +
                 "\n" +
                 "\t\t};\n" +
                 "\n" +
                 "\t</script>\n" +
               "</body>\n" +
              "</html> \n";

            // The page is encoded to Base64 so that characters such as '#' and '%' in the markup
            // are not read as URL syntax by loadData. The form's user-supplied values are
            // HTML-escaped with TextUtils.htmlEncode, while price and the fixed texts are inserted
            // as they are.
            String data = Base64.encodeToString(page.getBytes(), Base64.NO_PADDING);
            webSite.loadData(data, "text/html", "base64");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Handles the gateway redirect. It reads status_code, status_message, trans_ref_no, order_id
     * and signature from the query string, then sends a PUT that updates the payment record. On
     * success it sends a POST callback, and only after that does the result panel show the status
     * and reference.
     */
    private void cardPaymentCallBack(String strUrl) {
        try {

            Uri uri = Uri.parse(strUrl);
            // The flag is cleared before any request, so even a failed attempt is not retried by a
            // later page finish.
            isFirstCall = false;
            HashMap<String, String> paramsData = new HashMap<>();
            paramsData.put("status_code", uri.getQueryParameter("status_code"));
            paramsData.put("status_message", uri.getQueryParameter("status_message"));
            paramsData.put("trans_ref_no", uri.getQueryParameter("trans_ref_no"));
            paramsData.put("order_id", uri.getQueryParameter("order_id"));
            paramsData.put("signature", uri.getQueryParameter("signature"));

            JSONObject requestBody = new JSONObject();
            // A non-numeric externalPaymentID makes Integer.valueOf throw. Nothing is sent, and
            // the result panel keeps its earlier text.
            requestBody.put("External_Payment_Identifier", Integer.valueOf(externalPaymentID));
            requestBody.put("External_Payment_Status", uri.getQueryParameter("status_message"));
            requestBody.put("External_Payment_Status_Code", uri.getQueryParameter("status_code"));
            // The log records the posted form values and the redirect parameters in one text,
            // using their toString forms.
            requestBody.put("Request_Response_Message_Content", "Request: " + requestObj.toString() + " Response: " + paramsData.toString());
            requestBody.put("MTN_Invoice_Identifier_Received", uri.getQueryParameter("trans_ref_no"));
            HashMap<String, String> map = new HashMap<>();
            String url = "https://api.payments-backend.example/paid_services_cardpaymentcc";
            map.put("url", url);
            map.put("body", requestBody.toString());

            new ParseController(Make_Digital_Payment.this, ParseController.HttpMethod.PUT, map, true,
                    "Processing...", new ParseController.AsyncTaskCompleteListener() {
                @Override
                public void onSuccess(String response) {
                    try {
                        JSONObject requestBody = new JSONObject();
                        // String.valueOf turns a missing status_code into the text "null". The
                        // other parameters are put as null, and JSONObject.put with a null value
                        // leaves the key out.
                        requestBody.put("status_code", String.valueOf(uri.getQueryParameter("status_code")));
                        requestBody.put("status_message", uri.getQueryParameter("status_message"));
                        requestBody.put("trans_ref_no", uri.getQueryParameter("trans_ref_no"));
                        requestBody.put("order_id", uri.getQueryParameter("order_id"));
                        requestBody.put("signature", uri.getQueryParameter("signature"));
                        requestBody.put("name", name.getText().toString());
                        requestBody.put("mobile", phoneNumber.getText().toString());
                        requestBody.put("email", userPreference.getParentEmail());

                        HashMap<String, String> map = new HashMap<>();
                        String url = "https://api.payments-backend.example/interpay_callback";
                        map.put("url", url);
                        map.put("body", requestBody.toString());
                        new ParseController(Make_Digital_Payment.this, ParseController.HttpMethod.POST, map, true,
                                "Processing...", new ParseController.AsyncTaskCompleteListener() {
                            @Override
                            public void onSuccess(String response) {
                                try {
                                    // The result panel shows the gateway's status message from the
                                    // redirect and the confirmation id stored in sendCard.
                                    tvSuccess.setText(uri.getQueryParameter("status_message"));
                                    tvRefNum.setText("Reference Number: "+ userPreference.getPAIDSERVICECONFIRMID());
                                } catch (Exception ex) {
                                    tvSuccess.setText(response);
                                    ex.printStackTrace();
                                }
                            }
                            @Override
                            public void onFailed(String error) {
                                tvSuccess.setText(error);

                            }
                        });
                    } catch (Exception ex) {
                        tvSuccess.setText(response);
                        ex.printStackTrace();
                    }
                }
                @Override
                public void onFailed(String error) {
                    tvSuccess.setText(error);
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Posts the voucher-based mobile-money request. Unlike sendPayment, it sends a fixed
     * payment-mode text, the voucher code, and the bill ledger and currency ids as integers, so
     * non-numeric stored values throw and the catch stops the send.
     */
    private void sendVodafone() {
        try {
            JSONObject requestBody = new JSONObject();
            requestBody.put("Payment_Service_Provider_Identifier", serviceId);
            requestBody.put("Payment_Amount", firstAmount.getText().toString());
            requestBody.put("Payment_Mode", "Vodafone Cash");
            requestBody.put("Payer_Payee", userPreference.getParentEmail());
            requestBody.put("Student_Identifier", userPreference.getStudentId());
            requestBody.put("Mobile_Money_Phone_Number", phoneNumber.getText().toString());
            requestBody.put("School_Identifier", userPreference.getSchoolId());
            if(!userPreference.getDoAdvance()){
                requestBody.put("Student_Bill_General_Ledger_Identifier", Integer.parseInt(userPreference.getVar1()));
            }
            requestBody.put("Datetime", Utils.getCurrentTimeAndDate());
            requestBody.put("Created_By",  userPreference.getUserFullName());
            requestBody.put("Client_Application_Name", "gBook");
            requestBody.put("Transaction_Fee", charge.getText().toString());
            requestBody.put("Currency_Identifier", Integer.parseInt(currId));
            requestBody.put("External_Transaction_Type",transType);
            requestBody.put("VoucherCode", voucherCode.getText().toString());
            requestBody.put("Device_ID", FirebaseInstanceId.getInstance().getToken());

            JSONArray jArray=new JSONArray();
            if(checker.equals("1")){
                requestBody.put("External_Transaction_Body",advanceJson);
            }else {
                jArray.put(paymentJSON);
                requestBody.put("External_Transaction_Body",jArray);
            }
            HashMap<String, String> map = new HashMap<>();
            String url = "https://api.payments-backend.example/paid_services_vodafone";
            map.put("url", url);
            map.put("body", requestBody.toString());
            new ParseController(Make_Digital_Payment.this, ParseController.HttpMethod.POST, map, true,
                    "Loading...", new ParseController.AsyncTaskCompleteListener() {
                // Any successful response is treated as an initiated transaction. The form is
                // reset in the same way as the other senders, and the reset also runs the provider
                // listener and the amount watcher.
                @Override
                public void onSuccess(String response) {
                    Utils.showAlert(Make_Digital_Payment.this, "Alert", "Transaction initiated. Waiting for response from vodafone");
                    spinPayType.setSelection(0);
                    spinTel.setSelection(0);
                    phoneNumber.setText("");
                    firstAmount.setText("0");
                    returnArray.clear();
                }

                @Override
                public void onFailed(String error) {
                    // On failure submit becomes clickable again and the raw error text is shown in
                    // a toast.
                    submit.setClickable(true);
                    Toast.makeText(Make_Digital_Payment.this, error, Toast.LENGTH_SHORT).show();
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Posts the sendAirtelTigo branch's request. The phone number is rewritten first, the spinner
     * text is sent as Payment_Mode, and the ledger and currency ids are sent as integers.
     */
    private void sendAirtelTigo() {
        try {
            String firstCharacter = "0";
            String phonenumbers = phoneNumber.getText().toString().trim();
            // Convert a local number to international format
            StringBuilder strBui = new StringBuilder(phonenumbers);
                // Only the first character is replaced, so "0241234567" becomes "233241234567" and
                // a number not starting with 0 is sent unchanged.
                firstCharacter = phonenumbers.substring(0, 1);
                if (firstCharacter.equalsIgnoreCase("0")) {
                    strBui.replace(0, 1, "233");
                    phonenumbers = strBui.toString();
            }

            JSONObject requestBody = new JSONObject();
            requestBody.put("Payment_Service_Provider_Identifier", serviceId);
            requestBody.put("Payment_Amount", firstAmount.getText().toString());
            requestBody.put("Payment_Mode", spinPayType.getSelectedItem().toString());
            requestBody.put("Payer_Payee", userPreference.getParentEmail());
            requestBody.put("Student_Identifier", userPreference.getStudentId());
            requestBody.put("Mobile_Money_Phone_Number", phonenumbers);
            requestBody.put("School_Identifier", userPreference.getSchoolId());
            if(!userPreference.getDoAdvance()){
                requestBody.put("Student_Bill_General_Ledger_Identifier", Integer.parseInt(userPreference.getVar1()));
            }
            requestBody.put("Datetime", Utils.getCurrentTimeAndDate());
            requestBody.put("Created_By",  userPreference.getUserFullName());
            requestBody.put("Client_Application_Name", "gBook");
            requestBody.put("Transaction_Fee", charge.getText().toString());
            requestBody.put("Currency_Identifier", Integer.parseInt(currId));
            requestBody.put("External_Transaction_Type",transType);
            requestBody.put("Device_ID", FirebaseInstanceId.getInstance().getToken());

            JSONArray jArray=new JSONArray();
            if(checker.equals("1")){
                requestBody.put("External_Transaction_Body",advanceJson);
            }else {
                jArray.put(paymentJSON);
                requestBody.put("External_Transaction_Body",jArray);
            }
            HashMap<String, String> map = new HashMap<>();
            String url = "https://api.payments-backend.example/paid_services_airteltigo";
            map.put("url", url);
            map.put("body", requestBody.toString());
            new ParseController(Make_Digital_Payment.this, ParseController.HttpMethod.POST, map, true,
                    "Loading...", new ParseController.AsyncTaskCompleteListener() {
                @Override
                public void onSuccess(String response) {
                    // The server reply goes through displayMessage, so its "message" field is
                    // shown when the reply is JSON.
                    displayMessage(response);
                    spinPayType.setSelection(0);
                    spinTel.setSelection(0);
                    phoneNumber.setText("");
                    firstAmount.setText("0");
                    returnArray.clear();
                }

                @Override
                public void onFailed(String error) {
                    submit.setClickable(true);
                    Toast.makeText(Make_Digital_Payment.this, error, Toast.LENGTH_SHORT).show();
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Runs for every advance-mode submit on the mobile-money branches. The first dialog confirms
     * an excess payment, and a second dialog asks whether to spread it over chosen items or book
     * it as one advance item. Both answers end in createAdvance, which sends through the branch
     * matching providerName.
     */
    private void overPay(String provider){
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Excess Payment");
        // The shown excess is the entered amount minus the stored bill amount, as a raw double, so
        // 800 against 500 shows "300.0".
        builder.setMessage("You are about to make an excess payment.\nYour excess amount is "+(Double.parseDouble(firstAmount.getText().toString()) - Double.parseDouble(userPreference.getVar2()))+".\n");
        builder.setPositiveButton("Yes. Create Excess Payment", (dialog, which) -> {
            // checker becomes "1" here, so the senders use advanceJson on every path that follows.
            checker="1";
            AlertDialog.Builder builder_in = new AlertDialog.Builder(this);
            builder_in.setTitle("Excess Payment");
            builder_in.setMessage("Do you want to specify which item and amount the excess payment should be applied to?");
            builder_in.setPositiveButton("Yes", (dialog_in, which_in) -> {
                checker="1";
                showItems();
            });

            // Without item choice, setNormId first finds the advance item id. Then one line item
            // carries the whole excess against that item, and createAdvance sends it.
            builder_in.setNegativeButton("No", (dialog_in, which_in) -> {
                setNormId();
                returnArray.clear();
                HashMap<String,String> temp = new HashMap<>();
                temp.put("GL_Item_Name","Advance Payment");
                // The item amount is dy-formatted, so an excess of 1200 is stored and sent as the
                // text "1,200.00".
                temp.put("GL_Item_Amount",dy.format(Double.parseDouble(firstAmount.getText().toString()) - Double.parseDouble(userPreference.getVar2())));
                temp.put("GL_Item_Description","Advance Payment");
                temp.put("School_Invoice_Item_Identifier",advanceId);
                temp.put("Currency_Identifier",currId);
                returnArray.add(temp);
                createAdvance();
            });
            builder_in.show();
        });

        // Declining drops the advance path, and submit can be pressed again with another amount.
        builder.setNegativeButton("No, I want to edit the amount", (dialog, which) -> {
            checker = "0";
            dialog.dismiss();
        });
        builder.show();
    }


    /**
     * Builds the item-choice dialog into the dialogs field, which createAdvance dismisses after
     * sending. showLine fills its rows before the dialog is shown.
     */
    private void showItems(){
        dialogs = new AlertDialog.Builder(this).create();
        LayoutInflater li = LayoutInflater.from(this);
        View view = li.inflate(R.layout.layout_list_main,linMain,false);
        linearLayoutManager = new LinearLayoutManager(this);

        lineTotal = view.findViewById(R.id.txtTotal);
        lineSubmit = view.findViewById(R.id.btnSubmit);
        // The dialog's submit first keeps only the checked rows, then builds and sends the
        // advance. Any failure is printed and the dialog stays open.
        lineSubmit.setOnClickListener(v -> {
            try {
                cleanBody();
                createAdvance();
            }catch (Exception ex){
                ex.printStackTrace();
            }
        });

        showLine(view);
        dialogs.setView(view);
        dialogs.show();
    }

    /**
     * Stores the invoice-item response as raw text for showLine and setNormId to parse when they
     * need it.
     */
    private void getLine() {
        HashMap<String, String> map = new HashMap<>();
        String url = "https://api.payments-backend.example/transaction/school_invoice_items?school_id=" + userPreference.getSchoolId();
        map.put("url", url);

        new ParseController(Make_Digital_Payment.this, ParseController.HttpMethod.GET, map, false,
                "Loading....", new ParseController.AsyncTaskCompleteListener() {
            @Override
            public void onSuccess(String response) {
                lineBody = response;
            }

            @Override
            public void onFailed(String error) {
                Log.d("Make_Digital_Payment", error);
            }
        });
    }

    /**
     * Clears returnArray and parses lineBody. The item named "Advance Payment" is held back: its
     * id and name are kept, and its account fills glAccountID while that is still "0". Every other
     * item becomes a row through setLine.
     */
    private void showLine(View view){
        returnArray.clear();
        try {
            ArrayList<HashMap<String, String>> listLine = new ArrayList<>();
            JSONArray jArray = new JSONArray(lineBody);
            String advanceName = "";
            for (int i = 0; i < jArray.length(); i++) {
                JSONObject jObj = jArray.getJSONObject(i);

                HashMap<String, String> map = new HashMap<>();
                map.put("School_Invoice_Item_Name", jObj.getString("School_Invoice_Item_Name"));
                map.put("School_Invoice_Item_Identifier", jObj.getString("School_Invoice_Item_Identifier"));
                map.put("Default_Amount", jObj.getString("Default_Amount"));
                map.put("GL_Account_Type_Identifier", jObj.getString("GL_Account_Type_Identifier"));
                map.put("Priority", jObj.getString("Priority"));
                map.put("Group_Tag", jObj.getString("Group_Tag"));
                map.put("School_Invoice_Item_Description", jObj.getString("School_Invoice_Item_Description"));

                if (map.get("School_Invoice_Item_Name").equals("Advance Payment")){
                    advanceId = map.get("School_Invoice_Item_Identifier");
                    advanceName = map.get("School_Invoice_Item_Name");
                    if(glAccountID.equals("0")) {
                        glAccountID = map.get("GL_Account_Type_Identifier");
                    }
                }else {
                    listLine.add(map);
                }
            }
            // With no other items there is nothing to choose, so a toast is shown and the dialog
            // has no rows.
            if (listLine.size() > 0) {
                List<String> myLine = new ArrayList<>();
                // setLine reads myPair by position: 0 is the currency id, 1 is the advance item id
                // and 2 is its name, so this order must be kept.
                myLine.add(currId);
                myLine.add(advanceId);
                myLine.add(advanceName);
                setLine(view,listLine,lineTotal,dy.format(Double.parseDouble(firstAmount.getText().toString()) - Double.parseDouble(userPreference.getVar2())),lineSubmit,returnArray,myLine);
            } else {
                Toast.makeText(Make_Digital_Payment.this, R.string.noReportFound, Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same parse as showLine, but it only sets advanceId and, while glAccountID is "0", the
     * account id. It builds no rows and does not touch returnArray.
     */
    private void setNormId() {
        try {
            ArrayList<HashMap<String, String>> listLine = new ArrayList<>();

            JSONArray jArray = new JSONArray(lineBody);
            for (int i = 0; i < jArray.length(); i++) {
                JSONObject jObj = jArray.getJSONObject(i);

                HashMap<String, String> map = new HashMap<>();
                map.put("School_Invoice_Item_Name", jObj.getString("School_Invoice_Item_Name"));
                map.put("School_Invoice_Item_Identifier", jObj.getString("School_Invoice_Item_Identifier"));
                map.put("Default_Amount", jObj.getString("Default_Amount"));
                map.put("GL_Account_Type_Identifier", jObj.getString("GL_Account_Type_Identifier"));
                map.put("Priority", jObj.getString("Priority"));
                map.put("Group_Tag", jObj.getString("Group_Tag"));
                map.put("School_Invoice_Item_Description", jObj.getString("School_Invoice_Item_Description"));

                if (map.get("School_Invoice_Item_Name").equals("Advance Payment")) {
                    advanceId = map.get("School_Invoice_Item_Identifier");
                   if(glAccountID.equals("0")) {
                       glAccountID = map.get("GL_Account_Type_Identifier");
                    }
                } else {
                    listLine.add(map);
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }


    /**
     * Adds one row per item: a checkbox with the item name and an amount field starting at "0.00".
     * It also adds one placeholder map to returnVal per row, in row order, so index i of returnVal
     * is row i. The row listeners replace those maps in place by index.
     */
    private void setLine(View view,
                         ArrayList<HashMap<String, String>> listLine, TextView lineTotal,
            String grandTotal, Button lineSubmit, ArrayList<HashMap<String, String>> returnVal,
                         List<String> myPair) {

        LinearLayout linItems = view.findViewById(R.id.linItemsAll);
        LayoutInflater li = LayoutInflater.from(this);
        for (int i = 0; i < listLine.size(); i++) {
            final int index = i;
            View inflatedLayout = li.inflate(R.layout.layout_list_line, linItems, false);

            CheckBox chkItem = inflatedLayout.findViewById(R.id.chkItem);
            EditText editText = inflatedLayout.findViewById(R.id.edtAmount);
            HashMap<String, String> map = listLine.get(index);

            chkItem.setText(map.get("School_Invoice_Item_Name"));
            editText.setText("0.00");

            // Each row books its amount on the advance item (School_Invoice_Item_Identifier) and
            // names the item it is meant for in Advance_Payment_Invoice_Item_Identifier. An
            // unchecked row has an empty GL_Item_Name, which cleanBody uses to drop it.
            HashMap<String, String> itemVal = new HashMap<>();
            itemVal.put("GL_Item_Name", "");
            itemVal.put("GL_Item_Amount", "0.00");
            itemVal.put("GL_Item_Description", "Advance Payment for "+chkItem.getText().toString());
            itemVal.put("School_Invoice_Item_Identifier", myPair.get(1));
            itemVal.put("Currency_Identifier",myPair.get(0));
            itemVal.put("Advance_Payment_Invoice_Item_Identifier",map.get("School_Invoice_Item_Identifier"));
            returnVal.add(itemVal);

            // Checking a row enables its field, copies the field's current amount and the advance
            // item name into the row's map, and refreshes the "sum/excess" label.
            chkItem.setOnCheckedChangeListener((buttonView, isChecked) -> {
                if (isChecked) {
                    editText.setEnabled(true);
                    itemVal.put("GL_Item_Name", myPair.get(2));
                    itemVal.put("GL_Item_Amount", editText.getText().toString());
                    returnVal.set(index,itemVal);
                    try {
                        lineTotal.setText(getTotal()+"/"+grandTotal);
                    }catch (Exception ef){
                        ef.printStackTrace();
                    }
                    editText.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                            // Empty text is skipped, so clearing the field keeps the last amount.
                            // Text like "." is stored, and then getTotal throws and the label is
                            // not refreshed.
                            if(!s.toString().equals("")) {

                                itemVal.put("GL_Item_Amount", s.toString());
                                returnVal.set(index, itemVal);
                                try {
                                    lineTotal.setText(getTotal() + "/" + grandTotal);
                                } catch (Exception ef) {
                                    ef.printStackTrace();
                                }
                            }
                        }

                        @Override
                        public void afterTextChanged(Editable s) {

                        }
                    });
                } else {
                    // Unchecking resets the row to no name and "0.00", then enables the dialog's
                    // submit when the formatted sum equals the formatted excess. For example, rows
                    // of 200 and 100 against an excess of "300.00" match.
                    itemVal.put("GL_Item_Name", "");
                    itemVal.put("GL_Item_Amount", "0.00");
                    returnVal.set(index,itemVal);
                    editText.setEnabled(false);
                    try {
                        lineTotal.setText(getTotal()+"/"+grandTotal);
                        if (getTotal().equals(grandTotal)) {
                            lineSubmit.setEnabled(true);
                        } else {
                            lineSubmit.setEnabled(false);
                        }
                    }catch (Exception ef){
                        ef.printStackTrace();
                    }
                }
            });

            linItems.addView(inflatedLayout);
        }
    }


    /**
     * Sums GL_Item_Amount over every returnArray entry and formats the result with dy, so "0.00",
     * "150" and "50.5" give "200.50". An amount containing a grouping separator, such as "1,000",
     * makes parseDouble throw to the caller.
     */
    final String getTotal() {
        Double sum = 0.00;
        for (int i = 0; i < returnArray.size(); i++) {
            Double prices = Double.parseDouble(returnArray.get(i).get("GL_Item_Amount"));
            sum += prices;
        }
        return dy.format(sum);
    }


    /**
     * Builds the advance ledger entry into advanceJson. Its Amount is the entered amount minus the
     * stored bill amount, and it carries the term, classroom, line items from returnArray, a
     * receiving account and an activity log. It then sends through the same provider dispatch as
     * submit and dismisses the item dialog.
     */
    private void createAdvance(){
        try {
            String bankId = "";
            String cashAccount = "";
            String selectedPayType = spinPayType.getSelectedItem().toString();
            advanceJson=new JSONArray();
            JSONObject paymentJSON = new JSONObject();

            paymentJSON.put("Currency_Identifier", Integer.parseInt(currId));
            paymentJSON.put("Trasaction_Type", "Student Bill Payment");
            // Amount is the excess alone. The part covering the bill is not added to this entry.
            paymentJSON.put("Amount", Double.parseDouble(firstAmount.getText().toString()) - Double.parseDouble(userPreference.getVar2()));
            paymentJSON.put("School_Identifier", userPreference.getSchoolId());
            paymentJSON.put("Cheque_Number", "");
            paymentJSON.put("Debit_Credit_Type", "Credit");
            paymentJSON.put("Payer_Payee", userPreference.getUserFullName());
            paymentJSON.put("User_Identifier", userPreference.getUserId());
            paymentJSON.put("Created_By", String.valueOf(userPreference.getUserId()));
            paymentJSON.put("Updated_By", String.valueOf(userPreference.getUserId()));

            paymentJSON.put("Payment_Mode", selectedPayType);
            paymentJSON.put("GL_Account_Type_Identifier", Integer.parseInt(glAccountID));
            paymentJSON.put("Send_Notification", "1");
            paymentJSON.put("Due_Date", Utils.getCurrentDate());
            paymentJSON.put("Created_Datetime", Utils.getCurrentDate());
            paymentJSON.put("School_Term_Identifier",Integer.parseInt(userPreference.getCurrent_term_id()));
            paymentJSON.put("Bill_Status", "Paid");
            paymentJSON.put("Transaction_Scope","Student");
            paymentJSON.put("Transaction_Description","Advance Payment");
            paymentJSON.put("Classroom_Identifier",userPreference.getClassroomId());
            paymentJSON.put("Show_Bill_On_Invoice",0);

            paymentJSON.put("Student_Identifier",userPreference.getStudentId());

            // Item and currency identifiers are parsed as integers, so a non-numeric advanceId,
            // such as the "" left when no "Advance Payment" item exists, throws and nothing is
            // sent.
            JSONArray itemArray = new JSONArray();
            for (int i = 0;i < returnArray.size();i++) {
                JSONObject item = new JSONObject();
                item.put("GL_Item_Name", returnArray.get(i).get("GL_Item_Name"));
                item.put("GL_Item_Amount", returnArray.get(i).get("GL_Item_Amount"));
                item.put("GL_Item_Description",returnArray.get(i).get("GL_Item_Description"));
                item.put("School_Invoice_Item_Identifier", Integer.parseInt(returnArray.get(i).get("School_Invoice_Item_Identifier")));
                item.put("Currency_Identifier", Integer.parseInt(returnArray.get(i).get("Currency_Identifier")));
                item.put("Advance_Payment_Invoice_Item_Identifier", returnArray.get(i).get("Advance_Payment_Invoice_Item_Identifier"));
                itemArray.put(item);
            }
            paymentJSON.put("items", itemArray);

            // The receiving account is chosen by the same label match as in preparePaymentJSON:
            // the first label containing the provider name, or else the last label containing
            // "cash".
            for (int i = 0; i < listBank.size(); i++) {
                if (listBank.get(i).toLowerCase().contains(selectedPayType.toLowerCase())) {
                    bankId = listOfBankAccount.get(i).get("School_Bank_Account_Identifier");
                    break;
                } else if (listBank.get(i).toLowerCase().contains("cash")) {
                    cashAccount = listOfBankAccount.get(i).get("School_Bank_Account_Identifier");
                }
            }
            if (BasicFunctions.getText(bankId).trim().length() > 0) {
                paymentJSON.put("School_Bank_Account_Identifier", bankId);
            } else {
                paymentJSON.put("School_Bank_Account_Identifier", cashAccount);
            }

            JSONObject activity=new JSONObject();
            activity.put("User_Identifier",userPreference.getUserId());
            activity.put("Client_Application_Module","Financial Management");
            activity.put("Client_Application_Feature","Create Advance Payment");
            activity.put("Client_App","gBook");
            activity.put("Client_OS","Android");
            paymentJSON.put("Activity_Log_Data",activity);
            advanceJson.put(paymentJSON);
            Log.d("Make_Digital_Payment", String.valueOf(advanceJson));

            // advanceJson is complete before this dispatch, and the senders read it because
            // checker is already "1". The names are tested in the same order as in the submit
            // handler.
            if (providerName.toUpperCase().contains("MTN")) {
                sendPayment();
            }else if (providerName.toUpperCase().contains("VODAFONE")) {
                sendVodafone();
            }else if (providerName.toUpperCase().contains("AIRTELTIGO")) {
                sendAirtelTigo();
            }else {
                sendInterPayPayment();
            }
            // dialogs is the dialog built in showItems, so on that path it closes after the
            // request has been started.
            dialogs.dismiss();

        }catch (Exception ex){
            ex.printStackTrace();
        }
    }


    /**
     * Keeps only entries whose GL_Item_Name is not empty, which are the checked rows, in their
     * original order. With three rows and only the second checked, one entry remains.
     */
    private void cleanBody(){
        ArrayList<HashMap<String, String>> temp = new ArrayList<>(returnArray);
        returnArray.clear();
        for (int i = 0;i < temp.size();i++){
            HashMap<String,String> map = temp.get(i);
            if(!map.get("GL_Item_Name").equals("")){
                returnArray.add(map);
            }
        }
    }

    /**
     * Looks up the school's currencies when none is stored. Once the response parses, currId gets
     * a fixed fallback id, which any later match replaces.
     */
    private void getCurrency() {
        HashMap<String, String> map = new HashMap<>();
        String url = "https://api.payments-backend.example/transaction/currencies?school_id=" + userPreference.getSchoolId();
        map.put("url", url);

        new ParseController(Make_Digital_Payment.this, ParseController.HttpMethod.GET, map, false,
                "", new ParseController.AsyncTaskCompleteListener() {
            @Override
            public void onSuccess(String response) {
                try {
                    JSONArray jArray = new JSONArray(response);
                    currId = "54";
                    for (int i = 0; i < jArray.length(); i++) {
                        JSONObject jObj = jArray.getJSONObject(i);
                        // The last entry whose short symbol equals the fixed code or that is
                        // flagged as the school default wins, because later matches overwrite
                        // earlier ones. A missing key throws, and the catch puts back the fallback
                        // even if a match was already found.
                        if (jObj.getString("Currency_Short_Symbol").equals("GHS") || jObj.getString("Default_School_Currency").equals("1")) {
                            currId = jObj.getString("Currency_Identifier");
                        }
                    }
                } catch (Exception ex) {
                    currId = "54";
                    ex.printStackTrace();
                }
            }

            // On failure currId stays "", so the submit handler keeps showing its loading message.
            @Override
            public void onFailed(String error) {
            }
        });
    }

    /**
     * Looks up the school's revenue account types and takes the last one flagged with
     * Default_Revenue_Account_Indicator "1". optString gives "" for a missing key, so an entry
     * without that flag is skipped.
     */
    private void getAccountType() {
        HashMap<String, String> map = new HashMap<>();
        String url = "https://api.payments-backend.example/school/account_types?school_id=" + userPreference.getSchoolId()+"&account_name=revenue";
        map.put("url", url);

        new ParseController(Make_Digital_Payment.this, ParseController.HttpMethod.GET, map, true,
                "Loading....", new ParseController.AsyncTaskCompleteListener() {
            @Override
            public void onSuccess(String response) {
                try {
                    JSONArray jArray = new JSONArray(response);
                    for (int i = 0; i < jArray.length(); i++) {
                        JSONObject jObj = jArray.getJSONObject(i);
                        if (jObj.optString("Default_Revenue_Account_Indicator").equals("1")) {
                            glAccountID = jObj.optString("GL_Account_Type_Identifier");
                        }
                    }
                    if(glAccountID.equals("0")){
                        glAccountID =gl_account_Id;
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            @Override
            public void onFailed(String error) {
            }
        });

    }
}
