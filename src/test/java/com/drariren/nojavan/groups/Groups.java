package com.drariren.nojavan.groups;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.drariren.nojavan.R;
import com.drariren.nojavan.Screens;
import com.drariren.nojavan.activities.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/** Helpers of the group tests: a session, a direct server call, and the text shown under one view. */
final class Groups {
    private Groups() {
    }

    static String b64(Object s) {
        return Base64.getEncoder().encodeToString(String.valueOf(s).getBytes(StandardCharsets.UTF_8));
    }

    /** The session LoginActivity stores for this account (Base64 id and pass), with the first-run tour seen. */
    static void session(int id, String pass) {
        RuntimeEnvironment.getApplication().getSharedPreferences("session", Context.MODE_PRIVATE).edit()
                .putString("id", b64(id)).putString("pass", b64(pass)).putBoolean("help", true).commit();
    }

    /** MainActivity of a signed-in account with its Groups tab opened and the best groups loaded (server already up). */
    static MainActivity groupsTab(int id, String pass) {
        session(id, pass);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.treasure).performClick();
        if (!until(() -> main.findViewById(R.id.bestGroupsRecycler) != null
                && Screens.text(main.findViewById(R.id.bestGroupsRecycler)).contains("گروه عکاسی"))) {
            throw new AssertionError("groups tab not loaded");
        }
        return main;
    }

    /** Pulls the Groups tab down to refresh, as the swipe gesture does: the layout calls its listener. */
    static void pullToRefresh(MainActivity main) throws Exception {
        SwipeRefreshLayout refresh = main.findViewById(R.id.refresh);
        Field f = SwipeRefreshLayout.class.getDeclaredField("mListener");
        f.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) f.get(refresh)).onRefresh();
    }

    /** A GET on the server's api as another device of account id would send it; returns the reply. */
    static String api(String method, int id, String pass, String... params) throws Exception {
        StringBuilder u = new StringBuilder(RuntimeEnvironment.getApplication().getString(R.string.server_address))
                .append("/api/").append(method).append('/').append(b64(id)).append('/').append(b64(pass));
        for (String p : params) u.append('/').append(p);
        HttpURLConnection c = (HttpURLConnection) new URL(u.toString()).openConnection();
        try (InputStream in = c.getInputStream()) {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; ) b.write(buf, 0, n);
            return new String(b.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    /** Waits, advancing the clock a little each round so layouts and posted work run, until cond holds. */
    static boolean until(Check cond) {
        return Screens.waitFor(() -> {
            Screens.idleFor(20);
            try {
                return cond.holds();
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }

    interface Check {
        boolean holds() throws Exception;
    }

    /** The visible row under list whose text contains s, or null. */
    static View row(ViewGroup list, String s) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (Screens.text(list.getChildAt(i)).contains(s)) return list.getChildAt(i);
        }
        return null;
    }
}
