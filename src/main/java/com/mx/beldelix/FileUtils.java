/*
 * Wraps java.io calls for whole-file work: recursive delete, an existence check, and reading or
 * writing a file's full contents in one call. Read and write errors are printed and turned into ""
 * or false instead of being thrown, so callers must check the result.
 */
package com.mx.beldelix;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;

public class FileUtils {

    /**
     * Deletes the directory with everything below it.
     */
    public static boolean deleteDir(File dir) {
        // listFiles gives null for a plain file or an unreadable directory, so the loop is skipped
        // and delete is tried on dir alone.
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                // Children go first because a directory must be empty before delete succeeds; a
                // child that cannot be removed is not reported, and then the final delete fails.
                deleteDir(child);
            }
        }
        return dir.delete();
    }

    public static boolean fileExists(String path) {
        return new File(path).exists();
    }

    /**
     * The whole file as UTF-8 text; "" when it cannot be read.
     */
    public static String readFileToString(File file) {
        try {
            InputStream in = new FileInputStream(file);
            try {
                ByteArrayOutputStream text = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                // Copies in 4096-byte chunks until read returns -1 at end of file; a 10,000-byte
                // file takes reads of 4096, 4096 and 1808 bytes.
                for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
                    text.write(buffer, 0, n);
                }
                return text.toString("UTF-8");
            } finally {
                in.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Replaces the file's contents with the text, as UTF-8.
     */
    public static boolean saveFile(String content, File dest) {
        return saveFile(content.getBytes(Charset.forName("UTF-8")), dest);
    }

    /**
     * Replaces the file's contents with the bytes.
     */
    public static boolean saveFile(byte[] content, File dest) {
        try {
            // FileOutputStream truncates an existing file and creates a missing one, but not
            // missing parent directories.
            OutputStream out = new FileOutputStream(dest);
            try {
                out.write(content);
            } finally {
                out.close();
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }
}
