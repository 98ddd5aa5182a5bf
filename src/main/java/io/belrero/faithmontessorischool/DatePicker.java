package io.belrero.faithmontessorischool;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.widget.EditText;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * A date dialog that starts at the field's date (else today) and writes the chosen date into the
 * field in the app's format, dd/MM/yyyy.
 */
public class DatePicker extends DialogFragment implements DatePickerDialog.OnDateSetListener {

    private EditText editText;

    public void setEditTextDisplay(EditText editText) {
        this.editText = editText;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Calendar calendar = Calendar.getInstance();
        try {
            calendar.setTime(new SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH).parse(editText.getText().toString()));
        } catch (Exception e) {
            // not a date: start at today
        }
        return new DatePickerDialog(getActivity(), this, calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
    }

    @Override
    public void onDateSet(android.widget.DatePicker view, int year, int month, int dayOfMonth) {
        editText.setText(String.format(Locale.ENGLISH, "%02d/%02d/%04d", dayOfMonth, month + 1, year));
    }
}
