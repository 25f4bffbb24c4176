/*
 * Runs the verification-code step of sign-up: a 60-second countdown fills a progress bar while the
 * button submits the typed code, and when time runs out the same button switches to resending the
 * code. Submitting sends the activity's number and the typed code, both passed through
 * Coding.getCoded, to "checkCode"; a true "result" hands control back to the activity through
 * setPassword. Resending calls "sendCode" and, on a parseable reply, restarts the countdown and
 * restores submit mode. The button's listener is the shared state, swapped between submitClick and
 * reSend by the timer and the resend task.
 */
package com.drariren.nojavan.Fragments;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.drariren.nojavan.R;
import com.drariren.nojavan.Tools.ChangeFont;
import com.drariren.nojavan.Tools.Coding;
import com.drariren.nojavan.Tools.ConnectToNet;
import com.drariren.nojavan.Views.MyToast;
import com.drariren.nojavan.activities.SignUpActivity;

import org.json.JSONObject;

public class VerificationCodeFragment extends Fragment {


    View rootView ;
    Button submit ;
    EditText enterCode ;
    /**
     * Kept so the timer and task callbacks can read string resources and show toasts after
     * onActivityCreated.
     */
    Activity context ;
    ProgressBar progressBar ;
    CountDownTimer timer ;
    SignUpActivity sign ;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_verification, container, false);
        return rootView ;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        context = getActivity();

        ChangeFont.setFont(getActivity(), rootView, "sans.ttf");

        progressBar = rootView.findViewById(R.id.timeP);

        // The cast needs the host activity to be SignUpActivity, or it throws ClassCastException;
        // both listeners read and write its number and code fields.
        sign = (SignUpActivity) getActivity();

        submit = rootView.findViewById(R.id.submitCode);
        enterCode = rootView.findViewById(R.id.verificationC);

        // Counts 60000 ms down in 1 ms steps, and onTick sets progress to the elapsed time: with
        // 45000 ms left the bar shows 15000, so it only fills completely if the layout's maximum
        // is 60000.
        timer = new CountDownTimer(60000, 1) {
            @Override
            public void onTick(long l) {
                progressBar.setProgress((int) (60000 - l));
            }


            @Override
            public void onFinish() {
                submit.setText(context.getResources().getString(R.string.resend));
                // From here on a tap resends the code instead of checking it, until SendCodeTask
                // swaps submitClick back.
                submit.setOnClickListener(reSend);
            }
        };


        timer.start();


        submit.setOnClickListener(submitClick);


    }

    View.OnClickListener reSend = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            ConnectToNet net = new ConnectToNet() ;
            net.setMethod("sendCode", true);
            // Only the number goes to "sendCode"; it is the one the activity holds, not anything
            // typed in this fragment.
            net.setParametrs(Coding.getCoded(sign.number));
            new SendCodeTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,net) ;
        }
    };

    public class SendCodeTask extends AsyncTask<ConnectToNet,Void,String>{

        ConnectToNet net ;

        @Override
        protected String doInBackground(ConnectToNet... connectToNets) {
            net = connectToNets[0] ;
            return net.getResult();
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            try {
                // The reply only has to parse as a JSON object; none of its fields are read, and
                // any parse failure goes to the catch below.
                JSONObject object = new JSONObject(result);

                submit.setText(context.getResources().getString(R.string.submit));

                // Restarting the same timer begins a fresh 60-second countdown, which will switch
                // the button back to resend when it finishes.
                timer.start();
                submit.setOnClickListener(submitClick);
            }
            catch (Exception e){
                // On failure the button stays in resend mode, so the user can tap it again.
                MyToast.createText(context, context.getResources().getString(R.string.serverError), Toast.LENGTH_SHORT);
            }

        }
    }

    View.OnClickListener submitClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The code is stored on the activity before the request, so it is there whatever the
            // server answers.
            sign.code = enterCode.getText().toString();
            ConnectToNet net = new ConnectToNet() ;
            net.setMethod("checkCode", true);
            net.setParametrs(Coding.getCoded(sign.number), Coding.getCoded(sign.code));
            new CheckCodeTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,net) ;
        }
    };

    public class CheckCodeTask extends AsyncTask<ConnectToNet,Void,String>{

        @Override
        protected String doInBackground(ConnectToNet... connectToNets) {
            return connectToNets[0].getResult();
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            try {
                // getBoolean throws when "result" is missing or not a boolean, which lands in the
                // catch and shows the server-error toast rather than the field error.
                if (new JSONObject(result).getBoolean("result")){
                    sign.setPassword();
                }
                else {
                    // A false result leaves the timer and listener unchanged, so the user can
                    // correct the code and submit again.
                    enterCode.setError("کد وارد شده صحیح نمی باشد.");
                }
            }
            catch (Exception e){
                MyToast.createText(context, context.getResources().getString(R.string.serverError), Toast.LENGTH_SHORT);
            }
        }
    }
}
