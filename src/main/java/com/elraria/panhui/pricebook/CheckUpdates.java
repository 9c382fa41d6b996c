package com.elraria.panhui.pricebook;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Check the server's version code and, when it is newer than this app's, download the new apk and install it
 */
public class CheckUpdates extends AsyncTask<String, Void, File> {

    private Context myContext;
    private String message = "PriceBook is up to date";

    public CheckUpdates(Context context) {
        this.myContext = context;
    }

    /**
     * @param _urls the apk's url, then the url of the server's version code
     * @return the downloaded apk, or null when there is none to install
     */
    @Override
    protected File doInBackground(String... _urls) {
        try {
            ByteArrayOutputStream versionCode = new ByteArrayOutputStream();
            try (InputStream in = new URL(_urls[1]).openStream()) {
                CommonUtil.copy(in, versionCode);
            }
            int serverVersionCode = Integer.parseInt(versionCode.toString().trim());
            int appVersionCode = myContext.getPackageManager().getPackageInfo(myContext.getPackageName(), 0).versionCode;
            if (serverVersionCode <= appVersionCode) return null;

            File apkFile = new File(ContextBean.getAppRootPath() + Uri.parse(_urls[0]).getLastPathSegment());
            try (InputStream in = new URL(_urls[0]).openStream(); OutputStream out = new FileOutputStream(apkFile)) {
                CommonUtil.copy(in, out);
            }
            return apkFile;
        } catch (Exception e) {
            message = "Cannot check for updates: " + e.getMessage();
            return null;
        }
    }

    @Override
    protected void onPostExecute(File _apkFile) {
        if (_apkFile == null) {
            Toast.makeText(myContext, message, Toast.LENGTH_LONG).show();
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(_apkFile), "application/vnd.android.package-archive");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        myContext.startActivity(intent);
    }
}
