package io.belrero.faithmontessorischool.choice;

import android.content.Context;

import io.belrero.faithmontessorischool.UserPreference;

/**
 * The second preference store that StartPage writes the selection to. Its readers (Reports_UI,
 * Student_Profile) read UserPreference, so both share one store.
 */
public class User_Preference extends UserPreference {

    public User_Preference(Context context) {
        super(context);
    }
}
