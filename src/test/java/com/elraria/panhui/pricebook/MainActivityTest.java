/*
 * Robolectric tests of MainActivity's offline behaviour: starting with and without a seeded
 * database, text search through the Enter key, NFC tag discovery, barcode scanning through the
 * stub camera, and the About dialog. Each test seeds rows with makeDatabase when it needs data,
 * then starts the activity. It drives the activity with clicks, key events and intents and reads
 * the results through page and pages. Scanning relies on the CameraSource stub, which reads the
 * image file named by a system property.
 */
package com.elraria.panhui.pricebook;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.vision.CameraSource;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The jobs that need no server: start, search, scan, NFC tag and About.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends AppScreen {

    @Test
    public void startWithoutDatabaseOffersItsDownload() {
        // No makeDatabase here, so startup finds no database and shows the download dialog; with
        // no NFC feature declared, it also toasts that NFC is unsupported.
        start();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertEquals("PriceBook", toolbar.getTitle());
        assertEquals(4, toolbar.getMenu().size());
        assertTrue(ShadowToast.showedToast("NFC not supported"));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("updating database from www.pricebook.example", shadowOf(dialog).getTitle());
        // Back does not dismiss the dialog: it stays showing until one of its buttons is used.
        dialog.onBackPressed();
        assertTrue(dialog.isShowing());

        // The neutral button enqueues the database download; the shadow DownloadManager only
        // records it, so request 0 is checked and no file ever arrives.
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle();
        DownloadManager downloads = activity.getSystemService(DownloadManager.class);
        assertEquals(DbHelper.REMOTE_DB_FILE, shadowOf(shadowOf(downloads).getRequest(0)).getUri().toString());
        // While the download is pending, search and scan stay disabled, and Enter in the field
        // builds no pager adapter.
        assertFalse(activity.findViewById(R.id.buttonSearch).isEnabled());
        assertFalse(activity.findViewById(R.id.buttonScan).isEnabled());
        EditText field = activity.findViewById(R.id.editTextSearch);
        field.setText("B00");
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        assertNull(((ViewPager) activity.findViewById(R.id.pager)).getAdapter());
    }

    @Test
    public void searchShowsAPagePerRowOfMatchingBatchItemOrWholeTag() {
        // The 60 rows have BatchIds B001 to B060, and B00 matches only B001 to B009, hence 9
        // pages.
        makeDatabase(60);
        start();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        EditText field = activity.findViewById(R.id.editTextSearch);
        field.setText("B00");
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        // a keyboard that reports the key's release to the listener too
        shadowOf(field).getOnEditorActionListener().onEditorAction(field, EditorInfo.IME_NULL,
                new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        idle();
        assertEquals(9, pages());
        assertEquals("[Item 1 of 9]\n               i1          \nB001           i2          \n\\ABC-DEF0001   i3          "
                + "\nP 9.90         i4          \n2017-03-01     i5          \nupdated 2017-03-02  "
                + "\nQty 1     at Shelf A             ", page());
        // The search text moves into the field's hint.
        assertEquals("B00", field.getHint().toString());

        // 0x2a is 42, so this RFID matches row 42 alone, whose ItemId is ABC-DEF0042.
        search("0x0400002a");
        assertEquals(1, pages());
        assertTrue(page().contains("\\ABC-DEF0042"));

        // 0x040000 is the start of every seeded RFID, yet nothing is found, so a tag must match
        // whole.
        search("0x040000");
        assertEquals("[Item 1 of 1]\nno record found!", page());

        // DEF00 appears in all 60 ItemIds, but only 50 pages are shown, and a toast reports the
        // cap.
        search("DEF00");
        assertEquals(50, pages());
        assertTrue(ShadowToast.showedToast("50 result, only show 50 records"));
    }

    @Test
    public void nfcTagSearchesItsId() {
        // Declaring the NFC feature before start keeps the not-supported toast from appearing.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        makeDatabase(3);
        start();
        assertFalse(ShadowToast.showedToast("NFC not supported"));

        // Id bytes 04 00 00 02 read as RFID 0x04000002, which is row 2 of 3, ItemId ABC-DEF0002.
        Tag tag = Tag.createMockTag(new byte[]{0x04, 0x00, 0x00, 0x02}, new int[0], new Bundle[0], 0L);
        controller.newIntent(new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag));
        idle();
        assertEquals(1, pages());
        assertTrue(page().contains("\\ABC-DEF0002"));
        assertEquals("0x04000002", ((EditText) activity.findViewById(R.id.editTextSearch)).getHint().toString());
    }

    /**
     * Points the stub camera at one image file and clicks Scan. It then calls surfaceCreated on
     * each callback registered on the fake holder, which is what starts the camera and its
     * detector in these tests.
     */
    SurfaceView scan(String picture) {
        System.setProperty(CameraSource.PICTURE_PROPERTY, picture);
        activity.findViewById(R.id.buttonScan).performClick();
        SurfaceView cameraView = activity.findViewById(R.id.camera_view);
        assertEquals(View.VISIBLE, cameraView.getVisibility());
        for (SurfaceHolder.Callback callback : shadowOf(cameraView).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(cameraView.getHolder());
        }
        idle();
        return cameraView;
    }

    @Test
    public void scannedCodesAreSearched() {
        // Camera permission is granted before start, since the scan flow needs it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        makeDatabase(3);
        start();
        EditText field = activity.findViewById(R.id.editTextSearch);

        // The launcher icon holds no barcode, so the camera view stays visible and no search runs.
        assertEquals(View.VISIBLE, scan("src/main/res/mipmap-mdpi/ic_launcher.png").getVisibility());
        assertNull(((ViewPager) activity.findViewById(R.id.pager)).getAdapter());

        // qr.png decodes to ABC-DEF0002: the camera view hides and that text is searched.
        assertEquals(View.INVISIBLE, scan("src/test/resources/qr.png").getVisibility());
        assertEquals("ABC-DEF0002", field.getHint().toString());
        assertTrue(page().contains("\\ABC-DEF0002"));

        // code128.png decodes to batch B003, whose row has ItemId ABC-DEF0003.
        scan("src/test/resources/code128.png");
        assertEquals("B003", field.getHint().toString());
        assertTrue(page().contains("\\ABC-DEF0003"));
        // Clears the picture so later tests start without one; the stub camera then throws on
        // start.
        System.clearProperty(CameraSource.PICTURE_PROPERTY);
    }

    @Test
    public void aboutShowsNameAndVersion() {
        makeDatabase(1);
        start();
        // Picks About from the options menu; the check expects version name 2.5.0 and version code
        // 2.
        shadowOf(activity).clickMenuItem(R.id.action_about);
        Dialog about = ShadowDialog.getLatestDialog();
        assertEquals("PriceBook", ((TextView) about.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText());
        assertTrue(((TextView) about.findViewById(android.R.id.message)).getText().toString()
                .startsWith("Version 2.5.0  code 2\n"));
    }
}
