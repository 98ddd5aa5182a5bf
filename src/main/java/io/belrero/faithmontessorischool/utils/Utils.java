package io.belrero.faithmontessorischool.utils;

import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Base64;
import android.widget.TextView;
import android.widget.Toast;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Shared helpers. Dates go to the server as yyyy-MM-dd and are shown in the app as dd/MM/yyyy.
 */
public class Utils {

    private static final String API_FORMAT = "yyyy-MM-dd";
    private static final String APP_FORMAT = "dd/MM/yyyy";

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static void showAlert(Context context, String title, String message) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton("OK", (dialog, which) -> dialog.dismiss())
                .show();
    }

    public static void showToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    /** Makes the text colour blink to the given colour and back, over and over. */
    public static void blinkTextView(TextView textView, ObjectAnimator animator, int duration, int color) {
        animator = ObjectAnimator.ofInt(textView, "textColor", textView.getCurrentTextColor(), color);
        animator.setEvaluator(new ArgbEvaluator());
        animator.setDuration(duration);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setRepeatMode(ValueAnimator.REVERSE);
        animator.start();
    }

    private static String format(String pattern, Date date) {
        return new SimpleDateFormat(pattern, Locale.ENGLISH).format(date);
    }

    public static String getCurrentDate() {
        return format(API_FORMAT, new Date());
    }

    public static String getCurrentTimeAndDate() {
        return format("yyyy-MM-dd HH:mm:ss", new Date());
    }

    public static String getCurrentDateApp() {
        return format(APP_FORMAT, new Date());
    }

    public static String getFirstDateofMonth() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        return format(APP_FORMAT, calendar.getTime());
    }

    public static String getLastDateofMonth() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
        return format(APP_FORMAT, calendar.getTime());
    }

    /** Reads text in one format and writes it in another; "" when it is not such a date. */
    private static String convert(String date, String from, String to) {
        try {
            SimpleDateFormat parser = new SimpleDateFormat(from, Locale.ENGLISH);
            parser.setLenient(false);
            return format(to, parser.parse(date));
        } catch (Exception e) {
            return "";
        }
    }

    public static String getFormatDateAPI(String appDate) {
        return convert(appDate, APP_FORMAT, API_FORMAT);
    }

    public static String sendDateToApi(String appDate) {
        return getFormatDateAPI(appDate);
    }

    /** API date, a time part allowed, to the app's format. */
    public static String getDateForAPP(String apiDate) {
        return convert(apiDate, API_FORMAT, APP_FORMAT);
    }

    /** API date to a day, short month and year, e.g. "05 Mar 2015". */
    public static String getCustomDayMonthYear(String apiDate) {
        return convert(apiDate, API_FORMAT, "dd MMM yyyy");
    }

    /** AES with a key made from the key text by SHA-256, as Base64 without line breaks; "" on failure. */
    public static String encryptText(String text, String key) {
        try {
            byte[] keyBytes = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(keyBytes, "AES"));
            return Base64.encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
        } catch (Exception e) {
            return "";
        }
    }
}
