/*
 * Static accessors for the session: account id, password, profile fields, server endpoints, the
 * Firebase id and a help flag. Each call re-reads the preferences through G.context, so a value is
 * visible as soon as its setter has run. Setters use apply(), which updates memory at once and
 * writes to disk in the background. clearSession wipes every key, so all getters fall back to
 * their defaults.
 */
package com.drariren.nojavan.Tools;

import static android.content.Context.MODE_PRIVATE;

import com.drariren.nojavan.G;

/**
 * Every value lives in the private "session" preferences file. Getters taking encoded return the
 * stored string trimmed when true. When false they pass it through Coding.DecodeV and trim the
 * result again.
 */
public class SessionManager {
    /**
     * A missing id defaults to "00"; with encoded false that default also goes through
     * Coding.DecodeV, so the fallback returned is DecodeV's result for it.
     */
    public static String getAccountId(boolean encoded) {
        if (encoded) {
            return G.context.getSharedPreferences("session", MODE_PRIVATE).getString("id", "00").trim();
        } else {
            return Coding.DecodeV(G.context.getSharedPreferences("session", MODE_PRIVATE).getString("id", "00").trim()).trim();
        }
    }

    /**
     * Trimming happens before decoding and again after it, so surrounding whitespace in the stored
     * text or in the decoded text is dropped.
     */
    public static String getPass(boolean encoded) {
        if (encoded) {
            return G.context.getSharedPreferences("session", MODE_PRIVATE).getString("pass", "").trim();
        } else {
            return Coding.DecodeV(G.context.getSharedPreferences("session", MODE_PRIVATE).getString("pass", "").trim()).trim();
        }
    }

    public static void setFirebaseId(String firebaseId) {
        G.context.getSharedPreferences("session", MODE_PRIVATE).edit().putString("firebase", firebaseId).apply();
    }

    /**
     * Unlike most getters here, the Firebase id is returned untrimmed, exactly as setFirebaseId
     * stored it, or empty when none was set.
     */
    public static String getFirebaseId() {
        return G.context.getSharedPreferences("session", MODE_PRIVATE).getString("firebase", "");
    }

    public static void setReadApi(String readApi) {
        G.context.getSharedPreferences("session", MODE_PRIVATE).edit().putString("readApi", readApi).apply();
    }

    public static void setWriteApi(String writeApi) {
        G.context.getSharedPreferences("session", MODE_PRIVATE).edit().putString("writeApi", writeApi).apply();
    }

    /**
     * Read and write endpoints are returned as stored, only trimmed, and are empty until their
     * setter has run.
     */
    public static String getReadApi() {
        return G.context.getSharedPreferences("session", MODE_PRIVATE).getString("readApi", "").trim();
    }

    public static String getWriteApi() {
        return G.context.getSharedPreferences("session", MODE_PRIVATE).getString("writeApi", "").trim();
    }

    public static void setProtocol(String protocol) {
        G.context.getSharedPreferences("session", MODE_PRIVATE).edit().putString("protocol", protocol).apply();
    }

    public static String getProtocol() {
        return G.context.getSharedPreferences("session", MODE_PRIVATE).getString("protocol", "https://").trim();
    }

    public static String getPhone(boolean encoded) {
        if (encoded) {
            return G.context.getSharedPreferences("session", MODE_PRIVATE).getString("phone", "").trim();
        } else {
            return Coding.DecodeV(G.context.getSharedPreferences("session", MODE_PRIVATE).getString("phone", "").trim()).trim();
        }
    }

    /**
     * Defaults to "1" when nothing is stored, so an unset value is not empty.
     */
    public static String getMale(boolean encoded) {
        if (encoded) {
            return G.context.getSharedPreferences("session", MODE_PRIVATE).getString("male", "1").trim();
        } else {
            return Coding.DecodeV(G.context.getSharedPreferences("session", MODE_PRIVATE).getString("male", "1").trim()).trim();
        }
    }

