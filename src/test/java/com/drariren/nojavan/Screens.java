package com.drariren.nojavan;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.FirebaseApp;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Base64;
import java.util.function.BooleanSupplier;

import stubs.server.StubServer;

/** Test helpers: the replacement server, the main looper against real network calls, and what a screen shows. */
public final class Screens {
    private Screens() {
    }

    /**
     * Starts the replacement server on the port of the app's one address setting, with fresh seed data, and
     * initialises Firebase from its resource options as FirebaseInitProvider does on a device (Robolectric
     * starts no content providers).
     */
    public static void server() {
        if (FirebaseApp.getApps(RuntimeEnvironment.getApplication()).isEmpty()) {
            FirebaseApp.initializeApp(RuntimeEnvironment.getApplication());
        }
        String address = RuntimeEnvironment.getApplication().getString(R.string.server_address);
        StubServer.start(Integer.parseInt(address.substring(address.lastIndexOf(':') + 1)));
        StubServer.reset();
    }

    /** A logged-in session for a seed account, stored the way LoginActivity stores it (raw Base64 values). */
    public static void signIn(long id, String phone, String pass) {
        java.util.Base64.Encoder b = java.util.Base64.getEncoder();
        RuntimeEnvironment.getApplication().getSharedPreferences("session", 0).edit()
                .putString("id", b.encodeToString(String.valueOf(id).getBytes()))
                .putString("pass", b.encodeToString(pass.getBytes()))
                .putString("phone", b.encodeToString(phone.getBytes())).commit();
    }

    /** Runs the main looper (and its timers, by the given time) until the condition holds or 15 s pass. */
    public static boolean waitFor(BooleanSupplier condition) {
        return waitFor(condition, 15000);
    }

    public static boolean waitFor(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return true;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return false;
    }

    public static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Draws the activity's window frame by frame (16 ms apart) for the given time, as the display would, so
     * that scrolls and view animations driven by drawing (drawer slides, refresh spinners) advance.
     */
    public static void frames(Activity activity, long millis) {
        View root = activity.getWindow().getDecorView();
        Canvas canvas = new Canvas(Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
                Bitmap.Config.ARGB_8888));
        Object attachInfo = ReflectionHelpers.getField(root, "mAttachInfo");
        for (long t = 0; t < millis; t += 16) {
            idleFor(16);
            // the frame time ViewRootImpl.draw sets, which view animations step by
            ReflectionHelpers.setField(attachInfo, "mDrawingTime", SystemClock.uptimeMillis());
            root.draw(canvas);
        }
    }

    /** The next activity the app started, if any. */
    public static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Waits for the app to start an activity and returns its intent, or null. */
    public static Intent waitForStarted(long millis) {
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = nextStarted()) != null, millis);
        return next[0];
    }

    @SuppressWarnings("unchecked")
    public static <T extends Activity> T launch(Intent intent) throws ClassNotFoundException {
        Class<T> c = (Class<T>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(c, intent).setup().get();
    }

    /** The text of every visible TextView (buttons and fields included) under the activity's window. */
    public static String text(Activity activity) {
        StringBuilder b = new StringBuilder();
        collect(activity.getWindow().getDecorView(), b);
        return b.toString();
    }

    /** The text of every visible TextView under the view. */
    public static String text(View view) {
        StringBuilder b = new StringBuilder();
        collect(view, b);
        return b.toString();
    }

    private static void collect(View v, StringBuilder b) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            CharSequence s = t.getText().length() > 0 ? t.getText() : t.getHint();
            if (s != null && s.length() > 0) b.append(s).append('\n');
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), b);
        }
    }

    /** The text of the latest toast (MyToast shows a custom view whose TextView is R.id.text), or null. */
    public static String toast() {
        android.widget.Toast t = org.robolectric.shadows.ShadowToast.getLatestToast();
        return t == null || t.getView() == null ? null : ((TextView) t.getView().findViewById(R.id.text)).getText().toString();
    }

    /** A GET to the replacement server (path after the address, e.g. "api/getFavContent/MQ==/MTIzNA=="), its body. */
    public static String serverGet(String path) throws java.io.IOException {
        String address = RuntimeEnvironment.getApplication().getString(R.string.server_address);
        try (java.io.InputStream in = new java.net.URL(address + "/" + path).openStream()) {
            return new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
        }
    }

    /** Saves a PNG of the activity's window. */
    public static File screenshot(Activity activity, File file) throws Exception {
        View root = activity.getWindow().getDecorView();
        int w = root.getWidth() > 0 ? root.getWidth() : 480, h = root.getHeight() > 0 ? root.getHeight() : 800;
        root.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, w, h);
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        root.draw(canvas);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** A session as above, with the profile name LoginActivity also stores. */
    public static void signIn(long id, String phone, String pass, String name) {
        signIn(id, phone, pass);
        RuntimeEnvironment.getApplication().getSharedPreferences("session", 0).edit()
                .putString("name", Base64.getEncoder().encodeToString(name.getBytes(StandardCharsets.UTF_8))).commit();
    }

    /** Waits for a Views.MyToast with the given string resource. */
    public static boolean toasted(int resId) {
        String s = RuntimeEnvironment.getApplication().getString(resId);
        return waitFor(() -> s.equals(toast()));
    }

    /**
     * A logged-in session of seed account 1 as LoginActivity stores it (Base64 values), with the first-run
     * tour marked seen or not.
     */
    public static void signedIn(boolean tourSeen) {
        android.content.SharedPreferences.Editor e = RuntimeEnvironment.getApplication()
                .getSharedPreferences("session", 0).edit().clear();
        String[] kv = {"id", "1", "pass", "1234", "phone", "09120000001", "male", "1", "nationalCode", "", "feId", "501",
                "name", "علی", "avatar", "/files/avatar1.jpg", "family", "رضایی", "userName", "ali", "slogan", "عاشق کتاب و عکاسی",
                "birthDate", "631152000000", "cityCode", "0"};
        for (int i = 0; i < kv.length; i += 2) {
            e.putString(kv[i], java.util.Base64.getEncoder().encodeToString(
                    kv[i + 1].getBytes(java.nio.charset.StandardCharsets.UTF_8)));
        }
        e.putBoolean("help", tourSeen).commit();
    }
}
