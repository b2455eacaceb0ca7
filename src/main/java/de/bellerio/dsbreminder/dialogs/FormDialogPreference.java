/*
 * Preference whose dialog edits the same "form ;suffix ; courses" string that FormDialog writes.
 * The stored value is loaded or defaulted in onSetInitialValue, and onBindDialogView fills the two
 * fields from it. A positive click validates the input the way FormDialog does, and when
 * validation fails it keeps the dialog open by clearing the dialog's "mShowing" field through
 * reflection. On a positive close, the value is persisted, TimetablePageParser.myList is reset
 * when the value changed, and the listener captured by setOnPreferenceChangeListener is called.
 * Dialog labels switch between course and elective wording as the class text changes.
 */
package de.bellerio.dsbreminder.dialogs;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.DialogPreference;
import android.preference.Preference;
import android.support.annotation.NonNull;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import de.bellerio.dsbreminder.R;
import de.bellerio.dsbreminder.model.TimetablePageParser;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Locale;

public class FormDialogPreference extends DialogPreference implements TextWatcher {

    private EditText mFormView;
    private TextView mCoursesLabel;
    private EditText mCoursesView;
    private TextView mCoursesExpl;
    /**
     * The listener is held here instead of being handed to the superclass, so onDialogClosed alone
     * calls it after saving.
     */
    private OnPreferenceChangeListener mChangeListener;
    private String mCurrentValue;
    /**
     * Holds the three parts of the value. onClick overwrites these entries in place during
     * validation.
     */
    private String[] valArray;

    public FormDialogPreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        setDialogLayoutResource(R.layout.form_dialog);
        setPositiveButtonText(android.R.string.ok);
        setNegativeButtonText(android.R.string.cancel);
        setDialogIcon(null);
    }

    @Override
    protected Object onGetDefaultValue(TypedArray typedArray, int index) {
        String s = typedArray.getString(index);
        if (TextUtils.isEmpty(s))
            s = "5;a; ";
        return s;
    }

    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        super.onSetInitialValue(restorePersistedValue, defaultValue);
        if (restorePersistedValue) {
            // Uses "5;a; " when nothing has been persisted yet.
            mCurrentValue = getPersistedString("5;a; ");
        } else {
            mCurrentValue = (String) defaultValue;
            persistString(mCurrentValue);
        }
        // Splits on ";", so "7 ;c ; m1" becomes "7 ", "c " and " m1". These parts are trimmed when
        // the dialog is bound.
        valArray = mCurrentValue.split(";");
    }

    @Override
    protected void onBindDialogView(@NonNull View view) {
        super.onBindDialogView(view);
        // Shows the stored value, not what a rejected or canceled edit left in valArray.
        valArray = mCurrentValue.split(";");
        mFormView = (EditText) view.findViewById(R.id.klasse);
        mCoursesLabel = (TextView) view.findViewById(R.id.kurseLabel);
        mCoursesView = (EditText) view.findViewById(R.id.kurse);
        mCoursesExpl = (TextView) view.findViewById(R.id.explanation);
        // Joins the trimmed parts, so "Q11 ; ; x" shows "Q11" and "7 ;c ; " shows "7c".
        mFormView.setText(valArray[0].trim() + valArray[1].trim());
        mCoursesView.setText(valArray[2].trim());

        mFormView.addTextChangedListener(this);

        // The joined text has no spaces, so lowercasing alone is enough for the Q11/Q12 test.
        String klasse = mFormView.getText().toString().toLowerCase(Locale.GERMANY);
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
    public void onClick(DialogInterface dialog, int which) {
        super.onClick(dialog, which);
        // Only the positive button validates. Other buttons go straight on to restore the flag.
        if (which == DialogInterface.BUTTON_POSITIVE) {
            boolean error = false;
            // Both checks run before returning, so errors on the class and the course list can
            // show together.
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
                    valArray[1] = klasse.substring(2);
                } else {
                    valArray[0] = klasse.substring(0, 1);
                    valArray[1] = klasse.substring(1);
                }
            } else {
                mFormView.setError("Ungültiger Klassenname!");
                error = true;
            }

            String course = mCoursesView.getText().toString().trim().toLowerCase(Locale.GERMANY).replace(" ", "");
            if (!course.matches("([a-z_\\+][a-z_\\+0-9]*,)*([a-z_\\+][a-z_\\+0-9]*)?")) {
                mCoursesView.setError("Ungültige Kursliste!");
                error = true;
            } else
                valArray[2] = course;

            if (error) {
                // Keep the dialog open by clearing its private "showing" flag
                try {
                    Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");
                    field.setAccessible(true);
                    field.set(dialog, false);
                    // Returns before mCurrentValue is updated, so the stored value stays as it
                    // was.
                    return;
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }
            }

            // Same layout as FormDialog writes, for example "Q11 ; ; m1,e2".
            mCurrentValue = valArray[0] + " ;" + valArray[1] + " ; " + valArray[2];
        }

        super.onClick(dialog, which);

        // Sets the private "showing" flag back to true after every click that gets this far. An
        // invalid form or course list returns above while the flag is still cleared.
        try {
            Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");
            field.setAccessible(true);
            field.set(dialog, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);
        if (positiveResult) {
            // Compares with the stored value before overwriting it. Only a changed value replaces
            // TimetablePageParser.myList with an empty list.
            if (!getPersistedString("").equals(mCurrentValue))
                TimetablePageParser.myList = new ArrayList<>();
            persistString(mCurrentValue);
            if (mChangeListener != null) {
                // The listener receives the value after it has been persisted, and its return
                // value is ignored.
                mChangeListener.onPreferenceChange(this, mCurrentValue);
            }
        }
    }

    @Override
    public void setOnPreferenceChangeListener(Preference.OnPreferenceChangeListener cl) {
        mChangeListener = cl;
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        // Wraps the superclass state so onRestoreInstanceState can unwrap it with getSuperState.
        return new SavedState(super.onSaveInstanceState());
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // The cast expects the state produced by onSaveInstanceState above.
        SavedState myState = (SavedState) state;
        super.onRestoreInstanceState(myState.getSuperState());
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @SuppressLint("DefaultLocale")
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Same normalization and Q11/Q12 test as in onBindDialogView and onClick.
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

    /**
     * Parcel layout is the superclass data first, then klass, then course. The Parcel constructor
     * reads in the same order that writeToParcel writes.
     */
    private static class SavedState extends BaseSavedState {
        String klass;
        String course;

        public SavedState(Parcelable superState) {
            super(superState);
        }

        public SavedState(Parcel source) {
            super(source);
            klass = source.readString();
            course = source.readString();
        }

        @Override
        public void writeToParcel(@NonNull Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeString(klass);
            dest.writeString(course);
        }

        /**
         * Parcelable requires this static CREATOR to rebuild SavedState from a Parcel.
         */
        public static final Parcelable.Creator<SavedState> CREATOR =
                new Parcelable.Creator<SavedState>() {
                    @Override
                    public SavedState createFromParcel(Parcel in) {
                        return new SavedState(in);
                    }

                    @Override
                    public SavedState[] newArray(int size) {
                        return new SavedState[size];
                    }
                };
    }
}
