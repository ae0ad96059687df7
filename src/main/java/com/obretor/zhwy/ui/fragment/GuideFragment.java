/*
 * Shows a one-page first-launch guide inside a host activity, which must implement
 * FragmentListener because onAttach casts the context to it. Tapping the start button stores
 * is_usre_guide_showed = true in the config preferences and asks the host to show its splash with
 * status 1. The listener is dropped on detach, so a click after that only saves the flag.
 */
package com.obretor.zhwy.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obretor.zhwy.R;
import com.obretor.zhwy.util.SharedPreferencesUtil;

/**
 * First-launch guide: one page; its start button marks the guide as shown and hands over to the
 * host's splash.
 */
public class GuideFragment extends Fragment {

    private FragmentListener mListener;

    public static GuideFragment getInstance(Bundle bundle) {
        GuideFragment fragment = new GuideFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mListener = (FragmentListener) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_guide, container, false);
        view.findViewById(R.id.btn_guide_start).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The key is spelled as it stands, and the launch flow and LaunchTest read this
                // same key, so any change must be made in all of them.
                SharedPreferencesUtil.saveBoolean("is_usre_guide_showed", true);
                if (mListener != null) {
                    mListener.showSplash(1);
                }
            }
        });
        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the fragment holds no finished host; the null check in onClick depends on
        // this.
        mListener = null;
    }

    public interface FragmentListener {
        void showSplash(int status);
    }
}
