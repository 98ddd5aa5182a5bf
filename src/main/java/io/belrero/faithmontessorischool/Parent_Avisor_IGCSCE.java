package io.belrero.faithmontessorischool;

import androidx.appcompat.app.AppCompatActivity;

/** A screen of the larger app; only opened from here. */
public class Parent_Avisor_IGCSCE extends AppCompatActivity {
}
