/*
 * Reads a whole file into memory as a byte array, returning null for a null file or on any read
 * error.
 */
package com.belrotia.android.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class FileUtils {
    public static byte[] convertFileToByteArray(File file) {
        byte[] byteArray = null;
        if (file == null) {
            return null;
        }
        // try-with-resources closes the stream on both success and exception.
        try (InputStream inputStream = new FileInputStream(file)) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] b = new byte[8192];
            // Reads in 8 KB chunks until read returns -1, writing only the bytesRead filled bytes
            // each time.
            while (true) {
                int bytesRead = inputStream.read(b);
                if (bytesRead == -1) {
                    break;
                }
                bos.write(b, 0, bytesRead);
            }
            byteArray = bos.toByteArray();
            return byteArray;
        } catch (IOException e) {
            e.printStackTrace();
            // byteArray is assigned only after the full read, so this path always returns null.
            return byteArray;
        }
    }
}
