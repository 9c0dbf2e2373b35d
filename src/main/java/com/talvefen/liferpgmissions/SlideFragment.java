/*
 * One onboarding slide page. newInstance stores the slide index in the fragment arguments,
 * onCreateView inflates the shared slide layout, and onViewCreated reads the index back to fill
 * the image, title and description for index 0, 1 or 2.
 */
package com.talvefen.liferpgmissions;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

public class SlideFragment extends Fragment {

    public static final String ARG_POSITION = "arg_position";

    /**
     * The index goes into the arguments bundle rather than a field, because a fragment recreated
     * by the system gets its arguments back but not its fields.
     */
    public static SlideFragment newInstance(int position) {
        Bundle args = new Bundle();
        args.putInt(ARG_POSITION, position);
        SlideFragment fragment = new SlideFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_slide, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // This read depends on the fragment having been built through newInstance, which is the
        // only place ARG_POSITION is written.
        int position = getArguments().getInt(ARG_POSITION);
        ImageView imageView = view.findViewById(R.id.slideImage);
        TextView titleTextView = view.findViewById(R.id.slideTitle);
        TextView descriptionTextView = view.findViewById(R.id.slideDescription);

        int imageId = 0;
        int titleId = 0;
        int descriptionId = 0;

        // Indexes are zero-based and resource names are one-based, so position 1 selects the
        // onboarding_slide_2 drawable and strings.
        switch (position) {
            case 0:
                imageId = R.drawable.onboarding_slide_1;
                titleId = R.string.onboarding_slide_1_title;
                descriptionId = R.string.onboarding_slide_1_description;
                break;
            case 1:
                imageId = R.drawable.onboarding_slide_2;
                titleId = R.string.onboarding_slide_2_title;
                descriptionId = R.string.onboarding_slide_2_description;
                break;
            case 2:
                imageId = R.drawable.onboarding_slide_3;
                titleId = R.string.onboarding_slide_3_title;
                descriptionId = R.string.onboarding_slide_3_description;
                break;
        }

        imageView.setImageDrawable(ContextCompat.getDrawable(getActivity(), imageId));
        titleTextView.setText(titleId);
        descriptionTextView.setText(descriptionId);
    }

}
