/*
 * A preference row whose layout adds a clear button. The button is visible only while a string
 * value is persisted; tapping it asks for confirmation, then persists null and updates the
 * button's visibility from the stored value.
 */
package com.talvefen.liferpgmissions;

import android.content.Context;
import android.content.DialogInterface;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;

import androidx.appcompat.app.AlertDialog;

import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

public class ClearablePreference extends Preference {
    public static final String TAG = "ClearablePref";
    private ImageButton mClearPreferenceButton;
    private View mView;

    public ClearablePreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        // The custom layout must contain R.id.clearPreference, which onBindView looks up.
        setLayoutResource(R.layout.preference_clearable);


    }

    @Override
    protected void onBindView(View view) {

        super.onBindView(view);

        mView = view;

        mClearPreferenceButton = (ImageButton) mView.findViewById(R.id.clearPreference);

        // getPersistedString(null) returns its null default when nothing is stored, which hides
        // the button.
        mClearPreferenceButton.setVisibility(getPersistedString(null) == null ? View.GONE : View.VISIBLE);

        mClearPreferenceButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // The preference title is lowercased inside the confirmation text, so "Completion
                // sound" appears as "completion sound".
                new AlertDialog.Builder(getContext())
                        .setTitle(String.format(Locale.getDefault(), getContext().getString(R.string.settings_remove_sound_confirmation),
                                StringUtils.lowerCase(getTitle().toString())))
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                persistString(null);
                                // Re-reads the stored value rather than hiding the button
                                // outright.
                                mClearPreferenceButton.setVisibility(
                                        getPersistedString(null) == null ? View.GONE : View.VISIBLE);
                            }
                        })
                        .setNegativeButton(android.R.string.no, null)
                        .show();
            }
        });
    }

    @Override
    protected void onSetInitialValue(boolean restorePersistedValue,
                                     Object defaultValue) {

        super.onSetInitialValue(restorePersistedValue, defaultValue);
    }
}
