package com.milerel.logbook.activity.welcome;

import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.milerel.logbook.R;

public class WelcomeSlideFragment extends Fragment {

    private int layoutResId;


    public static WelcomeSlideFragment newInstance(int a_resource) {
        WelcomeSlideFragment sampleSlide = new WelcomeSlideFragment();

        Bundle args = new Bundle();
        // The layout id goes into the arguments so it survives when the system recreates the
        // fragment.
        args.putInt("layoutResId", a_resource);
        sampleSlide.setArguments(args);

        return sampleSlide;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When a Fragment is created, if there is an argument with the key "layoutResId",
        // we will retrieve it and we will update our local member. Later, we will use this member
        // in order to choose a layout to be displayed
        if (getArguments() != null && getArguments().containsKey("layoutResId")) {
            layoutResId = getArguments().getInt("layoutResId");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout that has been chosen
        View v = inflater.inflate(layoutResId, container, false);

        if (v != null) {
            final TextView textView = (TextView) v.findViewById(R.id.textViewWelcomeContent);
            // Only layouts that contain this view get clickable links in their text.
            if (textView != null) {
                textView.setMovementMethod(LinkMovementMethod.getInstance());
            }
        }

        return v;
    }
}
