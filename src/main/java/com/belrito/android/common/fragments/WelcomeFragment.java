package com.belrito.android.common.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import org.belrito.android.R;

/**
 * The placeholder of the tablet's right panel while no contact, chat or call is shown.
 */
public class WelcomeFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Static placeholder with no state or listeners. It is inflated without attaching, and the
        // container only supplies layout params.
        return inflater.inflate(R.layout.welcome_fragment, container, false);
    }
}
