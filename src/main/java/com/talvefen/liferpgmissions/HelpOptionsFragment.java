package com.talvefen.liferpgmissions;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import java.util.Calendar;
import java.util.Locale;

public class HelpOptionsFragment extends Fragment {
    /**
     * Order matters: the click handler switches on the row index, so each label's position must
     * match its SECTION_ constant below.
     */
    String[] mOptions = {"Manual", "Report Bugs", "Send Feedback/Suggestions", "Translate", "Credits/Licenses", "Version Info"};

    /**
     * Indices into mOptions; reordering either the array or these values changes which action a
     * row triggers.
     */
    private static final int SECTION_MANUAL = 0;
    private static final int SECTION_BUGS = 1;
    private static final int SECTION_FEEDBACK = 2;
    private static final int SECTION_TRANSLATE = 3;
    private static final int SECTION_CREDITS = 4;
    private static final int SECTION_VERSION = 5;

    /**
     * The framework recreates fragments through a public no-argument constructor, so this
     * constructor must remain.
     */
    public HelpOptionsFragment() {
        // Required empty default constructor
    }

    /**
     * Returns a new instance of this fragment
     *
     * @return A new instance of this fragment
     */
    public static HelpOptionsFragment newInstance() {
        // The bundle holds no arguments, but setArguments still gives the fragment a non-null
        // arguments bundle.
        Bundle args = new Bundle();
        HelpOptionsFragment fragment = new HelpOptionsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_help_options, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final ListView listView = view.findViewById(R.id.helpOptionsListView);

        // Each option string is rendered in the platform one-line item layout, bound to its text1
        // view.
        ArrayAdapter adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, android.R.id.text1, mOptions);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int index, long id) {
                // The index is the tapped row's position in mOptions; for example, tapping
                // "Credits/Licenses" gives 4 and opens LicensesActivity.
                switch (index) {
                    case SECTION_MANUAL:
                        Intent intent = new Intent(getActivity(), ManualActivity.class);
                        HelpOptionsFragment.this.startActivity(intent);
                        break;
                    case SECTION_BUGS:
                        Utils.openUrl(getActivity(), "https://goo.gl/forms/ExampleBugForm01");
                        break;
                    case SECTION_FEEDBACK:
                        Utils.openUrl(getActivity(), "https://goo.gl/forms/ExampleFeedbackForm01");
                        break;
                    case SECTION_TRANSLATE:
                        Utils.openUrl(getActivity(), "https://translate.example/translate/projects/3");
                        break;
                    case SECTION_CREDITS:
                        // This reuses the intent variable declared in the SECTION_MANUAL case,
                        // because all switch cases share one scope.
                        intent = new Intent(getActivity(), LicensesActivity.class);
                        HelpOptionsFragment.this.startActivity(intent);
                        break;
                    case SECTION_VERSION:
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        LayoutInflater inflater = LayoutInflater.from(getActivity());
                        // The view is inflated with no parent because the dialog supplies its own
                        // container.
                        View dialogView = inflater.inflate(R.layout.dialog_about, null);

                        builder.setView(dialogView);

                        TextView versionInfoText = dialogView.findViewById(R.id.versionInfoText);
                        // The version comes from a literal here rather than from package metadata,
                        // so this produces "Version 2.3.5".
                        versionInfoText.setText(String.format(Locale.getDefault(), "Version %s", "2.3.5"));

                        TextView copyrightText = dialogView.findViewById(R.id.copyrightNoticeText);
                        // The year is read from the device clock at tap time, so the notice always
                        // shows the current year.
                        int currentYear = Calendar.getInstance().get(Calendar.YEAR);
                        copyrightText.setText(String.format(Locale.getDefault(), "\u00a9 %d Alex Sample", currentYear));

                        // show() creates and displays the dialog in one call; no buttons are set,
                        // so the user closes it with back or an outside tap.
                        builder.show();
                        break;
                }
            }
        });
    }
}
