/*
 * First-run screen where the user enters a class and a course list. On save, both inputs are
 * validated and normalized into a "form ;suffix ; courses" string. That string is written with
 * default settings to the default shared preferences, an alarm is scheduled through
 * AlarmReceiver.setAlarm, and MainActivity is opened before this screen finishes. While the class
 * field is edited, the course label, hint and explanation switch between course wording for
 * Q11/Q12 and elective wording for all other input. The raw text of both fields is kept across
 * recreation, and the labels are recomputed on restore.
 */
package de.bellerio.dsbreminder.dialogs;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v7.app.ActionBarActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import de.bellerio.dsbreminder.R;
import de.bellerio.dsbreminder.activities.MainActivity;
import de.bellerio.dsbreminder.util.AlarmReceiver;

import java.util.Locale;

public class FormDialog extends ActionBarActivity implements TextWatcher, View.OnClickListener {
    private EditText mFormView;
    private TextView mCoursesLabel;
    private EditText mCoursesView;
    private TextView mCoursesExpl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_form_dialog);
        mFormView = (EditText) findViewById(R.id.klasse);
        mCoursesLabel = (TextView) findViewById(R.id.kurseLabel);
        mCoursesView = (EditText) findViewById(R.id.kurse);
        mCoursesExpl = (TextView) findViewById(R.id.explanation);

        mFormView.addTextChangedListener(this);
        Button save = (Button) findViewById(R.id.save);
        save.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        String[] valArray = new String[3];
        // Normalizes by trimming, lowercasing with the German locale and removing spaces, so " Q
        // 11 " becomes "q11".
        String klasse = mFormView.getText().toString().trim().toLowerCase(Locale.GERMANY).replace(" ", "");
        if (klasse.equals("q11") || klasse.equals("q12")) {
            if (klasse.equals("q11")) {
                valArray[0] = "Q11";
                valArray[1] = "";
            } else {
                valArray[0] = "Q12";
                valArray[1] = "";
            }
        } else if (klasse.matches("((10)|[5-9])[a-m](_[a-zü]+)?")) {
            if (klasse.startsWith("10")) {
                valArray[0] = "10";
                // "10" is two characters, so the suffix starts at index 2. For example, "10b"
                // gives "10" and "b".
                valArray[1] = klasse.substring(2);
            } else {
                valArray[0] = klasse.substring(0, 1);
                valArray[1] = klasse.substring(1);
            }
        } else {
            // Shows the error on the field and returns before anything is stored.
            mFormView.setError("Ungültiger Klassenname!");
            return;
        }

        String course = mCoursesView.getText().toString().trim().toLowerCase(Locale.GERMANY).replace(" ", "");
        // Accepts comma-separated tokens that start with a letter, "_" or "+", such as "m1,e2".
        // The empty string also passes. Each token is matched one way only, so a rejected list
        // fails at once instead of backtracking.
        if (!course.matches("([a-z_\\+][a-z_\\+0-9]*,)*([a-z_\\+][a-z_\\+0-9]*)?")) {
            mCoursesView.setError("Ungültige Kursliste!");
            return;
        }

        valArray[2] = course;

        // For example, "7c" with no courses gives "7 ;c ; ". The space after the last separator
        // keeps the third part non-empty, so split(";") still yields three elements.
        String mCurrentValue = valArray[0] + " ;" + valArray[1] + " ; " + valArray[2];
        // Stores the class string together with fixed defaults for notifications, update interval,
        // Wi-Fi-only mode and refresh time.
        SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(this).edit();
        e.putString("form", mCurrentValue);
        e.putString("notifications", "0");
        e.putString("updateInterval", "60");
        e.putBoolean("onlyWLAN", true);
        e.putBoolean("refreshTimeActive", false);
        e.putString("refreshTime", "18:00");
        // commit writes synchronously, so the values are stored before the alarm is set and
        // MainActivity starts.
        e.commit();
        AlarmReceiver.setAlarm(this);
        Intent i = new Intent(this, MainActivity.class);
        startActivity(i);
        // Finishing removes this screen, so going back from MainActivity does not return here.
        finish();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saves the raw, unnormalized field text under "form" and "course".
        outState.putString("form", mFormView.getText().toString());
        outState.putString("course", mCoursesView.getText().toString());
    }

    @Override
    protected void onRestoreInstanceState(@NonNull Bundle savedInstanceState) {
        mFormView.setText(savedInstanceState.getString("form"));
        mCoursesView.setText(savedInstanceState.getString("course"));

        // Recomputes the labels from the restored class text with the same Q11/Q12 test that
        // onTextChanged uses.
        String klasse = savedInstanceState.getString("form").trim().toLowerCase(Locale.GERMANY).replace(" ", "");
        if (klasse.equals("q11") || klasse.equals("q12")) {
            mCoursesLabel.setText(R.string.courses);
            mCoursesView.setHint(R.string.courses_hint);
            mCoursesExpl.setText(R.string.course_expl);
        } else {
            mCoursesLabel.setText(R.string.elective);
            mCoursesView.setHint(R.string.elective_hint);
            mCoursesExpl.setText(R.string.elective_expl);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Runs on every edit of the class field, using the same normalization as onClick.
        String klasse = s.toString().trim().toLowerCase(Locale.GERMANY).replace(" ", "");
        if (klasse.equals("q11") || klasse.equals("q12")) {
            mCoursesLabel.setText(R.string.courses);
            mCoursesView.setHint(R.string.courses_hint);
            mCoursesExpl.setText(R.string.course_expl);
        } else {
            mCoursesLabel.setText(R.string.elective);
            mCoursesView.setHint(R.string.elective_hint);
            mCoursesExpl.setText(R.string.elective_expl);
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
    }
}
