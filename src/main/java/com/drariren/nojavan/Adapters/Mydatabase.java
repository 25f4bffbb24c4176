/*
 * Wraps a prepackaged SQLite database opened through SQLiteAssetHelper and offers small read and
 * write helpers over its setting, notifications and city tables. Settings are rows addressed by an
 * integer id holding a value and a description. City rows link cityId, cityName and stateName, and
 * the state and city lists are re-sorted in Java with an Arabic-locale Collator. Each method opens
 * the database itself through getReadableDatabase or getWritableDatabase, so callers need nothing
 * beyond construction.
 */
package com.drariren.nojavan.Adapters;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.readystatesoftware.sqliteasset.SQLiteAssetHelper;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class Mydatabase extends SQLiteAssetHelper {

    /**
     * SQLiteAssetHelper copies the database file with this name out of the app's assets on first
     * open and records DATABASE_VERSION for it.
     */
    private static final String DATABASE_NAME = "nojavan.db";
    private static final int DATABASE_VERSION = 1;


    public Mydatabase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Update only: when no setting row has this id, nothing is written, whereas the three-argument
     * overload inserts. String.valueOf turns a null value into the text "null".
     */
    public void saveSetting(int id, String value) {

        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL("Update setting set value = ? where Id =" + id, new Object[]{String.valueOf(value)});

    }

    /**
     * Rewrites several stateName strings in city to their replacement forms, each UPDATE matching
     * one exact stored string including any spaces it contains. The updates run only when the
     * first query's cursor holds rows.
     */
    public void changeDatabase() {
        SQLiteDatabase db = this.getWritableDatabase();

        Cursor cursor = db.rawQuery("Select count(cityId) FROM city" + " WHERE "
                + "stateName =" + "'" + "\u0645\u0627\u0632\u0646\u062f\u0631\u0627\u0646 " + "'", null);
        int count = cursor.getCount();
        cursor.close();

        if (count > 0) {
            db.execSQL("UPDATE city SET stateName ='" + "\u0645\u0627\u0632\u0646\u062f\u0631\u0627\u0646" +
                    "'WHERE stateName = '" + "\u0645\u0627\u0632\u0646\u062f\u0631\u0627\u0646 " + "'");
            db.execSQL("UPDATE city SET stateName ='" + "\u06af\u0644\u0633\u062a\u0627\u0646" +
                    "'WHERE stateName = '" + "\u06af\u0644\u0633\u062a\u0627\u0646  " + "'");
            db.execSQL("UPDATE city SET stateName ='" + "\u0633\u06cc\u0633\u062a\u0627\u0646 \u0648 \u0628\u0644\u0648\u0686\u0633\u062a\u0627\u0646" +
                    "'WHERE stateName = '" + "\u0633\u064a\u0633\u062a\u0627\u0646" + "'");
            db.execSQL("UPDATE city SET stateName ='" + "\u0686\u0647\u0627\u0631 \u0645\u062d\u0627\u0644 \u0648 \u0628\u062e\u062a\u06cc\u0627\u0631\u06cc" +
                    "'WHERE stateName = '" + "\u0686\u0647\u0627\u0631 \u0645\u062d\u0627\u0644" + "'");
            db.execSQL("UPDATE city SET stateName ='" + "\u06a9\u0647\u06a9\u06cc\u0644\u0648\u06cc\u0647 \u0648 \u0628\u0648\u06cc\u0631\u0627\u062d\u0645\u062f" +
                    "'WHERE stateName = '" + "\u0643\u0647\u0643\u064a\u0644\u0648\u064a\u0647" + "'");
        }

    }

    /**
     * Upsert by id: the SELECT decides between inserting id, description and value, or updating
     * only value, so an existing row keeps its old description.
     */
    public void saveSetting(int id, String value, String description) {

        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery("SELECT value FROM setting Where id = " + id, null);

        if (cursor.getCount() == 0)
            db.execSQL("Insert Into setting (id, description, value) Values (" + id + ",?,?)",
                    new Object[]{String.valueOf(description), String.valueOf(value)});
        else
            db.execSQL("Update setting set value = ? where Id =" + id, new Object[]{String.valueOf(value)});
        cursor.close();

    }

    /**
     * The Object array follows the SQL column order, with title last, not the parameter order.
     * Always returns true.
     */
    public boolean insertNotification(String time, String title, String content, String pic, String feId) {

        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL("Insert Into notifications ( time, content, pic, feId, title) Values (?,?,?,?,?)",
                new Object[]{String.valueOf(time), String.valueOf(content), String.valueOf(pic),
                        String.valueOf(feId), String.valueOf(title)});
        return true;
    }

    /**
     * Reads every notifications row but keeps only the first two columns, as time and content, so
     * the result depends on the table's column order under SELECT *. A row whose conversion throws
     * is skipped, and an empty table gives an empty array.
     */
    public JSONArray getNotifications() {

        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor;

        JSONArray array = new JSONArray();
        cursor = db.rawQuery("SELECT * FROM notifications", null);
        cursor.moveToFirst();

        while (!cursor.isAfterLast()) {
            try {
                JSONObject obj = new JSONObject();
                obj.put("time", cursor.getString(0));
                obj.put("content", cursor.getString(1));
                array.put(obj);
            } catch (Exception e) {

            }
            cursor.moveToNext();
        }
        return array;
    }

    /**
     * Returns the value of the last matching row, or "" when there is none.
     */
    public String getSettingString(int settingId) {

        String result = "";

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT value FROM setting Where id = " + settingId, null);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            result = cursor.getString(0);
            cursor.moveToNext();
        }
        cursor.close();
        return result;
    }

    /**
     * GROUP BY yields each stateName once. The Collator sort then replaces the SQL ordering, so
     * the final order follows Arabic-locale collation rather than SQLite's default comparison.
     */
    public ArrayList getStates() {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor;
        ArrayList<String> stateList = new ArrayList<>();

        cursor = db.rawQuery("SELECT stateName FROM city GROUP BY stateName ORDER BY stateName ASC", null);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            stateList.add(cursor.getString(0));
            cursor.moveToNext();
        }
        cursor.close();

        final Collator collator = Collator.getInstance(new Locale("ar"));
        Collections.sort(stateList, new Comparator<String>() {
            @Override
            public int compare(String str, String str2) {
                return collator.compare(str, str2);
            }
        });

        return stateList;
    }

    /**
     * Cities of one state, with the state bound as a query parameter, sorted the same way as
     * getStates.
     */
    public ArrayList<String> getCitys(String state) {

        SQLiteDatabase db = this.getReadableDatabase();


        Cursor cursor;
        ArrayList<String> array = new ArrayList<>();
        cursor = db.rawQuery("SELECT cityName FROM city Where stateName = ? ORDER BY cityName ASC",
                new String[]{String.valueOf(state)});
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            array.add(cursor.getString(0));
            cursor.moveToNext();
        }
        cursor.close();

        final Collator collator = Collator.getInstance(new Locale("ar"));
        Collections.sort(array, new Comparator<String>() {
            @Override
            public int compare(String str, String str2) {
                return collator.compare(str, str2);
            }
        });

        return array;

    }

    /**
     * Returns the cityId of the last row with this exact cityName, or "" when none match, so
     * duplicate names resolve to whichever row the cursor returns last.
     */
    public String getCityCode(String cityName) {
        String cityCode = "";
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT cityId FROM city Where cityName = ?", new String[]{String.valueOf(cityName)});
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            cityCode = cursor.getString(0);
            cursor.moveToNext();
        }
        cursor.close();

        return cityCode;
    }

    /**
     * cityId goes into the SQL as text; when no row matches, the result is "".
     */
    public String getCityName(String cityId) {
        String cityName = "";
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT cityName FROM city Where cityId = " + cityId, null);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            cityName = cursor.getString(0);
            cursor.moveToNext();
        }
        cursor.close();

        return cityName;
    }

    /**
     * Long.parseLong throws NumberFormatException for a cityId that is not a valid long, so only a
     * parsed number reaches the query.
     */
    public String getStateName(String cityId) {

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT stateName FROM city Where cityId =" + Long.parseLong(cityId), null);

        cursor.moveToFirst();
        String stateName = "";
        while (!cursor.isAfterLast()) {
            stateName = cursor.getString(0);
            cursor.moveToNext();
        }
        cursor.close();
        return stateName;
    }

    /**
     * Sets setting row 6 to '0'; no other row or table changes.
     */
    public void deleteAcc() {
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL("Update setting set value = '0' where Id = 6");
    }


}
