/*
 * Runs the single screen of the price lookup: a search field fed by typing, barcode scanning or
 * NFC tags, a paged view of matching database rows, and menu actions for downloading the database,
 * a photo archive and an app update. Each input path fills the search field and clicks the search
 * button, whose handler runs searchData against DbHelper and hands the formatted rows to
 * CustomPagerAdapter. Download ids are stored in fields and matched in onCompleteDownload, which
 * re-enables search after a database download and unpacks the photo archive into the images
 * folder.
 */
package com.elraria.panhui.pricebook;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class MainActivity extends AppCompatActivity {

    DbHelper myDb;
    /**
     * Download ids from DownloadManager, kept so the completion receiver can tell which download
     * finished; -1 until a download is queued.
     */
    long refDatabaseId = -1;
    long refArchivePhotoId = -1;
    SurfaceView cameraView;
    NfcAdapter nfcAdapter;
    CustomPagerAdapter itemCustomPagerAdapter;
    ViewPager itemViewPager;
    CameraSource cameraSource;
    EditText editTextSearch;
    ArrayList<String> itemList;
    DownloadManager downloadManager;
    /**
     * Set on first registration, so the receiver is registered once and unregistered in onDestroy
     * only if it was registered.
     */
    boolean receiverRegistered;

    String appPath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Must run before anything calls DownloadHelper or ResultFragment, which read the context
        // and root path from ContextBean.
        ContextBean.setLocalContext(getApplicationContext());

        // prepare environment
        appPath = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + "/";
        ContextBean.setAppRootPath(appPath);

        editTextSearch = findViewById(R.id.editTextSearch);
        editTextSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Some actions arrive with a null event, so only a real Enter key-down triggers
                // the search; returning false leaves default handling in place.
                if (event != null)
                    if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN)
                        findViewById(R.id.buttonSearch).performClick();

                return false;
            }
        });

        // check if database exists, if not, download
        File dbFile = new File(appPath + DbHelper.DB_NAME);
        // When there is no local database file, a dialog that can't be cancelled makes the user
        // start the download through OK.
        if (!dbFile.exists()) {
            AlertDialog alertDialog = new AlertDialog.Builder(this).create();
            alertDialog.setTitle("updating database from www.pricebook.example");
            alertDialog.setMessage("Database not exists in this device, connecting to internet for update...");
            alertDialog.setCancelable(false);
            alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    updateDatabase();
                    dialog.dismiss();
                }
            });
            alertDialog.show();
        }

        myDb = new DbHelper(this);
        // Points the database path at the same root the download writes to, so openDatabase finds
        // the downloaded file.
        myDb.setDB_PATH(appPath);

        // create pager
        itemCustomPagerAdapter = new CustomPagerAdapter(getSupportFragmentManager(), this);
        itemViewPager = findViewById(R.id.pager);

        Button buttonSearch = findViewById(R.id.buttonSearch);
        buttonSearch.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // performClick calls this listener even on a disabled button, so this check is
                // what blocks scans and NFC taps while a database download is running.
                if (!v.isEnabled()) return;
                InputMethodManager in = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                in.hideSoftInputFromWindow(editTextSearch.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

                String searchStr = editTextSearch.getText().toString();
                searchData(searchStr);

                // Clearing the field and showing the last query as a hint leaves it ready for the
                // next scan or entry.
                editTextSearch.setText("");
                editTextSearch.setHint(searchStr);
                editTextSearch.requestFocus();
            }
        });


        // create barcode scan
        BarcodeDetector barcodeDetector = new BarcodeDetector.Builder(this).setBarcodeFormats(Barcode.QR_CODE | Barcode.CODE_39 | Barcode.CODE_128).build();
        // Detects QR, Code 39 and Code 128 barcodes from a 640x480 autofocus camera preview.
        cameraSource = new CameraSource.Builder(this, barcodeDetector)
                .setRequestedPreviewSize(640, 480).setAutoFocusEnabled(true).build();
        barcodeDetector.setProcessor(new Detector.Processor<Barcode>() {
            @Override
            public void release() {
            }

            @Override
            public void receiveDetections(Detector.Detections<Barcode> detections) {
                final SparseArray<Barcode> barcodes = detections.getDetectedItems();
                // Detections arrive off the main thread, so the UI work is posted to the search
                // field; only the first barcode found is used.
                if (barcodes.size() != 0) {
                    editTextSearch.post(new Runnable() {
                        @Override
                        public void run() {
                            String barcodeStr = barcodes.valueAt(0).displayValue;
                            editTextSearch.setText(barcodeStr);
                            cameraView.setVisibility(View.INVISIBLE);
                            findViewById(R.id.buttonSearch).performClick();
                        }
                    });
                }
            }
        });


        cameraView = findViewById(R.id.camera_view);
        cameraView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                try {
                    // The camera starts only if permission is already granted; nothing here
                    // requests it, so without it the preview stays empty.
                    if (ActivityCompat.checkSelfPermission(getBaseContext(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                        cameraSource.start(cameraView.getHolder());
                    }
                } catch (IOException e) {
                    Log.e("CAMERA SOURCE", e.getMessage());
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                // Stopping together with the surface keeps the camera from running once its
                // preview surface is gone.
                cameraSource.stop();
            }
        });

        Button buttonScan = findViewById(R.id.buttonScan);
        buttonScan.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Showing the view creates its surface, and surfaceCreated then starts the camera.
                cameraView.setVisibility(View.VISIBLE);
            }
        });

        nfcAdapter = NfcAdapter.getDefaultAdapter(this);
        // Without an NFC adapter the field stays null, and onResume and onPause skip foreground
        // dispatch.
        if (nfcAdapter == null) {
            Toast.makeText(this, "NFC not supported", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Foreground dispatch set in onResume sends tag intents back to this single-top activity
        // here; the tag id becomes a hex search string.
        if (intent.hasExtra(NfcAdapter.EXTRA_TAG)) {
            Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
            String tagId = bytesToHexString(tag.getId());
            editTextSearch.setText(tagId);
            findViewById(R.id.buttonSearch).performClick();
        }
    }

    /**
     * Writes two lowercase hex digits per byte after a "0x" prefix, high nibble first; for example
     * {0x04, (byte) 0xA1} gives "0x04a1". Null or empty input returns null.
     */
    private String bytesToHexString(byte[] src) {
        StringBuilder stringBuilder = new StringBuilder("0x");
        if (src == null || src.length <= 0) {
            return null;
        }
        char[] buffer = new char[2];
        for (int i = 0; i < src.length; i++) {
            buffer[0] = Character.forDigit((src[i] >>> 4) & 0x0F, 16);
            buffer[1] = Character.forDigit(src[i] & 0x0F, 16);
            System.out.println(buffer);
            stringBuilder.append(buffer);
        }
        return stringBuilder.toString();
    }

    @Override
    protected void onResume() {
        // The pending intent targets this activity with SINGLE_TOP, so a scanned tag reaches
        // onNewIntent instead of starting a new instance.
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, 0);
        IntentFilter[] intentFilter = new IntentFilter[]{};

        if (nfcAdapter != null)
            nfcAdapter.enableForegroundDispatch(this, pendingIntent, intentFilter, null);

        super.onResume();
    }

    @Override
    protected void onPause() {
        // Foreground dispatch may only be active while the activity is resumed, so it is turned
        // off before pausing.
        if (nfcAdapter != null)
            nfcAdapter.disableForegroundDispatch(this);

        super.onPause();
    }

    /**
     * Search item data from database and display it
     *
     * @param _searchStr string to search and display
     */
    public void searchData(String _searchStr) {
        // Reopens the database on every search, asks for at most 50 rows and warns when 50 come
        // back, since more may exist. Each row becomes one page's text via
        // DbHelper.displayRecordSet; with no rows, a single placeholder page is shown instead.
        itemList = new ArrayList<String>();

        // open database
        myDb.openDatabase();
        Cursor c = myDb.findByItem(_searchStr, "50");
        int nbrOfPage = c.getCount();
        if (nbrOfPage >= 50)
            Toast.makeText(this, nbrOfPage + " result, only show 50 records", Toast.LENGTH_LONG).show();

        int i = 0;
        if (c != null) {
            if (c.moveToFirst()) {
                do {
                    itemList = DbHelper.displayRecordSet(c, i, itemList);
                    i++;
                }
                while (c.moveToNext());
            }
        }
        c.close();

        if (nbrOfPage <= 0) itemList.add(0, "no record found!");

        itemCustomPagerAdapter.setData(itemList);
        // Reassigning the adapter makes the pager rebuild its pages from the new list.
        itemViewPager.setAdapter(itemCustomPagerAdapter);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.action_updatedatabase:
                updateDatabase();
                break;
            case R.id.action_updateprogram:
                CheckUpdates checkUpdates = new CheckUpdates(this);
                // CheckUpdates gets the package address first and the version-code address second.
                checkUpdates.execute("http://www.pricebook.example/anapp/pricebook/pricebook.apk", "http://www.pricebook.example/anapp/pricebook/versioncode");
                break;
            case R.id.action_downloadarchivephotos:
                // we are trying to download new photos, but remember to delete old photo.zip first, to avoid mistake
                File oldFile = new File(appPath + "photo.zip");
                if (oldFile.exists()) oldFile.delete();

                // now create download request
                downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);

                // The archive lands as photo.zip in the app's downloads folder, which is where
                // onCompleteDownload looks for it after completion.
                Uri uri = Uri.parse("http://www.pricebook.example/anapp/pricebook/photo.zip");
                DownloadManager.Request request = new DownloadManager.Request(uri);
                request
                        .setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI)
                        .setAllowedOverRoaming(false)
                        .setDestinationInExternalFilesDir(getApplicationContext(), Environment.DIRECTORY_DOWNLOADS, "photo.zip");

                refArchivePhotoId = downloadManager.enqueue(request);
                // One receiver serves both the database and the photo downloads, so it is
                // registered only the first time.
                if (!receiverRegistered) registerReceiver(onCompleteDownload, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
                receiverRegistered = true;

                break;
            case R.id.action_about:
                about();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * update database to an online copy
     */
    private void updateDatabase() {
        // Queues the database into the app root, deleting the existing file first, and disables
        // search and scan until onCompleteDownload sees the result.
        Uri uri = Uri.parse(DbHelper.REMOTE_DB_FILE);
        refDatabaseId = DownloadHelper.downloadFile(uri, "", DbHelper.DB_NAME, true);
        if (!receiverRegistered) registerReceiver(onCompleteDownload, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        receiverRegistered = true;

        findViewById(R.id.buttonSearch).setEnabled(false);
        findViewById(R.id.buttonScan).setEnabled(false);

    }

    /**
     * check if download complete
     */
    BroadcastReceiver onCompleteDownload = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctxt, Intent intent) {
            // Every completed download triggers this receiver, so the broadcast's id is compared
            // with the two stored ids to decide what to do.
            long downloadRefId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
            AlertDialog.Builder adbuilder = new AlertDialog.Builder(ctxt);
            if (downloadRefId == refDatabaseId) {
                // The buttons are enabled only if the database file is actually on disk, so a
                // failed download leaves search and scan disabled.
                boolean downloaded = new File(appPath + DbHelper.DB_NAME).exists();
                findViewById(R.id.buttonSearch).setEnabled(downloaded);
                findViewById(R.id.buttonScan).setEnabled(downloaded);
                adbuilder.setMessage(downloaded ? "Database download completed" : "Database download failed").show();
            } else if (downloadRefId == refArchivePhotoId) {
                // The dialog is shown only after unpacking, with the unzip result as its message;
                // if photo.zip is absent, nothing is shown.
                adbuilder.setMessage("Archived photo file download completed");

                File dlfile = new File(appPath + "photo.zip");
                if (dlfile.exists()) {
                    // Unpacks into the images folder that ResultFragment and DownloadHelper read;
                    // the archive is deleted only after a successful unpack.
                    boolean unzipresult = CommonUtil.unpackZip(appPath + "images/", appPath + "photo.zip");

                    if (unzipresult) {
                        adbuilder.setMessage("unzip files completed").show();
                        File oldFile = new File(appPath + "photo.zip");
                        if (oldFile.exists()) oldFile.delete();
                    } else {
                        adbuilder.setMessage("unzip error").show();
                    }
                }
            }

        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregistering a receiver that was never registered throws, hence the flag check.
        myDb.close();
        if (receiverRegistered) unregisterReceiver(onCompleteDownload);
    }

    /**
     * Display about this program.
     */
    private void about() {
        String msg = String.format("Version %1$s  code %2$d\n\nby Alex Example\n\nCopyright (c) 2017 Example Trading Co., Ltd. All rights reserved.",
                "2.5.0", 2);
        new android.support.v7.app.AlertDialog.Builder(this)
                .setTitle(getTitle())
                .setMessage(msg)
                .setIcon(R.mipmap.ic_launcher)
                .show();
    }

}
