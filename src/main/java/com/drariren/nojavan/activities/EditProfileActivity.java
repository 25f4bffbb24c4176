/*
 * Lets the signed-in user edit their profile and change their password. onCreate fills the form
 * from SessionManager values and Mydatabase lookups. The send button runs checkFields, then
 * CheckTask calls the checkUserName method, and only when that reply allows it does EditProTask
 * post a multipart form, with the cropped avatar in attach if one was made. EditProTask then
 * copies the returned fields into the "session" preferences and restarts MainActivity, while the
 * password dialog posts through EditPass instead. The fields year, mounth, day, selectedSex,
 * cityCode and attach are shared by the listeners and the tasks, and isSending, set while a
 * request runs, makes the back button ask before leaving.
 */
package com.drariren.nojavan.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.esafirm.imagepicker.features.ImagePicker;
import com.esafirm.imagepicker.model.Image;
import com.isseiaoki.simplecropview.CropImageView;
import com.isseiaoki.simplecropview.callback.CropCallback;
import com.isseiaoki.simplecropview.callback.LoadCallback;
import com.isseiaoki.simplecropview.callback.SaveCallback;
import com.drariren.nojavan.Adapters.Mydatabase;
import com.drariren.nojavan.R;
import com.drariren.nojavan.Tools.ChangeFont;
import com.drariren.nojavan.Tools.Coding;
import com.drariren.nojavan.Tools.ConnectToNet;
import com.drariren.nojavan.Tools.ImageCaching;
import com.drariren.nojavan.Tools.PersianCalendar;
import com.drariren.nojavan.Tools.ProgressHttpEntityWrapper;
import com.drariren.nojavan.Tools.ScreenManager;
import com.drariren.nojavan.Tools.SessionManager;
import com.drariren.nojavan.Tools.ShowLog;
import com.drariren.nojavan.Tools.Variables;
import com.drariren.nojavan.Views.MyToast;
import com.squareup.picasso.Picasso;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

/**
 * All form state lives in fields, so the listeners, dialogs and AsyncTask callbacks below read and
 * write the same values; the tasks' onPostExecute methods run on the main thread and update views
 * directly.
 */
public class EditProfileActivity extends AppCompatActivity {
    Button change, changePass, stateB, cityB;
    Spinner yearSpinner, mounthSpinner, daySpinner;
    ArrayAdapter<String> yearsAdapter, mounthAdapter, daysAdapter;
    EditText nameE, familyE, nationalCodeE, bio, phoneE, userNameE;
    ImageView profilePic, manSelect, womanSelect;
    Dialog changePassDialog, selectStateDialog;
    /**
     * Plain text of the new password, kept so EditPass.onPostExecute can store its coded form in
     * the session preferences after the server accepts it.
     */
    String newPass = "";
    Activity context;
    Mydatabase db;
    ArrayList<String> years = new ArrayList<>();
    ArrayList<String> mounths = new ArrayList<>();
    ArrayList<String> days = new ArrayList<>();
    ProgressBar progressBar;
    TextView progresstext;
    /**
     * These are spinner positions, not calendar values: index 0 is the placeholder entry, so 0
     * means nothing chosen; for month and day the position equals the number, while year must be
     * mapped back through years.get(year).
     */
    int year = 0, mounth = 0, day = 0;
    /**
     * Cropped avatar JPEG written by saveBitmapToFile; while it is null, EditProTask sends no file
     * part.
     */
    File attach = null;
    /**
     * Assigned by whichever of EditProTask or EditPass started last; each task builds and executes
     * its own request through it.
     */
    HttpPost httpPost = null;
    CropImageView mCropView;
    AlertDialog alertDialog;
    /**
     * Set when a profile or password request starts and cleared by its result, its failure or the
     * back-confirmation dialog; while true, onBackPressed asks before leaving.
     */
    boolean isSending = false;
    /**
     * Position of the last state tapped in the state list.
     */
    int statePosition = 0;

