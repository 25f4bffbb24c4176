/*
 * Collects a phone number for sign-up and starts code verification inside a SignUpActivity host.
 * Clicking the button checks the entry length, then CheckTask asks the server through "checkNum"
 * whether the number already has an account. If it does not, a confirmation dialog lets the user
 * request a code, and SendCodeTask sends it and tells the host to show the verification step. Both
 * tasks run the request off the UI thread, handle the reply on it, and reach the host through the
 * sign field.
 */
package com.drariren.nojavan.Fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.drariren.nojavan.R;
import com.drariren.nojavan.Tools.ChangeFont;
import com.drariren.nojavan.Tools.Coding;
import com.drariren.nojavan.Tools.ConnectToNet;
import com.drariren.nojavan.Views.MyToast;
import com.drariren.nojavan.activities.SignUpActivity;

import org.json.JSONObject;

public class InputNumberFragment extends Fragment {
    View rootView;
    EditText phone;
    Button getCode;
    Activity context;
    SignUpActivity sign;
    boolean checkNum = false;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_input_number, container, false);

        return rootView;
    }

    /**
     * Views and listeners are set up here rather than in onCreateView; sign is cast from the host,
     * so this fragment only works inside SignUpActivity.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        context = getActivity();
        ChangeFont.setFont(getActivity(), rootView, "sans.ttf");
        sign = (SignUpActivity) getActivity();
        phone = rootView.findViewById(R.id.phoneN);
        getCode = rootView.findViewById(R.id.getCodeB);
        getCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only entries of exactly 11 characters are sent; anything shorter or longer sets
                // an error on the field without making a request. The number is passed through
                // Coding.getCoded before it goes out.
                if (phone.getText().length() == 11) {
                    ConnectToNet net = new ConnectToNet();
                    net.setMethod("checkNum", true);
                    net.setParametrs("phone", Coding.getCoded(phone.getText().toString()));
                    // THREAD_POOL_EXECUTOR lets this task run alongside other AsyncTasks instead
                    // of queuing behind them on the serial executor.
                    new CheckTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, net);
                } else {
                    phone.setError("شماره وارد شده صحیح نمی باشد.");
                }
            }
        });
    }

    public class CheckTask extends AsyncTask<ConnectToNet, Void, String> {
        ConnectToNet net;

        @Override
        protected String doInBackground(ConnectToNet... params) {
            net = params[0];
            return net.getResult();
        }

        @Override
        protected void onPostExecute(String response) {
            super.onPostExecute(response);
            try {
                JSONObject jObj = new JSONObject(response);
                // A false "result" means no account exists for the number, so sign-up may
                // continue; true puts an error on the field instead.
                if (!jObj.getBoolean("result")) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setMessage(String.format(sign.getResources().getString(R.string.sendNumber), phone.getText().toString()));
                    builder.setPositiveButton(sign.getResources().getString(R.string.submit), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {

                            // The raw number is stored on the host before the code is requested,
                            // so the verification step can use it.
                            sign.number = phone.getText().toString();
                            ConnectToNet net = new ConnectToNet();
                            net.setMethod("v2/sendCode", true);
                            net.setParametrs(Coding.getCoded(phone.getText().toString()));
                            new SendCodeTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, net);
                        }
                    });
                    builder.setNegativeButton(sign.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });

                    builder.show();
                } else {
                    phone.setError("قبلا برای این شماره همراه حساب کاربری ثبت شده است.");
                }

            } catch (Exception ex) {
                // Any failure, such as a null or non-JSON response or a missing "result" key, ends
                // in the server error toast.
                MyToast.createText(context, context.getResources().getString(R.string.serverError), Toast.LENGTH_SHORT);
            }
        }
    }

    public class SendCodeTask extends AsyncTask<ConnectToNet, Void, String> {
        ConnectToNet net;

        @Override
        protected String doInBackground(ConnectToNet... params) {
            net = params[0];
            return net.getResult();
        }

        @Override
        protected void onPostExecute(String response) {
            super.onPostExecute(response);
            try {
                JSONObject jObj = new JSONObject(response);
                // The host moves to verification as soon as the reply parses as a JSON object; a
                // parse failure leads to the server error toast instead.
                sign.verifyFragment();
            } catch (Exception ex) {
                MyToast.createText(context, context.getResources().getString(R.string.serverError), Toast.LENGTH_SHORT);
            }
        }
    }
}
