/*
 * Writes a single file as the only entry of a new zip with an archive comment, extracts every
 * entry of a zip into a folder, and hashes a file with MD5. Zipping and unzipping share the
 * private copy loop and the MD5 uses the same buffer size. Each opened stream and archive is
 * closed in a finally block, so a failed read or write still releases it.
 */
package com.lormevio.accounting.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * Zips one file, unzips an archive, and the MD5 of a file.
 */
public class ZipUtils {

    /**
     * Bytes moved per read in copy and in the MD5 loop.
     */
    private static final int BUFFER_SIZE = 8192;

    /**
     * Writes dest as a zip holding src under its own name, with the given archive comment.
     */
    public static void zip(File dest, String comment, File src) throws IOException {
        // Opened before the try so the finally can close it even when opening src throws.
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(dest));
        InputStream in = null;
        try {
            out.setComment(comment);
            // The entry takes only the file's name, so a/b/data.db is stored as data.db.
            out.putNextEntry(new ZipEntry(src.getName()));
            in = new FileInputStream(src);
            copy(in, out);
            out.closeEntry();
        } finally {
            AppUtils.closeQuietly(in);
            out.close();
        }
    }

    public static void zipFile(File dest, String comment, File src) throws IOException {
        zip(dest, comment, src);
    }

    /**
     * Extracts every entry of the zip into dir; a file that is no zip throws.
     */
    public static void unzip(File zip, File dir) throws IOException {
        ZipFile zipFile = new ZipFile(zip);
        try {
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                // Entry names keep their folders, so "x/y.txt" lands at dir/x/y.txt.
                File target = new File(dir, entry.getName());
                if (entry.isDirectory()) {
                    target.mkdirs();
                    continue;
                }
                // An entry's folder may have no directory entry of its own, so it is made here
                // before writing.
                File parent = target.getParentFile();
                if (parent != null && !parent.exists()) {
                    parent.mkdirs();
                }
                InputStream in = zipFile.getInputStream(entry);
                OutputStream out = null;
                try {
                    out = new FileOutputStream(target);
                    copy(in, out);
                } finally {
                    AppUtils.closeQuietly(in);
                    AppUtils.closeQuietly(out);
                }
            }
        } finally {
            zipFile.close();
        }
    }

    /**
     * The MD5 of the file's bytes as lower-case hex; null when the file can't be read.
     */
    public static String getFileMd5(File file) {
        InputStream in = null;
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            in = new FileInputStream(file);
            byte[] buffer = new byte[BUFFER_SIZE];
            int read;
            // Only the bytes actually read are hashed: a 10000-byte file feeds 8192, then 1808.
            while ((read = in.read(buffer)) != -1) {
                digest.update(buffer, 0, read);
            }
            return AppUtils.toHex(digest.digest());
        } catch (Exception e) {
            new Logger("ZipUtils").error("md5 of " + file + " failed", e);
            return null;
        } finally {
            AppUtils.closeQuietly(in);
        }
    }

    /**
     * Closes neither stream; the callers own both.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[BUFFER_SIZE];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }
}
