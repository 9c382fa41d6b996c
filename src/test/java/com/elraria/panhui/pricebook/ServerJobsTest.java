/*
 * Robolectric tests of the jobs that fetch from the shop's web server: photo downloads, database
 * replacement, the photo archive and program updates. Each test starts the loopback stub server,
 * either on the stubs/www tree or on a temporary folder holding one file. It routes the app's
 * fixed http URLs to that server through the JVM proxy properties. Robolectric's DownloadManager
 * shadow only records the downloads the app enqueues, so completeDownloads fetches each one itself
 * and broadcasts its completion. Program updates go through an AsyncTask that updateProgram makes
 * run inline.
 */
package com.elraria.panhui.pricebook;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.widget.ImageView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import webserver.WebServer;

/**
 * The jobs that reach the shop's web server, here its stand-in: photos, database, program and photo archive.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerJobsTest extends AppScreen {

    /**
     * The stub server's files, found relative to the directory the tests run from.
     */
    static final Path WWW = Paths.get("stubs/www");

    /**
     * A fresh folder for each test's one-file sites, so any other path there gets a 404.
     */
    @Rule
    public TemporaryFolder otherWww = new TemporaryFolder();

    HttpServer server;
    /**
     * Index of the next recorded download request to complete; JUnit builds a new instance per
     * test, so it starts at 0 each time.
     */
    int downloadsDone;

    /**
     * Start the stand-in server on a folder, point the app's fixed URLs at it, and start the app
     */
    void serveAndStart(Path _root) throws IOException {
        // Port 0 takes any free port, which is read back from the server's address.
        server = WebServer.start(0, _root);
        // Plain http connections in this JVM go through this proxy, which is the stub server
        // itself; it serves by the request's path, so the app's host name is never looked up.
        System.setProperty("http.proxyHost", server.getAddress().getHostString());
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        // Two rows are seeded before start, so startup shows no database dialog.
        makeDatabase(2);
        start();
    }

    /**
     * Serve from a folder of one file only
     */
    void serveAndStart(String _path, String _content) throws IOException {
        // For example, anapp/pricebook/versioncode with content "2\n" gives a site where only that
        // file exists.
        Path file = otherWww.getRoot().toPath().resolve(_path);
        Files.createDirectories(file.getParent());
        Files.write(file, _content.getBytes());
        serveAndStart(otherWww.getRoot().toPath());
    }

    @After
    public void stopServer() {
        server.stop(0);
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    ShadowDownloadManager downloads() {
        return shadowOf(activity.getSystemService(DownloadManager.class));
    }

    /**
     * Do the download service's part for each request that the app enqueued since the last call
     */
    void completeDownloads() throws IOException {
        // Resumes at downloadsDone, so requests completed by an earlier call are skipped; each
        // broadcast gives the request's index as its download id.
        for (; downloadsDone < downloads().getRequestCount(); downloadsDone++) {
            ShadowDownloadManager.ShadowRequest request = shadowOf(downloads().getRequest(downloadsDone));
            // Writes to the destination the app asked for, making its folders first.
            File file = new File(request.getDestination().getPath());
            file.getParentFile().mkdirs();
            try (InputStream in = new URL(request.getUri().toString()).openStream()) {
                Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            } catch (FileNotFoundException e) {
                // not on the server: the download fails, writes no file and is still reported complete
            }
            activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                    .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, (long) downloadsDone));
        }
        // Runs the app's receivers for the broadcasts and any work they post.
        idle();
    }

    String latestRequestUri() {
        // Only the newest request, at index count minus one.
        return shadowOf(downloads().getRequest(downloads().getRequestCount() - 1)).getUri().toString();
    }

    String latestDialogMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    boolean photoShows() {
        return ((ImageView) activity.findViewById(R.id.imageViewItem)).getDrawable() != null;
    }

    @Test
    public void updateDatabaseReplacesItWithTheServers() throws IOException {
        serveAndStart(WWW);
        // The update disables search and scan until its download completes.
        shadowOf(activity).clickMenuItem(R.id.action_updatedatabase);
        assertFalse(activity.findViewById(R.id.buttonSearch).isEnabled());
        assertFalse(activity.findViewById(R.id.buttonScan).isEnabled());

        completeDownloads();
        assertTrue(activity.findViewById(R.id.buttonSearch).isEnabled());
        assertTrue(activity.findViewById(R.id.buttonScan).isEnabled());
        assertEquals("Database download completed", latestDialogMessage());
        search("B00");
        // After the replacement, the seeded rows B001 and B002 are gone, and the server's database
        // holds batch B1702.
        assertEquals("[Item 1 of 1]\nno record found!", page());
        search("B1702");
        assertTrue(page().startsWith("[Item 1 of 1]\n               Vase"));
    }

    @Test
    public void failedDatabaseDownloadIsNoSuccess() throws IOException {
        // This folder has no database file, so the fetch gets a 404 and no file is written, yet
        // completion is still broadcast.
        serveAndStart("anapp/pricebook/versioncode", "2\n");
        shadowOf(activity).clickMenuItem(R.id.action_updatedatabase);
        completeDownloads();
        assertEquals("Database download failed", latestDialogMessage());
        assertFalse(activity.findViewById(R.id.buttonSearch).isEnabled());
    }

    @Test
    public void missingPhotoIsDownloadedForValidItemIdsOnly() throws IOException {
        serveAndStart(WWW);
        // The item has no local photo, so searching it enqueues a download, and the URL splits
        // ABC-DEF0001 into folders ABC/DEF.
        search("ABC-DEF0001");
        assertEquals("http://www.pricebook.example/images/ABC/DEF/ABC-DEF0001.jpg", latestRequestUri());
        assertTrue(ShadowToast.showedToast("Downloading image file from server.."));
        assertFalse(photoShows());

        completeDownloads();
        // Searching again after completion shows the downloaded photo.
        search("ABC-DEF0001");
        assertTrue(photoShows());
        SQLiteDatabase db = SQLiteDatabase.openDatabase(new File(appFolder(), DbHelper.DB_NAME).getPath(), null, 0);
        // XY-12 is not in the ABC-DEF form; neither it nor a search with no match adds a request,
        // so the count stays 1.
        db.execSQL("insert into sqliteBatchTag_nj (BatchId, ItemId) values ('B900', 'XY-12')");
        db.close();
        search("B900");
        assertTrue(page().contains("\\XY-12"));
        search("none");
        assertEquals(1, downloads().getRequestCount());
    }

    @Test
    public void archivePhotosAreUnzippedIntoImages() throws IOException {
        serveAndStart(WWW);
        shadowOf(activity).clickMenuItem(R.id.action_downloadarchivephotos);

        completeDownloads();
        assertEquals("unzip files completed", latestDialogMessage());
        // The archive file is removed after unpacking, and its photos land where item search finds
        // them.
        assertFalse(new File(appFolder(), "photo.zip").exists());
        search("ABC-DEF0002");
        assertTrue(photoShows());
    }

    @Test
    public void archiveThatIsNoZipIsAnUnzipError() throws IOException {
        // Plain text under the archive's name makes unpacking fail.
        serveAndStart("anapp/pricebook/photo.zip", "not a zip");
        shadowOf(activity).clickMenuItem(R.id.action_downloadarchivephotos);
        completeDownloads();
        assertEquals("unzip error", latestDialogMessage());
    }

    void updateProgram() {
        // Runs the AsyncTask's background work on the calling thread, so one idle also delivers
        // its result to the UI.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        shadowOf(activity).clickMenuItem(R.id.action_updateprogram);
        idle();
    }

    @Test
    public void newerProgramIsDownloadedAndInstalled() throws IOException {
        serveAndStart(WWW);
        updateProgram();
        File apk = new File(appFolder(), "pricebook.apk");
        // The server's version code is newer than the app's, so the apk is copied byte for byte
        // into the app folder and an install intent is started.
        assertArrayEquals(Files.readAllBytes(WWW.resolve("anapp/pricebook/pricebook.apk")), Files.readAllBytes(apk.toPath()));
        Intent installer = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        assertEquals(apk.getAbsolutePath(), installer.getData().getPath());
    }

    @Test
    public void programIsNotUpdatedUnlessTheServersIsNewer() throws IOException {
        // The server's code 2 equals the app's code 2, so nothing is downloaded.
        serveAndStart("anapp/pricebook/versioncode", "2\n");
        updateProgram();
        assertEquals("PriceBook is up to date", ShadowToast.getTextOfLatestToast());
        assertFalse(new File(appFolder(), "pricebook.apk").exists());

        // With the server stopped, the version fetch throws, and the toast carries the error.
        server.stop(0);
        updateProgram();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Cannot check for updates"));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