    /**
     * With no request running, the screen closes normally. Otherwise the shared alertDialog is
     * shown; Yes clears isSending and calls this method again, which then takes the normal path,
     * and No only dismisses. The buttons are set again on every press, replacing the earlier
     * listeners, and alertDialog comes from onCreate, so this relies on onCreate having run.
     */
    @Override
    public void onBackPressed() {
        if (!isSending) {
            super.onBackPressed();
        } else {
            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(R.string.yes),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            isSending = false;
                            onBackPressed();
                        }
                    });
            alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getResources().getString(R.string.no),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            alertDialog.setMessage(getResources().getString(R.string.editBackpressMessage));
            alertDialog.show();
        }
    }

    /**
     * Order matters: initViews must bind the views and fill the spinner lists before setData
     * writes saved values into them. The sex icons only switch selectedSex between MAN_SELECT and
     * WOMAN_SELECT and redraw through checkSelected; with no saved name, selectedSex stays 0 and
     * the icons keep their layout images.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_profile);
        context = this;
        db = new Mydatabase(context);
        initViews();
        Variables.hideSoftInputFromWindow(this);
        setData();
        checkSelected();
        alertDialog = new AlertDialog.Builder(context).create();

        manSelect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedSex = 1;
                checkSelected();
            }
        });

        womanSelect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedSex = 2;
                checkSelected();
            }
        });

        change.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changePro();
            }
        });

        // Runs after the views are bound and filled, applying sans.ttf through the window's decor
        // view.
        ChangeFont.setFont(context, getWindow().getDecorView(), "sans.ttf");
    }

    /**
     * Binds the form, builds the spinner lists and adapters, the password dialog and the state
     * list, then wires the dialog openers. The state and city buttons share one dialog,
     * selectStateDialog, and put a new CitiesAdapter into its list on each click, so the list
     * shows either the states or the cities of the chosen state depending on which button opened
     * it.
     */
    void initViews() {
        manSelect = findViewById(R.id.manSelect);
        womanSelect = findViewById(R.id.womenSelect);
        phoneE = findViewById(R.id.phoneE);
        userNameE = findViewById(R.id.userNameE);
        nameE = findViewById(R.id.name);
        familyE = findViewById(R.id.family);
        nationalCodeE = findViewById(R.id.nationalCode);
        bio = findViewById(R.id.bio);
        change = findViewById(R.id.sendButton);
        profilePic = findViewById(R.id.profilePic);
        stateB = findViewById(R.id.stateB);
        cityB = findViewById(R.id.cityB);
        progressBar = findViewById(R.id.progress_bar);
        progresstext = findViewById(R.id.progressText);
        // initArrays must run before initSpinners, since the adapters wrap the years, mounths and
        // days lists.
        initArrays();
        initSpinners();
        initPassDialog();
        initCityDialog();
        changePass = findViewById(R.id.changePass);
        // The three fields are cleared on each open, so a reopened dialog does not show earlier
        // input.
        changePass.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((EditText) changePassDialog.findViewById(R.id.pass)).setText("");
                ((EditText) changePassDialog.findViewById(R.id.newPass)).setText("");
                ((EditText) changePassDialog.findViewById(R.id.rePass)).setText("");
                changePassDialog.show();
            }
        });
        // The picture and the change-picture view both open the same picker.
        profilePic.setOnClickListener(imagePicker);
        findViewById(R.id.changePic).setOnClickListener(imagePicker);
        selectStateDialog = new Dialog(context);
        selectStateDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        selectStateDialog.setContentView(R.layout.dialog_cities);

        stateB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // forStates is true here, so a tap in this list loads that state's cities and
                    // preselects the first one.
                    CitiesAdapter adapter = new CitiesAdapter(context, states, true);
                    ListView list = selectStateDialog.findViewById(R.id.listC);
                    list.setAdapter(adapter);
                } catch (Exception e) {
                    ShowLog.show("Tag1", " ---> " + e);
                }
                selectStateDialog.show();
            }
        });

        cityB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // selectState becomes true once a state is tapped or setData restores a saved
                // city; before that, citys is empty and a toast is shown instead of the dialog.
                if (selectState) {
                    try {
                        CitiesAdapter adapter = new CitiesAdapter(context, citys, false);
                        ListView list = selectStateDialog.findViewById(R.id.listC);
                        list.setAdapter(adapter);
                    } catch (Exception e) {
                        ShowLog.show("Tag2", " ---> " + e);
                    }
                    selectStateDialog.show();
                } else {
                    MyToast.createText(context, "ابتدا استان مورد نظر را انتخاب کنید.", Toast.LENGTH_SHORT);
                }
            }
        });
    }

    /**
     * Accept calls changePass only when the new password equals its repeat and the
     * current-password field equals SessionManager.getPass(false). The repeat check runs first, so
     * a mismatch there is reported even if the old password is also wrong. Cancel clears all three
     * fields before dismissing.
     */
    void initPassDialog() {
        changePassDialog = new Dialog(context);
        changePassDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        changePassDialog.setContentView(R.layout.dialog_change_pass);
        ChangeFont.setFont(context, changePassDialog.getWindow().getDecorView(), "sans.ttf");
        changePassDialog.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((EditText) changePassDialog.findViewById(R.id.pass)).setText("");
                ((EditText) changePassDialog.findViewById(R.id.newPass)).setText("");
                ((EditText) changePassDialog.findViewById(R.id.rePass)).setText("");
                changePassDialog.dismiss();
            }
        });
        changePassDialog.findViewById(R.id.accept).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (((EditText) changePassDialog.findViewById(R.id.newPass)).getText().toString().equals(((EditText) changePassDialog
                        .findViewById(R.id.rePass)).getText().toString())) {
                    if (((EditText) changePassDialog.findViewById(R.id.pass)).getText().toString()
                            .equals(SessionManager.getPass(false))) {
                        changePass();

                    } else {
                        MyToast.createText(context, "رمز عبور صحیح نمی باشد.", Toast.LENGTH_LONG);
                    }
                } else {
                    MyToast.createText(context, "رمز عبور و تکرار آن یکسان نمی باشد.", Toast.LENGTH_LONG);
                }
            }
        });
    }

    /**
     * states is filled once by initCityDialog; citys holds the cities of the selected state and is
     * replaced whenever a state is tapped or setData restores a saved city.
     */
    ArrayList<String> states = new ArrayList<>(), citys = new ArrayList<>();
    /**
     * Code of the chosen city; the string "0" means none, which checkFields rejects.
     */
    String cityCode = "0";
    boolean selectState = false;

    /**
     * Loads the state names from db.getStates() once, while the views are set up.
     */
    void initCityDialog() {
        states = db.getStates();
    }

    /**
     * Each list starts with a placeholder at index 0, so a spinner position doubles as the chosen
     * value. Years run from the current Persian year minus 25 up to minus 8 inclusive, 18 entries:
     * for a current year Y, position 1 is Y-25 and position 18 is Y-8. Days 1 to 31 sit at
     * positions 1 to 31, and the twelve month names at positions 1 to 12.
     */
    void initArrays() {
        years.clear();
        years.add("سال");
        mounths.add("ماه");
        days.add("روز");
        // The current year is taken in the Asia/Tehran time zone, so the range follows the Persian
        // date there rather than the device zone.
        int thisYear = PersianCalendar.getPersianYear(Calendar.getInstance(TimeZone.getTimeZone("Asia/Tehran")).getTime());
        for (int i = thisYear - 25; i <= thisYear - 8; i++)
            years.add(String.valueOf(i));
        int i = 1;
        for (; i < 32; i++) {
            days.add("" + i);
        }
        mounths.add("فروردین");
        mounths.add("اردیبهشت");
        mounths.add("خرداد");
        mounths.add("تیر");
        mounths.add("مرداد");
        mounths.add("شهریور");
        mounths.add("مهر");
        mounths.add("آبان");
        mounths.add("آذر");
        mounths.add("دی");
        mounths.add("بهمن");
        mounths.add("اسفند");

    }

    /**
     * The three adapters differ only in their list. Each styles both the closed view and the
     * drop-down rows, centering the text and greying position 0 so the placeholder looks
     * unselected. Each selection listener stores only the position in year, mounth or day, which
     * checkFields and CheckTask read later.
     */
    void initSpinners() {
        yearSpinner = findViewById(R.id.yearSpinner);
        yearsAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, years) {
            public View getView(final int pos, View cv, ViewGroup parent) {
                TextView textView = (TextView) super.getView(pos, cv, parent);
                ChangeFont.setFont(context, textView, "sans.ttf");
                textView.setGravity(Gravity.CENTER);
                if (pos == 0) {
                    textView.setTextColor(getResources().getColor(R.color.gray));
                } else {
                    textView.setTextColor(getResources().getColor(R.color.black));
                }
                return textView;
            }

            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                TextView textView = (TextView) super.getDropDownView(position, convertView, parent);
                ChangeFont.setFont(context, textView, "sans.ttf");
                textView.setGravity(Gravity.CENTER);
                if (position == 0) {
                    textView.setTextColor(getResources().getColor(R.color.gray));
                } else {
                    textView.setTextColor(getResources().getColor(R.color.black));
                }
                return textView;
            }
        };
        yearsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        yearSpinner.setAdapter(yearsAdapter);
        yearSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // A position, not the year itself; CheckTask converts it with years.get(year).
                year = position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        mounthSpinner = findViewById(R.id.mounthSpinner);
        mounthAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, mounths) {
            public View getView(final int pos, View cv, ViewGroup parent) {
                TextView textView = (TextView) super.getView(pos, cv, parent);
                ChangeFont.setFont(context, textView, "sans.ttf");
                textView.setGravity(Gravity.CENTER);
                if (pos == 0) {
                    textView.setTextColor(getResources().getColor(R.color.gray));
                } else {
                    textView.setTextColor(getResources().getColor(R.color.black));
                }
                return textView;
            }

            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                TextView textView = (TextView) super.getDropDownView(position, convertView, parent);
                ChangeFont.setFont(context, textView, "sans.ttf");
                textView.setGravity(Gravity.CENTER);
                if (position == 0) {
                    textView.setTextColor(getResources().getColor(R.color.gray));
                } else {
                    textView.setTextColor(getResources().getColor(R.color.black));
                }
                return textView;
            }
        };
        mounthAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mounthSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                mounth = position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        mounthSpinner.setAdapter(mounthAdapter);

        daySpinner = findViewById(R.id.daySpinner);
        daysAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, days) {
            public View getView(final int pos, View cv, ViewGroup parent) {
                TextView textView = (TextView) super.getView(pos, cv, parent);
                ChangeFont.setFont(context, textView, "sans.ttf");
                textView.setGravity(Gravity.CENTER);
                if (pos == 0) {
                    textView.setTextColor(getResources().getColor(R.color.gray));
                } else {
                    textView.setTextColor(getResources().getColor(R.color.black));
                }
                return textView;
            }

            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                TextView textView = (TextView) super.getDropDownView(position, convertView, parent);
                ChangeFont.setFont(context, textView, "sans.ttf");
                textView.setGravity(Gravity.CENTER);
                if (position == 0) {
                    textView.setTextColor(getResources().getColor(R.color.gray));
                } else {
                    textView.setTextColor(getResources().getColor(R.color.black));
                }
                return textView;
            }
        };
        daysAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        daySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                day = position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        daySpinner.setAdapter(daysAdapter);
    }

    /**
     * Values of selectedSex, which is sent as the male field and restored from
     * SessionManager.getMale; 0 means none chosen.
     */
    final int MAN_SELECT = 1;
    final int WOMAN_SELECT = 2;
    int selectedSex = 0;

    /**
     * Shows the chosen icon in its highlighted variant and the other in its plain one; for any
     * other value, such as the initial 0, the icons are left unchanged.
     */
    void checkSelected() {
        if (selectedSex == MAN_SELECT) {
            manSelect.setImageResource(R.drawable.ic_man_w);
            womanSelect.setImageResource(R.drawable.ic_women);
        } else if (selectedSex == WOMAN_SELECT) {
            manSelect.setImageResource(R.drawable.ic_man);
            womanSelect.setImageResource(R.drawable.ic_women_w);
        }
    }

    /**
     * Validation comes first. On success the send button is disabled and CheckTask asks the server
     * about the user name, and its reply decides whether EditProTask runs. On failure checkFields
     * has already shown a specific message or field error, and a general toast follows.
     */
    void changePro() {
        if (checkFields()) {
            change.setClickable(false);
            ConnectToNet net = new ConnectToNet();
            net.setMethod("checkUserName", true);
            net.setParametrs(Coding.getCoded(userNameE.getText().toString()));
            new CheckTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,net);
            isSending = true;
        } else {
            MyToast.createText(context, getResources().getString(R.string.checkError), Toast.LENGTH_SHORT);
            change.setClickable(true);
        }
    }

    /**
     * Stops at the first failing rule, so one problem is reported per tap. The order is sex, name,
     * family, then a non-empty national code must pass checkNatioanlCode, all three date parts
     * must be chosen, no day 31 in months 7 to 12, and a city must be chosen. An empty national
     * code passes. Example: month position 8 with day 31 fails the day-31 rule even though both
     * spinners have a value.
     */
    boolean checkFields() {
        if (selectedSex == 0) {
            MyToast.createText(context, getResources().getString(R.string.selectSex), Toast.LENGTH_SHORT);
            return false;
        } else if (nameE.getText().toString().trim().length() == 0) {
            nameE.setError(getResources().getString(R.string.enterName));
            return false;
        } else if (familyE.getText().toString().trim().length() == 0) {
            familyE.setError(getResources().getString(R.string.enterFamily));
            return false;
        } else if (nationalCodeE.getText().toString().trim().length() > 0 && !checkNatioanlCode(nationalCodeE)) {
            nationalCodeE.setError(getResources().getString(R.string.nationalCodeErrore));
            return false;
        } else if ((year == 0) || (mounth == 0) || (day == 0)) {
            MyToast.createText(context, getResources().getString(R.string.selectBirthDate), Toast.LENGTH_SHORT);
            return false;
        } else if (mounth > 6 && day == 31) {
            MyToast.createText(context, getResources().getString(R.string.birthDateError), Toast.LENGTH_SHORT);
            return false;
        } else if (cityCode.equals("0")) {
            MyToast.createText(context, getResources().getString(R.string.cityError), Toast.LENGTH_SHORT);
            return false;
        }
        return true;
    }

    /**
     * Requires exactly ten characters that are not all equal, then a mod-11 check digit:
     * characters 0 to 8 are weighted 10 down to 2, and the last digit must equal the remainder
     * when it is below 2, else 11 minus it. Example 0012345679: the weighted sum is
     * 7*2+6*3+5*4+4*5+3*6+2*7+1*8 = 112, and 112 % 11 = 2, so the check digit must be 11-2 = 9,
     * which matches.
     */
    boolean checkNatioanlCode(EditText text) {
        if (text.length() != 10)
            return false;
        String code = text.getText().toString();
        // a code made of one repeated digit is invalid
        boolean hasDifferentDigit = false;
        // Stops at the first neighbouring pair that differs; a code such as 1111111111 leaves the
        // flag false.
        for (int i = 1; i < 10; i++) {
            if (code.charAt(i) != code.charAt(i - 1)) {
                hasDifferentDigit = true;
                break;
            }
        }
        if (!hasDifferentDigit)
            return false;
        int checkDigit = Integer.parseInt(Character.toString(code.charAt(9)));
        int remainder = (Integer.parseInt(Character.toString(code.charAt(8))) * 2
                + Integer.parseInt(Character.toString(code.charAt(7))) * 3
                + Integer.parseInt(Character.toString(code.charAt(6))) * 4
                + Integer.parseInt(Character.toString(code.charAt(5))) * 5
                + Integer.parseInt(Character.toString(code.charAt(4))) * 6
                + Integer.parseInt(Character.toString(code.charAt(3))) * 7
                + Integer.parseInt(Character.toString(code.charAt(2))) * 8
                + Integer.parseInt(Character.toString(code.charAt(1))) * 9
                + Integer.parseInt(Character.toString(code.charAt(0))) * 10) % 11;
        if (remainder < 2)
            return remainder == checkDigit;
        return 11 - remainder == checkDigit;
    }

    /**
     * Request code 1 here must match the check in onActivityResult.
     */
    View.OnClickListener imagePicker = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ImagePicker.create(context)
                    .folderMode(true) // folder mode
                    .folderTitle("Folder") // folder selection title
                    .single() // single mode
                    .start(1); // start image picker activity with request code
        }
    };

    /**
     * Only a successful pick with request code 1 is handled, and the first image opens the crop
     * dialog, since the picker runs in single mode.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1 && resultCode == RESULT_OK && data != null) {
            ArrayList<Image> images = (ArrayList<Image>) ImagePicker.getImages(data);
            showCrop(images.get(0).getPath());
        }
    }

    /**
     * Builds a new crop dialog for each pick and loads the chosen file into it with startLoad.
     * Crop runs startCrop with an output path on external storage; the bitmap given to
     * CropCallback.onSuccess is resized and written by saveBitmapToFile into attach, shown in
     * profilePic, and the dialog closes. mCropView is a field, so the rotate buttons reach the
     * current dialog's view.
     */
    public void showCrop(String path) {
        final Dialog cropDialog = new Dialog(this);
        cropDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        cropDialog.setContentView(R.layout.dialog_crop_profile);
        mCropView = cropDialog.findViewById(R.id.cropImageView);
        mCropView.setAnimationEnabled(true);
        cropDialog.findViewById(R.id.crop).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Uri uri = Uri.fromFile(new File(Environment.getExternalStorageDirectory()
                        + "/choobid/.catch/l.jpg"));
                mCropView.startCrop(uri,
                        new CropCallback() {
                            @Override
                            public void onSuccess(Bitmap cropped) {
                                attach = saveBitmapToFile(cropped);
                                profilePic.setImageBitmap(cropped);
                                cropDialog.dismiss();
                            }

                            @Override
                            public void onError() {
                            }
                        },
                        new SaveCallback() {

                            @Override
                            public void onSuccess(Uri outputUri) {
                            }

                            @Override
                            public void onError() {

                            }
                        });
            }
        });
        // Rotation is applied to the crop view in 90 degree steps before cropping.
        cropDialog.findViewById(R.id.rotateL).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mCropView.rotateImage(CropImageView.RotateDegrees.ROTATE_M90D);
            }
        });
        cropDialog.findViewById(R.id.rotateR).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mCropView.rotateImage(CropImageView.RotateDegrees.ROTATE_90D);
            }
        });
        cropDialog.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cropDialog.dismiss();
            }
        });
        final Uri uri = Uri.fromFile(new File(path));
        mCropView.startLoad(uri, new LoadCallback() {
            @Override
            public void onSuccess() {

            }

            @Override
            public void onError() {
            }
        });
        cropDialog.show();
    }

    /**
     * Images wider than 1080 px are scaled to width 1080, with the height kept proportional using
     * integer math: 2160x1440 becomes 1080x720. The result is written as a quality-100 JPEG to
     * crop.jpg in ImageCaching.cacheDirectory, replacing any earlier file. An IOException is only
     * logged, and the File is returned either way.
     */
    public File saveBitmapToFile(Bitmap bitmap) {
        if (bitmap.getWidth() > 1080) {
            bitmap = Bitmap.createScaledBitmap(bitmap, 1080, bitmap.getHeight() * 1080 / bitmap.getWidth(), false);
        }
        File newFile = new File(ImageCaching.cacheDirectory + "/crop.jpg");
        if (newFile.exists())
            newFile.delete();
        try {
            OutputStream fout = new FileOutputStream(newFile);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fout);
            fout.flush();
            fout.close();
        } catch (IOException e) {
            ShowLog.show("Error", e.toString());
        }
        return newFile;
    }

    /**
     * Fills the form from SessionManager, with the phone shown read-only. A saved avatar is loaded
     * from the UGC server through a thumbnail address; without one, a default picture is chosen by
     * the male flag. A saved city code other than "0" or empty restores the state and city buttons
     * and the city list and unlocks the city button. The remaining fields load only when a name is
     * saved.
     */
    public void setData() {
        phoneE.setText(SessionManager.getPhone(false));
        phoneE.setEnabled(false);
        if (!SessionManager.getAvatar(false).equals("")) {
            String address = ImageCaching.getThumb(Variables.getUGCServerAddress() + SessionManager.getAvatar(false), 2);
            Picasso.with(context).load(address).into(profilePic);
        } else if (SessionManager.getMale(false).equals("1")) {
            profilePic.setImageResource(R.drawable.ic_boy);
        } else {
            profilePic.setImageResource(R.drawable.ic_girl);
        }
        if (!SessionManager.getCityCode(false).equals("0") && !SessionManager.getCityCode(false).equals("")) {
            cityCode = SessionManager.getCityCode(false);
            selectState = true;
            citys = db.getCitys(db.getStateName(cityCode));
            stateB.setText(db.getStateName(cityCode));
            cityB.setText(db.getCityName(cityCode));
        }
        if (!SessionManager.getName(false).equals("")) {
            selectedSex = Integer.parseInt(SessionManager.getMale(false));
            checkSelected();
            nameE.setText(SessionManager.getName(false));
            userNameE.setText(SessionManager.getUserName(false));
            familyE.setText(SessionManager.getFamily(false));
            nationalCodeE.setText(SessionManager.getNationalCode(false));
            bio.setText(SessionManager.getSlogan(false));
            // The birth year is looked up as text in years; a year outside the listed range gives
            // -1, which is clamped to 0, the placeholder, so checkFields asks for a date again.
            year = Math.max(0, years.indexOf(String.valueOf(PersianCalendar.getPersianYear(new Date(SessionManager.getBirthDate())))));
            yearSpinner.setSelection(year);
            // Month and day come from the same stored birth date through PersianCalendar.
            mounthSpinner.setSelection(PersianCalendar.getPersianMonth(new Date(SessionManager.getBirthDate())));
            mounth = PersianCalendar.getPersianMonth(new Date(SessionManager.getBirthDate()));
            daySpinner.setSelection(PersianCalendar.getPersianDayOfMonth(new Date(SessionManager.getBirthDate())));
            day = PersianCalendar.getPersianDayOfMonth(new Date(SessionManager.getBirthDate())) + 1;
        }
    }

    /**
     * Keeps the plain new password in newPass for the success handler, marks a request as running,
     * and sends the coded form to EditPass.
     */
    void changePass() {
        newPass = ((EditText) changePassDialog.findViewById(R.id.newPass)).getText().toString();
        isSending = true;
        new EditPass().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, Coding.getCoded(newPass));
    }

    /**
     * Runs the prepared ConnectToNet call off the main thread and returns its result string.
     */
    public class CheckTask extends AsyncTask<ConnectToNet,Void,String>{
        ConnectToNet net;
        @Override
        protected String doInBackground(ConnectToNet... params) {
            net = params[0];
            return net.getResult();
        }

        /**
         * A reply whose result flag is true, combined with a user name different from the saved
         * one, counts as a rejection: the button is enabled again and the field shows an error.
         * Otherwise, including when the user name is unchanged, the progress views appear and
         * EditProTask starts. Any exception, such as a reply that is not JSON, re-enables the
         * button and clears isSending.
         */
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            try {
                JSONObject jo = new JSONObject(result);
                if (jo.getBoolean("result") &&
                        !userNameE.getText().toString().equals(SessionManager.getUserName(false))){
                    change.setClickable(true);
                            change.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    changePro();
                                }
                            });
                            userNameE.setError(getResources().getString(R.string.userNameError));
                            isSending = false;
                }else{
                    progressBar.setVisibility(View.VISIBLE);
                    progresstext.setVisibility(View.VISIBLE);
                    Variables.hideSoftInputFromWindow(context);
                    // The argument order is fixed: EditProTask reads values[0] to values[6] as
                    // sex, name, family, national code, bio, birth date and user name. The birth
                    // date is converted from the chosen Persian year, month and day into epoch
                    // milliseconds, sent as text.
                    new EditProTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,String.valueOf(selectedSex),
                            Coding.getCoded(nameE.getText().toString()), Coding.getCoded(familyE.getText().toString()),
                            Coding.getCoded(nationalCodeE.getText().toString()), Coding.getCoded(bio.getText().toString()),
                            (PersianCalendar.getGregorianCalendar(Integer.parseInt(years.get(year)), mounth, day).getTime().getTime())+"",
                            Coding.getCoded(userNameE.getText().toString()));
                }
            } catch (Exception e) {
                change.setClickable(true);
                isSending = false;
            }
        }
    }

    /**
     * Posts the profile as multipart form data to the editProfile endpoint. The form holds the
     * account id and password from SessionManager, the seven values, cityCode, and the avatar file
     * only if attach is set. The entity is wrapped so upload progress reaches the progress bar.
     */
    private class EditProTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... values) {
            StringBuilder sb = new StringBuilder();
            HttpClient client = new DefaultHttpClient();
            MultipartEntityBuilder multipartEntity = MultipartEntityBuilder.create();
            httpPost = new HttpPost(Variables.getWebService() + "/editProfile/");
            multipartEntity.addTextBody("accId", SessionManager.getAccountId(true));
            multipartEntity.addTextBody("pass", SessionManager.getPass(true));
            multipartEntity.addTextBody("male", values[0]);
            multipartEntity.addTextBody("name", values[1]);
            multipartEntity.addTextBody("family", values[2]);
            multipartEntity.addTextBody("nationalCode", values[3]);
            multipartEntity.addTextBody("slogan", values[4]);
            multipartEntity.addTextBody("birthDate", values[5]);
            multipartEntity.addTextBody("userName", values[6]);
            multipartEntity.addTextBody("fileType", ".jpg");
            multipartEntity.addTextBody("cityCode", cityCode);
            // The callback runs on the upload thread, so the view updates are posted with
            // runOnUiThread. The label follows the bar: at progress 50 with a maximum of 100 and a
            // 1080 px screen, fraction is 0.5 and the label's x is 0.5*1080-20 = 520.
            ProgressHttpEntityWrapper.ProgressCallback progressCallback = new ProgressHttpEntityWrapper.ProgressCallback() {
                @Override
                public void progress(final float progress) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressBar.setProgress((int) progress);
                            float fraction = (float) progressBar.getProgress() / progressBar.getMax();
                            progresstext.setText("" + (int) progress);
                            progresstext.setX((fraction * ScreenManager.getScreenWith(context)) - 20);
                        }
                    });
                }
            };
            if (attach != null)
                multipartEntity.addPart("file", new FileBody(attach));
            httpPost.setEntity(new ProgressHttpEntityWrapper(multipartEntity.build(), progressCallback));
            try {
                HttpResponse response = client.execute(httpPost);
                int statusCode = response.getStatusLine().getStatusCode();
                ShowLog.show("status", "" + statusCode);
                if (statusCode > -1) {

                    InputStream content = response.getEntity().getContent();
                    // Lines are joined without separators; a JSON reply still parses, since line
                    // breaks outside its strings are only whitespace.
                    BufferedReader reader = new BufferedReader(new InputStreamReader(content));
                    String line;
                    while ((line = reader.readLine()) != null) {
                        sb.append(line);
                    }
                    content.close();
                } else {
                    ShowLog.show("JSON", "Failed to download file");
                }
            } catch (Exception e) {
                // After a network error an empty string is returned, which makes new JSONObject
                // throw in onPostExecute and run its recovery branch.
                ShowLog.show("JSON", "Failed to download file1    " + e);
                change.setClickable(true);
                isSending = false;
            }

            return sb.toString();
        }

        /**
         * Only a result equal to the string "true" counts as success. Each returned field is then
         * copied into the session preferences, finishAffinity closes this activity and those below
         * it in the task, and MainActivity is started. Any other reply, or a missing key that
         * makes getString throw, re-enables the send button and clears isSending.
         */
        @Override
        protected void onPostExecute(String result) {
            try {
                JSONObject jo = new JSONObject(result);
                if (jo.getString("result").equals("true")) {
                    SharedPreferences pref = getSharedPreferences("session", MODE_PRIVATE);
                    pref.edit().putString("male", jo.getString("male")).apply();
                    pref.edit().putString("nationalCode", jo.getString("nationalCode")).apply();
                    pref.edit().putString("feId", jo.getString("feId")).apply();
                    pref.edit().putString("name", jo.getString("name")).apply();
                    pref.edit().putString("avatar", jo.getString("avatar")).apply();
                    pref.edit().putString("family", jo.getString("family")).apply();
                    pref.edit().putString("userName", jo.getString("userName")).apply();
                    pref.edit().putString("slogan", jo.getString("slogan")).apply();
                    pref.edit().putString("birthDate", jo.getString("birthDate")).apply();
                    pref.edit().putString("cityCode", jo.getString("cityCode")).apply();
                    MyToast.createText(context, R.string.editProOk, Toast.LENGTH_SHORT);
                    finishAffinity();
                    Intent intent = new Intent(context, MainActivity.class);
                    startActivity(intent);
                } else {
                    MyToast.createText(context, R.string.editError, Toast.LENGTH_SHORT);
                    isSending = false;
                    change.setClickable(true);
                }
            } catch (Exception ex) {
                ShowLog.show("ReadMahfelJSONFeedTask", "" + ex);
                change.setClickable(true);
                isSending = false;
            }
        }
    }

    /**
     * Posts the account id, the current password and the coded new password to the editPass
     * endpoint, with the same progress reporting as EditProTask.
     */
    private class EditPass extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... values) {
            StringBuilder sb = new StringBuilder();
            HttpClient client = new DefaultHttpClient();
            MultipartEntityBuilder multipartEntity = MultipartEntityBuilder.create();
            httpPost = new HttpPost(Variables.getWebService() + "/editPass/");
            multipartEntity.addTextBody("accId", SessionManager.getAccountId(true));
            multipartEntity.addTextBody("pass", SessionManager.getPass(true));
            multipartEntity.addTextBody("newPass", values[0]);
            ProgressHttpEntityWrapper.ProgressCallback progressCallback = new ProgressHttpEntityWrapper.ProgressCallback() {
                @Override
                public void progress(final float progress) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressBar.setProgress((int) progress);
                            float fraction = (float) progressBar.getProgress() / progressBar.getMax();
                            progresstext.setText("" + (int) progress);
                            progresstext.setX((fraction * ScreenManager.getScreenWith(context)) - 20);
                        }
                    });
                }
            };
            httpPost.setEntity(new ProgressHttpEntityWrapper(multipartEntity.build(), progressCallback));
            try {
                HttpResponse response = client.execute(httpPost);
                int statusCode = response.getStatusLine().getStatusCode();
                ShowLog.show("status", "" + statusCode);
                if (statusCode > -1) {
                    InputStream content = response.getEntity().getContent();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(content));
                    String line;
                    while ((line = reader.readLine()) != null) {
                        sb.append(line);
                    }
                    content.close();
                } else {
                    ShowLog.show("JSON", "Failed to download file");
                }
            } catch (Exception e) {
                ShowLog.show("JSON", "Failed to download file1    " + e);
                isSending = false;
            }

            return sb.toString();
        }

        /**
         * On success, Coding.getCoded(newPass) is stored under pass in the session preferences,
         * and the dialog is cleared and closed. On a rejection or an exception, the dialog stays
         * open and only isSending is cleared.
         */
        @Override
        protected void onPostExecute(String result) {
            try {
                JSONObject jo = new JSONObject(result);
                ShowLog.show("ss", result);
                if (jo.getBoolean("result")) {
                    SharedPreferences pref = getSharedPreferences("session", MODE_PRIVATE);
                    pref.edit().putString("pass", Coding.getCoded(newPass)).apply();
                    MyToast.createText(context, R.string.changeOk, Toast.LENGTH_SHORT);
                    ((EditText) changePassDialog.findViewById(R.id.pass)).setText("");
                    ((EditText) changePassDialog.findViewById(R.id.newPass)).setText("");
                    ((EditText) changePassDialog.findViewById(R.id.rePass)).setText("");
                    changePassDialog.dismiss();
                    isSending = false;
                } else {
                    MyToast.createText(context, R.string.editError, Toast.LENGTH_SHORT);
                    isSending = false;
                }
            } catch (Exception ex) {
                ShowLog.show("ReadMahfelJSONFeedTask", "" + ex);
                isSending = false;
            }
        }
    }

    /**
     * Lists the names it is given; forStates decides what a tap does. getItem returns the position
     * itself.
     */
    public class CitiesAdapter extends BaseAdapter implements ListAdapter {
        private ArrayList<String> names;
        View itemView = null;
        boolean forStates;

        private CitiesAdapter(Context context, ArrayList<String> names, boolean forStates) {
            this.names = names;
            this.forStates = forStates;
        }

        @Override
        public int getCount() {
            return names.size();
        }

        @Override
        public Object getItem(int pos) {
            return pos;
        }

        @Override
        public long getItemId(int pos) {
            return pos;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // A new row is inflated on every call, using the activity's context field.
            itemView = LayoutInflater.from(context).inflate(R.layout.item_cities, null, false);
            try {
                final String name = names.get(position);
                ((TextView) itemView.findViewById(R.id.name)).setText(name);
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Tapping a state loads its cities and preselects the first one, both on
                        // cityB and in cityCode. If db.getCitys returns an empty list, get(0)
                        // throws and the catch leaves cityB and cityCode as they were.
                        if (forStates) {
                            try {
                                citys = db.getCitys(name);
                                cityB.setText(citys.get(0));
                                cityCode = db.getCityCode(citys.get(0));
                            } catch (Exception e) {
                            }
                            selectState = true;

                            stateB.setText(name);
                            statePosition = position;
                        } else {
                            // Tapping a city sets cityCode from its name, which is what
                            // checkFields and EditProTask read.
                            cityCode = db.getCityCode(name);
                            cityB.setText(name);
                            ShowLog.show("Tag", " ---> " + cityCode);
                        }
                        // The same dialog serves both lists, so it closes after either kind of
                        // tap.
                        selectStateDialog.dismiss();
                    }
                });
            } catch (Exception e) {

            }
            ChangeFont.setFont(context, itemView, "sans.ttf");
            return itemView;
        }
    }
}
