package com.talvefen.liferpgmissions;

import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * Credits: the libraries the app uses and their licences, as plain text.
 */
public class LicensesActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setTitle(R.string.credits_licenses);

        int padding = getResources().getDimensionPixelSize(R.dimen.licenses_padding);
        TextView licensesText = new TextView(this);
        licensesText.setPadding(padding, padding, padding, padding);
        licensesText.setText(R.string.licenses_text);

        ScrollView scrollView = new ScrollView(this);
        scrollView.addView(licensesText);
        ((ViewGroup) findViewById(R.id.containerLayout)).addView(scrollView);
    }
}
