/*
 * Reads the typed e-mail and password on each tap of the login button and takes one of three
 * paths: with a network it stores both and hands the login to Show_Me.setLogin; without one it
 * opens StartPage only when both match the stored pair; otherwise it shows a toast.
 */
package io.belrero.faithmontessorischool;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import io.belrero.faithmontessorischool.dialogues.Show_Me;
import io.belrero.faithmontessorischool.utils.Utils;

/**
 * The login screen. Online it asks the server for a token; offline it opens the cached home screen
 * when the typed e-mail and password are the stored ones.
 */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        EditText email = findViewById(R.id.edtLoginEmail);
        EditText password = findViewById(R.id.edtLoginPassword);
        Button login = findViewById(R.id.btnLogin);
        UserPreference userPreference = new UserPreference(this);

        login.setOnClickListener(v -> {
            // Only the e-mail is trimmed; the password is compared exactly as typed, spaces
            // included.
            String typedEmail = email.getText().toString().trim();
            String typedPassword = password.getText().toString();
            if (Utils.isNetworkAvailable(this)) {
                // Stored before the request starts, so code that runs after it can read these
                // values from UserPreference.
                userPreference.setParentEmail(typedEmail);
                userPreference.setUserPassword(typedPassword);
                Show_Me.setLogin(this);
            } else if (!typedEmail.isEmpty() && typedEmail.equals(userPreference.getParentEmail())
                    && typedPassword.equals(userPreference.getUserPassword())) {
                Intent intent = new Intent(this, StartPage.class);
                // The stored id is an int sent on as text; it is 0 if no login ever stored one.
                intent.putExtra("userId", String.valueOf(userPreference.getUserId()));
                startActivity(intent);
            } else {
                Toast.makeText(this, "Wrong e-mail or password", Toast.LENGTH_LONG).show();
            }
        });
    }
}
