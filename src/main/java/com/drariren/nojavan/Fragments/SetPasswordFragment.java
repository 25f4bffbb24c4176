/*
 * Password step of sign-up: it reads a password and its confirmation, checks them and passes the
 * password to the host SignUpActivity, which creates the account. Views and the click handler are
 * wired in onActivityCreated, using the rootView kept from onCreateView. The host is cast to
 * SignUpActivity, so this fragment works only inside that activity.
 */
package com.drariren.nojavan.Fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.drariren.nojavan.R;
import com.drariren.nojavan.Tools.ChangeFont;
import com.drariren.nojavan.activities.SignUpActivity;

public class SetPasswordFragment extends Fragment {
    View rootView;
    Button createB;
    EditText pass, rePass;
    /**
     * Host activity that receives the chosen password and runs account creation.
     */
    SignUpActivity sign;
Activity context;
    public SetPasswordFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView= inflater.inflate(R.layout.fragment_set_password, container, false);
        return rootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        context=getActivity();
        ChangeFont.setFont(getActivity(),rootView,"sans.ttf");
         // Throws ClassCastException if the fragment is attached to any other activity.
         sign= (SignUpActivity) getActivity();
      pass=  rootView.findViewById(R.id.pass);
        rePass= rootView.findViewById(R.id.dpass);
       createB= rootView.findViewById(R.id.createAcc);
       createB.setOnClickListener(new View.OnClickListener() {
           @Override
           public void onClick(View view) {
               // An empty password is rejected first; a mismatch marks the confirmation field
               // instead. Only when both checks pass is the text stored in sign.pass, and then
               // createAcount is called with false.
               if (pass.getText().length()==0 )
                   pass.setError("رمز عبور را وارد نمایید.");
               else if(!pass.getText().toString().equals(rePass.getText().toString()))
                   rePass.setError("تکرار رمز عبور یکسان نمی باشد.");
               else {
                   // SignUpActivity drops repeated taps while a request runs.
                   sign.pass = pass.getText().toString();

                   sign.createAcount(false);
               }
           }
       });

    }
}
