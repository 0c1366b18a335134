package com.myapp.downloader.widget;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Observable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Extracts a downloaded .osz into a folder beside it named after the archive without ".osz"
 * ("<id> <name>.osz" gives "<id> <name>/", the form the folder scan reads), then notifies the
 * observers with Boolean true, or false when extraction failed. With fixBug (the "fix droid bugs"
 * option, which makes every download unzip) the archive is deleted after a successful
 * extraction, so osu!droid finds only the song folder and does not import the .osz itself again.
 */
public class UnZipper extends Observable {
    private final File archive;
    private final boolean fixBug;

    public UnZipper(File archive, boolean fixBug) {
        this.archive = archive;
        this.fixBug = fixBug;
    }

    public void unzip() {
        File folder = new File(archive.getParentFile(), archive.getName().replaceFirst("\\.osz$", ""));
        boolean success;
        try {
            extract(folder);
            success = true;
            if (fixBug) {
                archive.delete();
            }
        } catch (Exception e) {
            // I/O errors, and entry names that are not valid UTF-8 (IllegalArgumentException).
            e.printStackTrace();
            success = false;
        }
        setChanged();
        notifyObservers(success);
    }

    private void extract(File folder) throws IOException {
        // ZipFile reads the archive's central directory, so a file that is no zip fails here.
        ZipFile zip = new ZipFile(archive);
        try {
            byte[] buffer = new byte[8192];
            for (Enumeration<? extends ZipEntry> entries = zip.entries(); entries.hasMoreElements(); ) {
                ZipEntry entry = entries.nextElement();
                File file = new File(folder, entry.getName());
                if (entry.isDirectory()) {
                    file.mkdirs();
                    continue;
                }
                file.getParentFile().mkdirs();
                InputStream in = zip.getInputStream(entry);
                OutputStream out = new FileOutputStream(file);
                try {
                    int length;
                    while ((length = in.read(buffer)) > 0) {
                        out.write(buffer, 0, length);
                    }
                } finally {
                    out.close();
                    in.close();
                }
            }
        } finally {
            zip.close();
        }
    }
}
