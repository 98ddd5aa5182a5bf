/*
 * Collects every Button under the given layout, lists their texts in a dialog with a search box,
 * and narrows the list as the user types. The list of buttons and the adapter's texts stay in the
 * same order, so a tapped row's position picks the matching button.
 */
package io.belrero.faithmontessorischool.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * Lets the user find a button of the screen by its text; choosing one clicks it, as a tap would: a disabled one not.
 */
public class SearchAll {

    public static void searchButtons(Activity activity, LinearLayout layout) {
        List<Button> buttons = new ArrayList<>();
        collectButtons(layout, buttons);
        // shown mirrors the adapter row for row; the click handler indexes it with the list
        // position.
        List<Button> shown = new ArrayList<>(buttons);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, new ArrayList<>());
        for (Button button : buttons) {
            adapter.add(button.getText().toString());
        }

        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        EditText search = new EditText(activity);
        search.setHint("Search");
        ListView list = new ListView(activity);
        list.setAdapter(adapter);
        content.addView(search);
        content.addView(list);

        // Created before the listeners so the item click can dismiss it.
        AlertDialog dialog = new AlertDialog.Builder(activity).setView(content).create();
        search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Matching is a case-insensitive substring test; an empty search matches every
                // button.
                String text = s.toString().toLowerCase();
                shown.clear();
                // Both lists are cleared and refilled together; the adapter refreshes the ListView
                // on each add and clear.
                adapter.clear();
                for (Button button : buttons) {
                    if (button.getText().toString().toLowerCase().contains(text)) {
                        shown.add(button);
                        adapter.add(button.getText().toString());
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        list.setOnItemClickListener((parent, view, position, id) -> {
            dialog.dismiss();
            // The dialog closes on any choice; a disabled button gets no click.
            if (shown.get(position).isEnabled()) {
                shown.get(position).performClick();
            }
        });
        dialog.show();
    }

    private static void collectButtons(View view, List<Button> buttons) {
        // Checked before ViewGroup; subclasses of Button such as check boxes are collected too, in
        // depth-first layout order.
        if (view instanceof Button) {
            buttons.add((Button) view);
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectButtons(group.getChildAt(i), buttons);
            }
        }
    }
}
