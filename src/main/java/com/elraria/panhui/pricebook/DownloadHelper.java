/*
 * Builds image paths and server addresses from item ids and queues files with the system
 * DownloadManager into the app's external downloads folder, using the context and root path from
 * ContextBean. downloadImageFromServer ties these together: it checks the id's shape, skips items
 * whose image is already on disk, and otherwise starts a download.
 */
package com.elraria.panhui.pricebook;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.widget.Toast;

import java.io.File;

public class DownloadHelper {

    private Context myContext;
    private static String SERVER_URL = "http://www.pricebook.example/images/";

    public DownloadHelper(Context context) {
        this.myContext = context;
    }

    /**
     * Uses characters 0-2 and 4-6 as two folder levels, skipping the dash at index 3; for example,
     * "ABC-DEF123" gives "ABC/DEF/". Ids shorter than 7 characters give an empty path.
     */
    public static String getPathFromItem(String _item) {
        if (_item.length() < 7) return "";
        return String.format("%s/%s/", _item.substring(0, 3), _item.substring(4, 7));
    }

    public static String getFilenameFromItem(String _item) {
        return _item + ".jpg";
    }

    public static void deleteFile(String _filename) {
        File file = new File(_filename);
        if (file.exists()) file.delete();
    }

    public static String getServerFullFilename(String _itemId) {
        return SERVER_URL + getPathFromItem(_itemId) + getFilenameFromItem(_itemId);
    }

    /**
     * Saves under the remote file's last path segment; _newname only names the local file that is
     * deleted first when _replace is set. Returns the download id carried by completion
     * broadcasts, so callers can tell their download apart.
     */
    public static Long downloadFile(Uri _remoteUri, String _destinationPath, String _newname, boolean _replace) {
        String fname = _remoteUri.getLastPathSegment();
        if (_newname == null) _newname = fname;

        if (_replace) {
            String localPath = ContextBean.getAppRootPath() + _destinationPath;
            deleteFile(localPath + _newname);
        }

        DownloadManager mgr = (DownloadManager) ContextBean.getLocalContext().getSystemService(Context.DOWNLOAD_SERVICE);
        File rootDirectory = new File(_destinationPath);
        if (!rootDirectory.exists()) rootDirectory.mkdirs();
        DownloadManager.Request request = new DownloadManager.Request(_remoteUri);
        request
                .setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI)
                .setAllowedOverRoaming(false)
                .setTitle(fname)
                .setDestinationInExternalFilesDir(ContextBean.getLocalContext(), Environment.DIRECTORY_DOWNLOADS, _destinationPath + fname);
        return mgr.enqueue(request);
    }

    /**
     * make sure itemId is at least 9 characters long with a '-' after the first three
     *
     * @param _itemid to check
     * @return true if valid, otherwise false
     */
    public static boolean checkItem(String _itemid) {
        // The length test runs first, so substring(3, 4) never sees a string shorter than 9;
        // "ABC-DEF12" passes and "ABCDEFGHI" fails.
        return (_itemid.length() >= 9 && "-".equals(_itemid.substring(3, 4)));
    }

    /**
     * check if download image file from server
     */
    public static void downloadImageFromServer(String _itemId) {
        String serverUrl = getServerFullFilename(_itemId);
        // Nothing is queued for malformed ids or when the image file already exists locally, so
        // repeated page views don't download it again.
        if (checkItem(_itemId)) {
            String sPath = ContextBean.getAppRootPath() + "images/" + getPathFromItem(_itemId);
            File localPath = new File(sPath);
            if (!localPath.exists()) localPath.mkdirs();
            File localFullFilename = new File(sPath + getFilenameFromItem(_itemId));
            if (!localFullFilename.exists()) {
                Uri remoteUri = Uri.parse(serverUrl);
                downloadFile(remoteUri, "images/" + getPathFromItem(_itemId), null, true);
                Toast.makeText(ContextBean.getLocalContext(), "Downloading image file from server..", Toast.LENGTH_SHORT).show();
            }
        }
    }
}
