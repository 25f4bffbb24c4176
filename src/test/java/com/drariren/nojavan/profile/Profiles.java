package com.drariren.nojavan.profile;

import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.drariren.nojavan.R;
import com.drariren.nojavan.Screens;
import com.drariren.nojavan.Tools.Coding;
import com.drariren.nojavan.Tools.Variables;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** Helpers of the profile and community tests. */
final class Profiles {
    private Profiles() {
    }

    /** Logs in at /login/ and stores the reply in the "session" preferences as LoginActivity does; tour seen. */
    static void login(String phone, String pass) throws Exception {
        JSONObject o = new JSONObject(post("/login/", "phone", Coding.getCoded(phone), "pass", Coding.getCoded(pass)));
        SharedPreferences.Editor e = RuntimeEnvironment.getApplication().getSharedPreferences("session", 0).edit()
                .putString("pass", Coding.getCoded(pass)).putString("phone", Coding.getCoded(phone)).putBoolean("help", true);
        for (String k : new String[]{"id", "male", "nationalCode", "feId", "name", "avatar", "family", "userName",
                "slogan", "birthDate", "cityCode"}) {
            e.putString(k, o.getString(k));
        }
        e.commit();
    }

    /** Sends n text posts of the logged-in account to /sendPost/ (they wait for approval). */
    static void addTextPosts(int n) throws Exception {
        SharedPreferences s = RuntimeEnvironment.getApplication().getSharedPreferences("session", 0);
        for (int i = 0; i < n; i++) {
            post("/sendPost/", "accId", s.getString("id", ""), "pass", s.getString("pass", ""), "subjectId", "1",
                    "attachType", "TEXT", "fileType", "", "text", Coding.getCoded("پست " + i));
        }
    }

    private static String post(String name, String... parts) throws Exception {
        MultipartEntityBuilder b = MultipartEntityBuilder.create();
        for (int i = 0; i < parts.length; i += 2) b.addTextBody(parts[i], parts[i + 1]);
        HttpPost p = new HttpPost(Variables.getWebService() + name);
        p.setEntity(b.build());
        return EntityUtils.toString(new DefaultHttpClient().execute(p).getEntity(), "UTF-8");
    }

    /** The text of the latest toast, whether a plain one or a Views.MyToast. */
    static String toast() {
        Toast t = ShadowToast.getLatestToast();
        if (t == null) return null;
        if (t.getView() == null) return ShadowToast.getTextOfLatestToast();
        return ((TextView) t.getView().findViewById(R.id.text)).getText().toString();
    }

    /** Whether a Views.MyToast with this text was shown in this test. */
    static boolean shown(String text) {
        return ShadowToast.showedCustomToast(text, R.id.text);
    }

    /** The visible text of the latest dialog (title, message, fields, buttons). */
    static String dialogText() {
        return Screens.text(ShadowDialog.getLatestDialog().getWindow().getDecorView());
    }

    /** The texts of the given view id inside each child of a list, in order. */
    static List<String> texts(ViewGroup list, int id) {
        List<String> l = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View v = list.getChildAt(i).findViewById(id);
            if (v instanceof TextView) l.add(((TextView) v).getText().toString());
        }
        return l;
    }
}
