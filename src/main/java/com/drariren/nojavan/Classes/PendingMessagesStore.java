/*
 * Keeps at most one pending message string per team id in a private SharedPreferences file. save
 * overwrites any earlier message for the same team, remove drops one team and clear drops all of
 * them. Each write uses apply, which updates memory at once and writes to disk in the background.
 */
package com.drariren.nojavan.Classes;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Map;

public class PendingMessagesStore {

    private static final String PREFS_NAME = "pending_messages";

    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static void save(Context context, String teamId, String message) {
        getPrefs(context)
                .edit()
                .putString(teamId, message)
                .apply();
    }

    public static void remove(Context context, String teamId) {
        getPrefs(context)
                .edit()
                .remove(teamId)
                .apply();
    }

    /** Get every stored pending message */
    public static ArrayList<String> loadAll(Context context) {

        ArrayList<String> list = new ArrayList<>();

        Map<String, ?> all = getPrefs(context).getAll();

        // Only values are returned, without their team ids, in the map's iteration order, which is
        // not defined; entries that are not Strings are skipped.
        for (Map.Entry<String, ?> entry : all.entrySet()) {

            if (entry.getValue() instanceof String) {
                list.add((String) entry.getValue());
            }
        }

        return list;
    }

    public static void clear(Context context) {
        getPrefs(context).edit().clear().apply();
    }
}
