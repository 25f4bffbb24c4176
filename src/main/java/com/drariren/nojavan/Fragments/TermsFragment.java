/*
 * Terms step of sign-up: it shows the terms layout and, when the accept button is tapped, asks the
 * host SignUpActivity to move on through inputFragment. Like the password step, it casts its host
 * to SignUpActivity, so it must be shown inside that activity.
 */
package com.drariren.nojavan.Fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.drariren.nojavan.R;
import com.drariren.nojavan.Tools.ChangeFont;
import com.drariren.nojavan.activities.SignUpActivity;

public class TermsFragment extends Fragment {
View rootView;
Button accept;
SignUpActivity sign;
Activity context;
    public TermsFragment() {
        // Required empty public constructor
    }



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView= inflater.inflate(R.layout.fragment_terms, container, false);
        return rootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        context=getActivity();
        ChangeFont.setFont(getActivity(),rootView,"sans.ttf");
       // Throws ClassCastException if the fragment is attached to any other activity.
       sign= (SignUpActivity) getActivity();
       accept=rootView.findViewById(R.id.acceptB);
       accept.setOnClickListener(new View.OnClickListener() {
           @Override
           public void onClick(View view) {
               // Accepting moves straight on; no other check is made here.
               sign.inputFragment();
           }
       });


    }


}