    /**
     * Name, family, userName, slogan and avatar all default to empty, and when decoding is asked
     * for, an empty stored value is still passed through Coding.DecodeV.
     */
    public static String getName(boolean encoded) {
        if (encoded) {
            return G.context.getSharedPreferences("session", MODE_PRIVATE).getString("name", "").trim();
        } else {
            return Coding.DecodeV(G.context.getSharedPreferences("session", MODE_PRIVATE).getString("name", "").trim()).trim();
        }
    }

    /**
     * Defaults to "0" rather than empty, as getFeId does.
     */
    public static String getCityCode(boolean encoded) {
        if (encoded) {
            return G.context.getSharedPreferences("session", MODE_PRIVATE).getString("cityCode", "0").trim();
        } else {
            return Coding.DecodeV(G.context.getSharedPreferences("session", MODE_PRIVATE).getString("cityCode", "0").trim()).trim();
        }
    }

    public static String getNationalCode(boolean encoded) {
        if (encoded) {
            return G.context.getSharedPreferences("session", MODE_PRIVATE).getString("nationalCode", "").trim();
        } else {
            return Coding.DecodeV(G.context.getSharedPreferences("session", MODE_PRIVATE).getString("nationalCode", "").trim()).trim();
        }
    }

    public static String getFeId(boolean encoded) {
        if (encoded) {
            return G.context.getSharedPreferences("session", MODE_PRIVATE).getString("feId", "0").trim();
        } else {
            return Coding.DecodeV(G.context.getSharedPreferences("session", MODE_PRIVATE).getString("feId", "0").trim()).trim();
        }
    }

    /**
     * Returns a boxed Boolean but never null, since the primitive default false is used when the
     * key is missing.
     */
    public static Boolean isViewHelp() {
        return G.context.getSharedPreferences("session", MODE_PRIVATE).getBoolean("help", false);
    }

    public static void setViewHelp(boolean view) {
        G.context.getSharedPreferences("session", MODE_PRIVATE).edit().putBoolean("help", view).apply();
    }

    public static String getAvatar(boolean encoded) {
        if (encoded) {
            return G.context.getSharedPreferences("session", MODE_PRIVATE).getString("avatar", "").trim();
        } else {
            return Coding.DecodeV(G.context.getSharedPreferences("session", MODE_PRIVATE).getString("avatar", "").trim()).trim();
        }
    }

    public static String getFamily(boolean encoded) {
        if (encoded) {
            return G.context.getSharedPreferences("session", MODE_PRIVATE).getString("family", "").trim();
        } else {
            return Coding.DecodeV(G.context.getSharedPreferences("session", MODE_PRIVATE).getString("family", "").trim()).trim();
        }
    }


    public static String getUserName(boolean encoded) {
        if (encoded) {
            return G.context.getSharedPreferences("session", MODE_PRIVATE).getString("userName", "").trim();
        } else {
            return Coding.DecodeV(G.context.getSharedPreferences("session", MODE_PRIVATE).getString("userName", "").trim()).trim();
        }
    }

    public static String getSlogan(boolean encoded) {
        if (encoded) {
            return G.context.getSharedPreferences("session", MODE_PRIVATE).getString("slogan", "").trim();
        } else {
            return Coding.DecodeV(G.context.getSharedPreferences("session", MODE_PRIVATE).getString("slogan", "").trim()).trim();
        }
    }

    /**
     * The stored text is decoded without trimming and then parsed, so Long.parseLong throws
     * NumberFormatException if the decoded value has spaces or is not a whole number.
     */
    public static long getBirthDate() {
        return Long.parseLong(Coding.DecodeV(G.context.getSharedPreferences("session", MODE_PRIVATE).getString("birthDate", "0")));
    }

    /**
     * The ads id is parsed directly with no decoding; a missing key parses as 0.
     */
    public static long getLastAdsFeId() {
        return Long.parseLong(G.context.getSharedPreferences("session", MODE_PRIVATE).getString("adsFeId", "0"));
    }

    /**
     * Removes every key in the file, including the endpoints, protocol and help flag, not just the
     * user's details.
     */
    public static void clearSession() {
        G.context.getSharedPreferences("session", MODE_PRIVATE).edit().clear().apply();
    }
}
