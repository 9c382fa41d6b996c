/*
 * Shared base of the screen tests: it seeds the app's SQLite file, launches MainActivity under
 * Robolectric and reads search results back from the view pager. Call makeDatabase before start,
 * because setup runs at once and, with no database present, the activity offers a download
 * instead. After each action, idle drains the main looper so posted work has finished before a
 * test asserts.
 */
package com.elraria.panhui.pricebook;

import static org.robolectric.Shadows.shadowOf;

import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

/**
 * Starts the main screen and reads it, for the jobs' tests.
 */
public abstract class AppScreen {

    /**
     * Set by start; tests also use it to deliver later intents to the running activity, such as an
     * NFC tag.
     */
    ActivityController<MainActivity> controller;
    MainActivity activity;

    /**
     * The external Downloads files folder, where makeDatabase writes DbHelper.DB_NAME and the
     * server tests look for downloaded files.
     */
    static File appFolder() {
        return RuntimeEnvironment.getApplication().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
    }

    /**
     * Write a labeltag.sqlite of n rows: RFID 0x04000001.., BatchId B001.., ItemId ABC-DEF0001..
     */
    static void makeDatabase(int n) {
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(new File(appFolder(), DbHelper.DB_NAME), null);
        db.execSQL("create table sqliteBatchTag_nj (RFID, BatchId, ItemId, CodePrice, Info1, Info2, Info3, Info4, Info5,"
                + " LastUpdatedTag, OnHandLocation, LastUpdatedDb, OnHand)");
        // For i = 42 the row is RFID 0x0400002a, BatchId B042, ItemId ABC-DEF0042, OnHand 42;
        // every other column holds the same fixed text in each row.
        for (int i = 1; i <= n; i++) {
            db.execSQL("insert into sqliteBatchTag_nj values (?, ?, ?, 'P 9.90', 'i1', 'i2', 'i3', 'i4', 'i5', '2017-03-01',"
                    + " 'Shelf A', '2017-03-02', ?)", new Object[]{String.format("0x%08x", 0x04000000 + i),
                    String.format("B%03d", i), String.format("ABC-DEF%04d", i), i});
        }
        db.close();
    }

    void start() {
        // setup drives the activity through create, start and resume, so the startup menu, dialogs
        // and toasts exist when it returns.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle();
    }

    static void idle() {
        // Runs every task posted to the main looper so far, so posted click work and background
        // results land before the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    void search(String text) {
        ((EditText) activity.findViewById(R.id.editTextSearch)).setText(text);
        activity.findViewById(R.id.buttonSearch).performClick();
        idle();
    }

    /**
     * @return the text of the result page that shows
     */
    String page() {
        return ((TextView) activity.findViewById(R.id.textViewFragment)).getText().toString();
    }

    int pages() {
        // Number of result pages. It throws NullPointerException before any search, while the
        // pager still has no adapter.
        return ((ViewPager) activity.findViewById(R.id.pager)).getAdapter().getCount();
    }
}
