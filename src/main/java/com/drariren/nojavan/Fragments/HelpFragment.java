/*
 * A four-step guided tour over the host screen. Each tap on the next button moves the tour on one
 * step: it shows that step's title and HTML help text, highlights one of four step icons with a
 * pulsing ripple, replays the entrance animations and asks the host `MainActivity` to switch to
 * the matching section. After the last step it records in `SessionManager` that help has been seen
 * and asks the activity to remove the tour. `initArray` must fill the two lists before `setHtml`
 * reads them, and every step method reads the shared `helpStep` index.
 */
package com.drariren.nojavan.Fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.gauravbhola.ripplepulsebackground.RipplePulseLayout;
import com.drariren.nojavan.R;
import com.drariren.nojavan.Tools.Animations;
import com.drariren.nojavan.Tools.ChangeFont;
import com.drariren.nojavan.Tools.SessionManager;
import com.drariren.nojavan.Tools.Variables;
import com.drariren.nojavan.activities.MainActivity;

import java.util.ArrayList;

public class HelpFragment extends Fragment {

    View rootView;
    Button next;
    WebView text;
    /**
     * The four step icons are shown one at a time; `changeStepPic` keeps the icon for `helpStep`
     * visible and the rest invisible.
     */
    ImageView step1,step2,step3,step4;
    TextView title;
    /**
     * Held as the hosting activity and cast to `MainActivity` in `nextHelp`, so the fragment must
     * be hosted by that activity or the cast throws.
     */
    FragmentActivity context;

