/*
 * Wraps one SharedPreferences file behind typed getters and setters, each pair sharing one key.
 * Every setter opens its own editor and applies a single value, so values written one after
 * another are saved one by one. Any instance, built from any context, reads the same values
 * because all open the same file by name. A key keeps one type, and strings, ints and booleans are
 * each read with the matching call.
 */
package io.belrero.faithmontessorischool;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's settings store (SharedPreferences). Strings default to "", numbers to 0. Permissions
 * default to on, since nothing in the app stores one, and the role defaults to "Parent".
 */
public class UserPreference {

    /**
     * The tests' prefs() opens this same file name directly to write values that screens would
     * have stored, so renaming it separates the two.
     */
    private static final String PREF_NAME = "school_parent_prefs";
    private final SharedPreferences pref;

    public UserPreference(Context context) {
        // MODE_PRIVATE keeps the file to this app; instances built from different contexts still
        // share it.
        pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    private String getString(String key) {
        return pref.getString(key, "");
    }

    private void setString(String key, String value) {
        // apply() updates the in-memory values at once and writes to disk in the background, so a
        // getter called right after sees the new value.
        pref.edit().putString(key, value).apply();
    }

    private int getInt(String key) {
        // Reading a key stored with another type, such as a String under userId, throws a
        // ClassCastException instead of returning 0.
        return pref.getInt(key, 0);
    }

    private void setInt(String key, int value) {
        pref.edit().putInt(key, value).apply();
    }

    private boolean getPermission(String key) {
        // Unlike the other booleans below, which default to false, a missing permission reads as
        // true.
        return pref.getBoolean(key, true);
    }

    public String getUserName() { return getString("userName"); }
    public void setUserName(String value) { setString("userName", value); }
    /** The login stores the full name through setUserName. */
    public String getUserFullName() { return getUserName(); }

    /**
     * Kept as an int; MainActivity turns it into text for the StartPage extra.
     */
    public int getUserId() { return getInt("userId"); }
    public void setUserId(int value) { setInt("userId", value); }

    /**
     * Writes its own key, nUserId, which is separate from userId above.
     */
    public void setNUser_Id(String value) { setString("nUserId", value); }

    public String getParentEmail() { return getString("parentEmail"); }
    public void setParentEmail(String value) { setString("parentEmail", value); }

    public String getUserPassword() { return getString("userPassword"); }
    /**
     * The password is stored as typed; the offline login compares it with equals.
     */
    public void setUserPassword(String value) { setString("userPassword", value); }

    /**
     * The Authorization value that ParseController sends when a request gives no loginbase64 of
     * its own; an empty value sends no header.
     */
    public String getBase64() { return getString("base64"); }
    public void setBase64(String value) { setString("base64", value); }

    public void setToken(String value) { setString("token", value); }

    public void setLoginState(String value) { setString("loginState", value); }

    public boolean getKEEP_LOGGED_IN() { return pref.getBoolean("keepLoggedIn", false); }

    /**
     * Read with its own default instead of the getString helper, which would give an empty string.
     */
    public String getMyRole() { return pref.getString("myRole", "Parent"); }

    public int getSchoolId() { return getInt("schoolId"); }
    public void setSchoolId(int value) { setInt("schoolId", value); }

    public String getSchoolName() { return getString("schoolName"); }
    public void setSchoolName(String value) { setString("schoolName", value); }

    public int getStudentId() { return getInt("studentId"); }
    public void setStudentId(int value) { setInt("studentId", value); }

    public int getClassroomId() { return getInt("classroomId"); }
    public void setClassroomId(int value) { setInt("classroomId", value); }

    public String getStudent_Name() { return getString("studentName"); }
    public void setStudent_Name(String value) { setString("studentName", value); }

    public String getPicture() { return getString("picture"); }
    public void setPicture(String value) { setString("picture", value); }

    public String getSTUDENT_LIST() { return getString("studentList"); }
    public void setSTUDENT_LIST(String value) { setString("studentList", value); }

    public void setTEMP_STUDENTID(String value) { setString("tempStudentId", value); }

    public void setPREF_ALL_STUDENT_IDS(String value) { setString("allStudentIds", value); }

    public String getSTUDENTIDCARD() { return getString("studentIdCard"); }
    public void setSTUDENTIDCARD(String value) { setString("studentIdCard", value); }

    public String getSTUDENTQRCODE() { return getString("studentQrCode"); }
    public void setSTUDENTQRCODE(String value) { setString("studentQrCode", value); }

    /** The guardian id that the profile fetch stores is the one the other screens read. */
    public String getLegal_Guardian_Identifier() { return getString("legalGuardianId"); }
    /**
     * Setter and getter have different names but write and read the same key.
     */
    public void setLegal_Guardian_Id(String value) { setString("legalGuardianId", value); }

    public String getVar1() { return getString("var1"); }
    public void setVar1(String value) { setString("var1", value); }
    public String getVar2() { return getString("var2"); }
    public String getVar4() { return getString("var4"); }
    public String getVar5() { return getString("var5"); }

    public boolean getDoAdvance() { return pref.getBoolean("doAdvance", false); }

    public String getCurrent_term_id() { return getString("currentTermId"); }

    public String getPAIDSERVICECONFIRMID() { return getString("paidServiceConfirmId"); }
    public void setPAIDSERVICECONFIRMID(String value) { setString("paidServiceConfirmId", value); }

    public void setMM_Check(String value) { setString("mmCheck", value); }

    /**
     * Each permission reads its own key through getPermission, so an absent key grants that
     * screen.
     */
    public boolean getPERMISSION_MYPROFILE() { return getPermission("permMyProfile"); }
    public boolean getPERMISSION_BILLPAYMENTHISTORY() { return getPermission("permBillPaymentHistory"); }
    public boolean getPERMISSION_CHILD_ASSESS_REVIEW() { return getPermission("permChildAssessReview"); }
    public boolean getPERMISSION_MESSAGES() { return getPermission("permMessages"); }
    public boolean getPERMISSION_FINALREPORT() { return getPermission("permFinalReport"); }
    public boolean getPERMISSION_PROGRESSREPORT() { return getPermission("permProgressReport"); }
    public boolean getPERMISSION_NONACADAMICASSESSMENT() { return getPermission("permNonAcademicAssessment"); }
    public boolean getPERMISSION_Final_Report_Analysis() { return getPermission("permFinalReportAnalysis"); }
    public boolean getPERMISSION_BECE_Forecaster() { return getPermission("permBeceForecaster"); }
    public boolean getPERMISSION_IGCSE_Forecaster() { return getPermission("permIgcseForecaster"); }
}
