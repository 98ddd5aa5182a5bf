/*
 * Robolectric tests for the digital payment screen. Each test stores a bill in preferences and
 * opens the screen. It then waits until the phone list, the currency id and the invoice-item lines
 * have arrived from the test server and no dialog is showing. After that it drives the provider
 * and phone spinners, the amount, voucher and card fields, and the submit button. Results are
 * checked in three places: the body the test server last received on each path, its payments
 * table, and the latest dialog or toast.
 */
package io.belrero.faithmontessorischool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.provider.FirebaseInitProvider;

import io.belrero.faithmontessorischool.utils.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class MakeDigitalPaymentTest extends AppTest {

    /**
     * Prefix of the dialog shown after a first-provider request is accepted; tests match it with
     * startsWith, so any text after it may vary.
     */
    private static final String MOMO_STEPS = "Please follow these steps to approve transaction.\n1. Dial *170#";

    /**
     * The activity under test. It is replaced on every call to open, so the helpers always act on
     * the most recently opened screen.
     */
    private Make_Digital_Payment a;

    /**
     * Clears the Firebase app and instance-id singletons after each test, so state set up through
     * the init provider in open does not carry into the next test.
     */
    @After
    public void clearFirebase() {
        FirebaseInstanceId.clearInstancesForTest();
        FirebaseApp.clearInstancesForTest();
    }

    /** Stores the bill as the bill list does and opens the screen once all its look-ups are answered. */
    private void open(boolean advance) {
        // Worked values: var1 9001 comes back as Student_Bill_General_Ledger_Identifier, var2 100
        // fills both amount fields, and currentTermId 3 comes back as School_Term_Identifier.
        // doAdvance selects how an amount above the bill is handled. commit writes synchronously,
        // so the values are stored before the activity reads them.
        prefs().putString("var1", "9001").putString("var2", "100").putString("var4", "Second term fees").putString("var5", "")
                .putBoolean("doAdvance", advance).putString("currentTermId", "3").putInt("studentId", 101).putInt("schoolId", 1)
                .putInt("classroomId", 11).putString("studentName", "Esi Akosua Mensah").putString("parentEmail", "empty@example.com")
                .putInt("userId", 8).putString("userName", "Yaw Boakye").commit();
        // Registers the Firebase init provider under its authority so Firebase is initialised
        // before the activity is built.
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "io.belrero.faithmontessorischool.firebaseinitprovider");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Make_Digital_Payment.class);
        a = Robolectric.buildActivity(Make_Digital_Payment.class, intent).setup().get();
        // Submitting before all four conditions hold would reach the loading or missing-currency
        // path, which the last tests trigger on purpose.
        waitFor(() -> spinner(R.id.spinSelectPhone).getCount() > 0 && ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing)
                && field("lineBody") != null && !field("currId").isEmpty());
    }

    /** The currency and invoice-item look-ups show nothing; their answers are read from the screen's fields. */
    private String field(String name) {
        // getField infers its return type, so a field that is not a String fails with
        // ClassCastException here.
        return org.robolectric.util.ReflectionHelpers.getField(a, name);
    }

    private Spinner spinner(int id) {
        return a.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Works for EditText as well as TextView, since EditText extends TextView.
     */
    private void type(int id, String value) {
        ((TextView) a.findViewById(id)).setText(value);
    }

    private void provider(int position) {
        // Clears the message first so the wait below sees the text written for this selection;
        // otherwise a message left by an earlier provider would end the wait at once.
        type(R.id.txtdgMessage, "");
        spinner(R.id.spinMDgPaymentType).setSelection(position);
        waitFor(() -> !text(R.id.txtdgMessage).isEmpty());
    }

    private void phone(int position) {
        Spinner tel = spinner(R.id.spinSelectPhone);
        tel.setSelection(position);
        // Waits until the phone field mirrors the chosen spinner entry, which shows the selection
        // listener has run.
        waitFor(() -> text(R.id.txtMDgPhoneNum).equals(tel.getItemAtPosition(position)));
    }

    private void submit() {
        a.findViewById(R.id.btnMDgSubmit).performClick();
    }

    /**
     * Collects every adapter entry in order, including the placeholder at position 0.
     */
    private static List<String> items(Spinner s) {
        List<String> list = new ArrayList<>();
        for (int i = 0; i < s.getCount(); i++) {
            list.add(s.getItemAtPosition(i).toString());
        }
        return list;
    }

    private static String message() {
        // Reads the message view of the most recent dialog, whether or not it is still showing.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * Clicks a button on the latest androidx alert, then idles the main looper so any dialog or
     * request that follows is posted before the next step.
     */
    private static void press(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private JSONObject paid(String path) {
        // A received body alone is not enough: the response is handled only once the latest dialog
        // is no longer a ProgressDialog.
        waitFor(() -> server.lastBody(path) != null && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
        return server.lastBody(path);
    }

    private JSONObject entry(JSONObject body) throws Exception {
        // Ledger entries travel as the first element of External_Transaction_Body.
        return body.getJSONArray("External_Transaction_Body").getJSONObject(0);
    }

    private void assertFormReset() {
        // The reset happens after the response is handled, so the test waits for the cleared
        // message before checking the other fields.
        waitFor(() -> text(R.id.txtdgMessage).isEmpty());
        assertEquals(0, spinner(R.id.spinMDgPaymentType).getSelectedItemPosition());
        assertEquals("", text(R.id.txtMDgPhoneNum));
        assertEquals("0", text(R.id.edtMDgAmount));
        assertFalse(a.findViewById(R.id.btnMDgSubmit).isEnabled());
    }

    @Test
    public void opensWithTheBillProvidersPhonesAndTheFee() {
        open(false);

        assertEquals("Esi Akosua Mensah", text(R.id.txtMDgName));
        assertEquals("100", text(R.id.txtMDgAmt));
        assertEquals("100", text(R.id.edtMDgAmount));
        assertEquals("Second term fees", text(R.id.txtMDgDesc));
        assertEquals("Second term fees", text(R.id.txtMDgDescPay));
        assertEquals(Arrays.asList("Select Payment Type", "MTN Mobile Money", "Vodafone Cash", "AirtelTigo Money", "G-Money",
                "Visa/Master Card"), items(spinner(R.id.spinMDgPaymentType)));
        assertEquals(Arrays.asList("Select Phone Number", "+233244000008", "0201234567"), items(spinner(R.id.spinSelectPhone)));

        // Worked fee: for provider 4 the screen adds 2.00 to the bill of 100, giving 102.00; the
        // message text prints the fee as 2.0.
        provider(4);
        assertEquals("2.00", text(R.id.txtMDgBillCharge));
        assertEquals("102.00", text(R.id.txtMDgBillTotal));
        assertEquals("NOTE: A TRANSACTION FEE OF GHS 2.0 WILL BE INCLUDED TO THE AMOUNT ENTERED. You total is now GHS 102.00",
                text(R.id.txtdgMessage));
        // Submit stays disabled right after opening (see the next test) and is enabled once a
        // provider is chosen.
        assertTrue(a.findViewById(R.id.btnMDgSubmit).isEnabled());
    }

    @Test
    public void searchChoosingTheDisabledPayButtonClicksNothing() {
        open(false);
        assertFalse(a.findViewById(R.id.btnMDgSubmit).isEnabled());
        // The search is shared with the reports tests. The loop walks to the entry labelled Pay
        // and would run past the end if that entry were absent.
        ListView found = ReportsTest.search(a, "pa");
        int pay = 0;
        while (!"Pay".equals(found.getAdapter().getItem(pay))) {
            pay++;
        }
        found.performItemClick(null, pay, 0);
        shadowOf(Looper.getMainLooper()).idle();

        // Choosing the entry while the button is disabled opens no showing dialog and writes no
        // payment row.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(0, server.table("payments").length());
    }

    @Test
    public void mtnRefusesMoreThanTheBillThenSendsTheLedgerEntryAndShowsTheDialSteps() throws Exception {
        open(false);
        provider(1);
        phone(1);
        // 150 is above the bill of 100 and doAdvance is false, so the screen refuses with a toast
        // and sends nothing.
        type(R.id.edtMDgAmount, "150");
        submit();
        assertEquals(a.getString(R.string.payGreaterbill), ShadowToast.getTextOfLatestToast());
        assertNull(server.lastBody("/mtn_mobile_money"));

        type(R.id.edtMDgAmount, "100");
        submit();

        JSONObject body = paid("/mtn_mobile_money");
        assertEquals(1, body.getInt("Payment_Service_Provider_Identifier"));
        assertEquals("9001", body.getString("Student_Bill_General_Ledger_Identifier"));
        assertEquals("1", body.getString("Currency_Identifier"));
        assertEquals("+233244000008", body.getString("Mobile_Money_Phone_Number"));
        JSONObject entry = entry(body);
        // This provider books to account 201; providers 3 and 4 book to 202.
        assertEquals("201", entry.getString("School_Bank_Account_Identifier"));
        assertEquals(9001, entry.getJSONArray("GL_Related_Transactions").getJSONObject(0).getInt("Related_Transaction_To"));
        assertEquals(401, entry.getInt("GL_Account_Type_Identifier"));
        assertEquals(1, entry.getInt("Currency_Identifier"));
        assertEquals("100", entry.getString("Amount"));
        // The payment row stays Initiated because approval happens on the phone through the steps
        // in the dialog.
        assertEquals("Initiated", server.table("payments").getJSONObject(0).getString("Status"));
        assertTrue(message().startsWith(MOMO_STEPS));
        assertFormReset();
    }

    @Test
    public void vodafoneWantsAnInternationalNumberAndAVoucher() throws Exception {
        open(false);
        provider(2);
        // Choosing this provider asks about the voucher at once and reveals the voucher row.
        assertEquals("You need a Vodafone voucher code to continue. Do you know how?", message());
        assertEquals(View.VISIBLE, a.findViewById(R.id.linVoucher).getVisibility());

        // Phone 2 is a local number. This provider rejects it before any voucher check.
        phone(2);
        submit();
        assertEquals("Number should be in International Format.\neg. +23324XXXXXXX", message());
        phone(1);
        submit();
        // Without a voucher code, submit asks again. Its positive button shows the steps, and no
        // request is sent until a code is typed.
        assertEquals("You need a Vodafone voucher code to continue. Do you want to view how it is done?", message());
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(a.getString(R.string.voda_cash_steps), message());
        assertNull(server.lastBody("/paid_services_vodafone"));

        type(R.id.edtMDgVoucherCode, "V12345");
        submit();
        JSONObject body = paid("/paid_services_vodafone");
        assertEquals("V12345", body.getString("VoucherCode"));
        assertEquals("+233244000008", body.getString("Mobile_Money_Phone_Number"));
        assertEquals(9001, body.getInt("Student_Bill_General_Ledger_Identifier"));
        waitFor(() -> message().equals("Transaction initiated. Waiting for response from vodafone"));
        assertFormReset();
    }

    @Test
    public void airtelTigoSendsALocalNumberAs233AndShowsTheAnswer() throws Exception {
        open(false);
        provider(3);
        // Unlike provider 2, this provider accepts the local number: the leading 0 is replaced, so
        // 0201234567 is sent as 233201234567.
        phone(2);
        submit();

        // The outcome is reported by toast rather than by dialog.
        waitFor(() -> "Transaction initiated. Waiting for response from AirtelTigo".equals(ShadowToast.getTextOfLatestToast()));
        JSONObject body = server.lastBody("/paid_services_airteltigo");
        assertEquals("233201234567", body.getString("Mobile_Money_Phone_Number"));
        assertEquals("AirtelTigo Money", body.getString("Payment_Mode"));
        assertEquals("202", entry(body).getString("School_Bank_Account_Identifier"));
        assertFormReset();
    }

    @Test
    public void anotherProviderGoesThroughInterpayAndShowsItsInstructions() throws Exception {
        open(false);
        provider(4);
        phone(1);
        submit();

        JSONObject body = paid("/paid_services_interpay");
        // The provider identifier matches the spinner position here, 4 for position 4 as 1 was for
        // position 1.
        assertEquals(4, body.getInt("Payment_Service_Provider_Identifier"));
        assertEquals("G-Money", body.getString("Payment_Mode"));
        assertEquals("9001", body.getString("Student_Bill_General_Ledger_Identifier"));
        assertEquals("202", entry(body).getString("School_Bank_Account_Identifier"));
        waitFor(() -> message().equals("Open the G-Money app and approve the pending payment within 60 seconds."));
        assertFormReset();
    }

    @Test
    public void cardPaysThroughTheGatewayAndShowsTheReference() throws Exception {
        open(false);
        provider(5);
        phone(1);
        submit();
        // Card checks run in a fixed order: number present, then card type, then name, month, year
        // and CVV.
        assertEquals("Enter a Visa or Master Card Number", message());
        // A 15-digit number starting with 37 is rejected as neither card type; a number starting
        // with 55 switches the logo to the other card image.
        type(R.id.txtMDgCardNum, "371449635398431");
        submit();
        assertEquals("Please use Visa or MasterCard ", message());
        type(R.id.txtMDgCardNum, "5500000000000004");
        assertEquals(R.drawable.mastercard_logo, shadowOf(((android.widget.ImageView) a.findViewById(R.id.imgMDGCard)).getDrawable()).getCreatedFromResId());
        type(R.id.txtMDgCardNum, "4111111111111111");
        int[] fields = {R.id.txtMDgCardName, R.id.txtMDgCardMonth, R.id.txtMDgCardYear, R.id.txtMDgCardCVV};
        // Alert texts are compared exactly as the screen shows them.
        String[] alerts = {"Please Card Name ", "Enter Card Expiry Month", "Enter Card Expiry Yeat", "Exter Card CVV"};
        String[] values = {"Yaw Boakye", "09", "2030", "123"};
        for (int i = 0; i < fields.length; i++) {
            submit();
            assertEquals(alerts[i], message());
            type(fields[i], values[i]);
        }
        submit();

        WebView web = a.findViewById(R.id.webViewMDGPay);
        // The gateway form is loaded into the WebView as Base64 data. Waiting for it means the
        // first card request has been answered.
        waitFor(() -> shadowOf(web).getLastLoadData() != null);
        JSONObject body = server.lastBody("/paid_service_cardpaymentcc");
        assertEquals("Visa Card", body.getString("Payment_Mode"));
        assertEquals("Yaw Boakye", body.getString("Payer_Payee"));
        assertEquals("Visa/Master Card", entry(body).getString("Payment_Mode"));
        // The confirmation id 5001 is stored in preferences for the later confirmation call.
        assertEquals("5001", new UserPreference(a).getPAIDSERVICECONFIRMID());
        String form = new String(Base64.decode(shadowOf(web).getLastLoadData().data, Base64.DEFAULT));
        // The form carries the card number only in encrypted form, and the plain number appears
        // nowhere in it.
        assertTrue(form.contains("value = \"" + Utils.encryptText("4111111111111111", "0123456789abcdef") + "\""));
        assertFalse(form.contains("4111111111111111"));
        assertEquals(View.VISIBLE, a.findViewById(R.id.linMDGWeb).getVisibility());

        String order = server.table("payments").getJSONObject(0).getString("Order_Id");
        // Builds the gateway's return address with an approved status, reference TR77 and the
        // order id the screen stored in the payments row.
        String url = "https://api.payments-backend.example/interpay?status_code=1&status_message=Approved&trans_ref_no=TR77&order_id="
                + order + "&signature=sig";
        web.loadUrl(url);
        // Robolectric's WebView does not fetch pages or fire client callbacks, so the test calls
        // onPageFinished itself.
        shadowOf(web).getWebViewClient().onPageFinished(web, url);

        waitFor(() -> text(R.id.txtRefId).length() > 0);
        // The confirmation goes to a second path and carries the stored 5001 as
        // External_Payment_Identifier.
        assertEquals(5001, server.lastBody("/paid_services_cardpaymentcc").getInt("External_Payment_Identifier"));
        JSONObject payment = server.table("payments").getJSONObject(0);
        assertEquals("Approved", payment.getString("Status"));
        assertEquals("TR77", payment.getString("MTN_Invoice_Identifier_Received"));
        // The email in the gateway result is the parentEmail stored by open.
        assertEquals("empty@example.com", payment.getJSONObject("Gateway_Result").getString("email"));
        assertEquals(View.VISIBLE, a.findViewById(R.id.linMDGSuccess).getVisibility());
        assertEquals("Approved", text(R.id.txtSuccessMess));
        assertEquals("Reference Number: 5001", text(R.id.txtRefId));
    }

    @Test
    public void excessPaymentGoesToAdvanceOrToTheCheckedItems() throws Exception {
        // With doAdvance true, the amount label reads Amount and an amount above the bill is
        // allowed.
        open(true);
        assertEquals("Amount", text(R.id.txtBillAmount));
        provider(1);
        phone(1);
        type(R.id.edtMDgAmount, "150");
        submit();
        // Worked excess: 150 typed minus the bill of 100 is 50.0.
        assertTrue(message().contains("Your excess amount is 50.0."));
        // The positive button leads to a second question. There, the negative button books the
        // whole excess as advance, and the positive button opens the item list used below.
        press(DialogInterface.BUTTON_POSITIVE);
        press(DialogInterface.BUTTON_NEGATIVE);

        JSONObject body = paid("/mtn_mobile_money");
        assertEquals("Advance Payment", body.getString("External_Transaction_Type"));
        // An advance payment carries no bill ledger identifier.
        assertFalse(body.has("Student_Bill_General_Ledger_Identifier"));
        JSONObject advance = entry(body);
        assertEquals(50.0, advance.getDouble("Amount"), 0);
        assertEquals(3, advance.getInt("School_Term_Identifier"));
        assertEquals(1, advance.getJSONArray("items").length());
        JSONObject item = advance.getJSONArray("items").getJSONObject(0);
        assertEquals("Advance Payment", item.getString("GL_Item_Name"));
        // The advance item amount is formatted to two decimals (50.00), while an amount typed in
        // the item list below is sent as typed (50).
        assertEquals("50.00", item.getString("GL_Item_Amount"));
        assertEquals(303, item.getInt("School_Invoice_Item_Identifier"));
        assertFormReset();

        provider(1);
        phone(1);
        type(R.id.edtMDgAmount, "150");
        submit();
        press(DialogInterface.BUTTON_POSITIVE);
        press(DialogInterface.BUTTON_POSITIVE);
        Dialog list = ShadowDialog.getLatestDialog();
        LinearLayout lines = list.findViewById(R.id.linItemsAll);
        assertEquals(2, lines.getChildCount());
        assertEquals("Tuition", ((CheckBox) lines.getChildAt(0).findViewById(R.id.chkItem)).getText().toString());
        assertEquals("Feeding", ((CheckBox) lines.getChildAt(1).findViewById(R.id.chkItem)).getText().toString());
        // Each step is {row index, amount to type or null, expected total/excess}. Checking
        // Feeding with 20 gives 20.00/50.00. Adding Tuition with 50 gives 70.00/50.00. Unchecking
        // Feeding drops its 20, leaving 50.00/50.00.
        String[][] steps = {{"1", "20", "20.00/50.00"}, {"0", "50", "70.00/50.00"}, {"1", null, "50.00/50.00"}};
        for (String[] step : steps) {
            View line = lines.getChildAt(Integer.parseInt(step[0]));
            ((CheckBox) line.findViewById(R.id.chkItem)).toggle();
            if (step[1] != null) {
                ((EditText) line.findViewById(R.id.edtAmount)).setText(step[1]);
            }
            assertEquals(step[2], ((TextView) list.findViewById(R.id.txtTotal)).getText().toString());
        }
        list.findViewById(R.id.btnSubmit).performClick();

        // This is the second payment row, after the advance one.
        waitFor(() -> server.table("payments").length() == 2 && message().startsWith(MOMO_STEPS));
        JSONObject items = entry(server.lastBody("/mtn_mobile_money"));
        // Only the checked Tuition row is sent, with its advance invoice item 301.
        assertEquals(1, items.getJSONArray("items").length());
        item = items.getJSONArray("items").getJSONObject(0);
        assertEquals("301", item.getString("Advance_Payment_Invoice_Item_Identifier"));
        assertEquals("50", item.getString("GL_Item_Amount"));
        assertEquals("Advance Payment for Tuition", item.getString("GL_Item_Description"));
        assertFalse(list.isShowing());
    }

    @Test
    public void submitSendsNothingWithoutAUsableAmountACurrencyOrAProvider() {
        open(false);
        provider(1);
        phone(1);
        // A lone dot is not a usable number and is refused as a missing amount.
        type(R.id.edtMDgAmount, ".");
        submit();
        assertEquals("Enter amount", ShadowToast.getTextOfLatestToast());

        type(R.id.edtMDgAmount, "100");
        // As when the currency look-up has not answered yet.
        org.robolectric.util.ReflectionHelpers.setField(a, "currId", "");
        submit();
        assertEquals(a.getString(R.string.loading), ShadowToast.getTextOfLatestToast());

        // org.json's JSONArray has no clear method, so the providers are removed one by one. The
        // screen is then reopened with no providers, and submit is refused with the
        // select-provider toast.
        JSONArray providers = server.table("service_providers");
        while (providers.length() > 0) {
            providers.remove(0);
        }
        open(false);
        submit();
        assertEquals(a.getString(R.string.selectPayTypes), ShadowToast.getTextOfLatestToast());
        assertEquals(0, server.table("payments").length());
    }

    @Test
    public void feeLinkOpensTheFeeInformation() {
        open(false);
        a.findViewById(R.id.txtFeeLink).performClick();

        // The fee link starts an ACTION_VIEW intent for the fee information page.
        Intent view = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://fees-info.example/transaction-fees", view.getDataString());
    }
}