    /**
     * Paired with `titles` by position: entry i of each belongs to step i, so both lists need at
     * least four entries for steps 0 to 3.
     */
    ArrayList<String> helps = new ArrayList<>();
    ArrayList<String> titles = new ArrayList<>();
    /**
     * Current step, from 0 to 3; it indexes `helps` and `titles`, and `nextHelp` advances it by
     * one per tap.
     */
    int helpStep = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_help, container, false);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        context = getActivity();
        // Applies the font from the app's assets to the inflated views before they are looked up
        // and shown.
        ChangeFont.setFont(context, rootView, "sans.ttf");

        title = rootView.findViewById(R.id.title);
        text = rootView.findViewById(R.id.text);
        next = rootView.findViewById(R.id.next);
        step1 = rootView.findViewById(R.id.home);
        step2 = rootView.findViewById(R.id.other);
        step3 = rootView.findViewById(R.id.treasure);
        step4 = rootView.findViewById(R.id.me);

        // The first ripple is started here by hand so step 0 opens with its highlight pulsing;
        // later steps set their ripples through `changeStepPic`.
        RipplePulseLayout layout1 = rootView.findViewById(R.id.layout_ripplepulse1);
        layout1.startRippleAnimation();

        // Order matters: the lists must be filled before `setHtml` indexes them with `helpStep`,
        // which is 0 here.
        initArray();
        setHtml();
        startAnimation();

        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Queues the step change as a separate message on the main thread's looper instead
                // of running it inside the click callback.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        nextHelp();
                    }
                });
            }
        });
    }

    /**
     * Fills the help bodies (HTML fragments later wrapped with CSS by `setHtml`) and the titles in
     * step order. The lists are only appended to, so entries 0 to 3 stay the same if this runs
     * again.
     */
    void initArray(){
        helps.add("<p>\u062f\u0644\u062a \u0645\u06cc\u200c\u062e\u0648\u0627\u062f \u0628\u0647\u200c\u0631\u0648\u0632\u062a\u0631\u06cc\u0646 \u0648 \u0628\u0627\u062d\u0627\u0644\u200c\u062a\u0631\u06cc\u0646 \u0645\u062d\u0635\u0648\u0644\u0627\u062a \u0631\u0633\u0627\u0646\u0647\u200c\u0627\u06cc \u0646\u0648+\u062c\u0648\u0627\u0646 \u0631\u0627 \u0628\u0628\u06cc\u0646\u06cc \u0648 \u0633\u0631 \u0627\u0632 \u06a9\u0627\u0631\u0634 \u062f\u0631\u0628\u06cc\u0627\u0631\u06cc\u061f \u0627\u06cc\u0646 \u0635\u0641\u062d\u0647 \u0647\u0645\u06cc\u0646 \u0627\u0644\u0627\u0646 \u067e\u06cc\u0634 \u0686\u0634\u0645 \u0634\u0645\u0627\u0633\u062a...!</p>");
        helps.add("<ul> <li><span style=\"color:#ee82ee;\">دستچین</span> : جالب‌ترین و مفیدترین خواندنی‌ها، شنیدنی‌ها و دیدنی‌ها را با دوستانت به اشتراک بگذار و امتیاز بگیر.</li> <li><span style=\"color:#ee82ee;\">دستباف </span>: تولیدات خودت را با دوستانت در نو+جوان به اشتراک بگذار و امتیاز بگیر.</li> <li><span style=\"color:#ee82ee;\">سفیر </span>: محصولات سایت نو+جوان را در مسجد محله و مدرسه با اجازه مسئولان نصب کن و تصویر نمایشگاهت را برای ما ارسال کن و امتیاز بگیر.</li> <li><span style=\"color:#ee82ee;\">ماموریت </span>: تصویر برنامه های اعلامی نو+جوان که از سوی شما انجام می‌شود را برای ما ارسال کن و امتیاز بگیر.</li> </ul>");
        helps.add("<p>کلی مسابقه، بازی و برنامه‌های باحال و باانشاط در کنار هم داریم.</p>");
        helps.add("<p> صفحه شخصی تو! برنامه ها، مطالب، امتیازها و رتبه های خودت رو میتونی ببینی و مطالبی که دوست داری برای دوستانت در نو+جوان به اشتراک بگذاری رو از همینجا برای ما ارسال کنی</p>");

        titles.add("صفحه اصلی");
        titles.add("+ما");
        titles.add("گروه ها");
        titles.add("خودم");
    }

    /**
     * Each tap on steps 0 to 2 advances `helpStep` first, so `setHtml` and `changeStepPic` already
     * see the new step. The activity then switches to the matching section: step 1 to the other
     * fragment, step 2 to the special one, step 3 to the me one.
     */
    void nextHelp(){
        switch (helpStep){
            case 0:
                helpStep++;
                setHtml();
                changeStepPic();
                startAnimation();
                ((MainActivity)context).selectOtherFragment();
                break;
            case 1:
                helpStep++;
                setHtml();
                changeStepPic();
                startAnimation();
                ((MainActivity)context).selectSpecialFragment();
                break;
            case 2:
                helpStep++;
                setHtml();
                changeStepPic();
                startAnimation();
                ((MainActivity)context).selectMeFragment();
                break;
            // The last step does not advance the index. It replays the animation, saves the
            // seen-help flag, then hands control back to the activity so the tour can be removed.
            case 3:
                startAnimation();
                SessionManager.setViewHelp(true);
                ((MainActivity)context).clearHelp();
                break;
        }
    }

    /**
     * Replays the entrance animations on the title, the HTML text and the next button; it is
     * called after each content change so new text comes in animated.
     */
    void startAnimation(){
        Animations.AnimateFromTop(title,800,300);
        Animations.AnimateFromTop(text,800,600);
        Animations.AlphaAnimation(next,600,1500,0,1);
    }

    /**
     * Keeps exactly one icon visible and only its ripple running. For example, at `helpStep` 2 the
     * third icon shows and ripple 3 starts, while ripples 1, 2 and 4 stop.
     */
    void changeStepPic(){
        switch (helpStep){
            case 0:
                step1.setVisibility(View.VISIBLE);
                step2.setVisibility(View.INVISIBLE);
                step3.setVisibility(View.INVISIBLE);
                step4.setVisibility(View.INVISIBLE);

                // Each ripple layout is looked up fresh from `rootView` each time rather than kept
                // in a field.
                RipplePulseLayout layout1 = rootView.findViewById(R.id.layout_ripplepulse1);
                layout1.startRippleAnimation();
                RipplePulseLayout layout2 = rootView.findViewById(R.id.layout_ripplepulse2);
                layout2.stopRippleAnimation();
                RipplePulseLayout layout3 = rootView.findViewById(R.id.layout_ripplepulse3);
                layout3.stopRippleAnimation();
                RipplePulseLayout layout4 = rootView.findViewById(R.id.layout_ripplepulse4);
                layout4.stopRippleAnimation();
                break;
            case 1:
                step1.setVisibility(View.INVISIBLE);
                step2.setVisibility(View.VISIBLE);
                step3.setVisibility(View.INVISIBLE);
                step4.setVisibility(View.INVISIBLE);

                RipplePulseLayout layout1_2 = rootView.findViewById(R.id.layout_ripplepulse1);
                layout1_2.stopRippleAnimation();
                RipplePulseLayout layout2_2 = rootView.findViewById(R.id.layout_ripplepulse2);
                layout2_2.startRippleAnimation();
                RipplePulseLayout layout3_2 = rootView.findViewById(R.id.layout_ripplepulse3);
                layout3_2.stopRippleAnimation();
                RipplePulseLayout layout4_2 = rootView.findViewById(R.id.layout_ripplepulse4);
                layout4_2.stopRippleAnimation();
                break;
            case 2:
                step1.setVisibility(View.INVISIBLE);
                step2.setVisibility(View.INVISIBLE);
                step3.setVisibility(View.VISIBLE);
                step4.setVisibility(View.INVISIBLE);

                RipplePulseLayout layout1_3 = rootView.findViewById(R.id.layout_ripplepulse1);
                layout1_3.stopRippleAnimation();
                RipplePulseLayout layout2_3 = rootView.findViewById(R.id.layout_ripplepulse2);
                layout2_3.stopRippleAnimation();
                RipplePulseLayout layout3_3 = rootView.findViewById(R.id.layout_ripplepulse3);
                layout3_3.startRippleAnimation();
                RipplePulseLayout layout4_3 = rootView.findViewById(R.id.layout_ripplepulse4);
                layout4_3.stopRippleAnimation();
                break;
            case 3:
                step1.setVisibility(View.INVISIBLE);
                step2.setVisibility(View.INVISIBLE);
                step3.setVisibility(View.INVISIBLE);
                step4.setVisibility(View.VISIBLE);

                RipplePulseLayout layout1_4 = rootView.findViewById(R.id.layout_ripplepulse1);
                layout1_4.stopRippleAnimation();
                RipplePulseLayout layout2_4 = rootView.findViewById(R.id.layout_ripplepulse2);
                layout2_4.stopRippleAnimation();
                RipplePulseLayout layout3_4 = rootView.findViewById(R.id.layout_ripplepulse3);
                layout3_4.stopRippleAnimation();
                RipplePulseLayout layout4_4 = rootView.findViewById(R.id.layout_ripplepulse4);
                layout4_4.startRippleAnimation();
                break;
        }
    }

    /**
     * Sets the title and loads the help body for the current `helpStep` into the WebView. For
     * example, at step 1 the title is `titles.get(1)` and the body is the list-style fragment.
     */
    void setHtml(){
        title.setText(titles.get(helpStep));
        String address = Variables.getServerAddress();
        // The prepended CSS loads the font from the app assets and forces white right-to-left
        // justified text on a transparent background, so the HTML blends into the layout behind
        // it.
        String css = "<style type='text/css'> @font-face {font-family: 'sans'; src: url('file:///android_asset/fonts/sans.ttf')}* " +
                "{background: transparent !important; font-family:'sans' !important;font-size: 12px !important; line-height: 2; text-align: justify; direction:rtl; }" +
                " body {padding : 0 15px; background: transparent !important;} p, li {color:white;}</style>";
        String html = css + helps.get(helpStep);
        // The server address is used as the base URL, so any relative links or images in the help
        // HTML resolve against it; the empty history URL adds no back-history entry.
        text.loadDataWithBaseURL(address,html,"text/html" ,"UTF-8", "");
        // Makes the WebView itself transparent too; the CSS only affects the page content.
        text.setBackgroundColor(Color.TRANSPARENT);
    }
}
