package com.elraria.panhui.pricebook;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public final class CommonUtil {

    /**
     * Extract every entry of a zip file under a folder, making the folders that the entries need
     *
     * @param _path    destination folder
     * @param _zipname zip file to extract
     * @return true if all entries were extracted, false if the zip can't be read or written out
     */
    public static boolean unpackZip(String _path, String _zipname) {
        try (ZipFile zipFile = new ZipFile(_zipname)) {
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                File file = new File(_path, entry.getName());
                if (entry.isDirectory()) {
                    file.mkdirs();
                    continue;
                }
                file.getParentFile().mkdirs();
                try (InputStream in = zipFile.getInputStream(entry); OutputStream out = new FileOutputStream(file)) {
                    copy(in, out);
                }
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Copy a stream to another till its end
     */
    public static void copy(InputStream _in, OutputStream _out) throws IOException {
        byte[] buffer = new byte[8192];
        int count;
        while ((count = _in.read(buffer)) != -1) {
            _out.write(buffer, 0, count);
        }
    }
}
