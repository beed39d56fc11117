/*
 * Streams bytes from an HTTP URL or a file into a file, copying through a fixed buffer. Both
 * public methods end up in the private stream copy, which closes both streams.
 */
package com.torvirex.Camly.ui.pro_baner;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * File transfers of the banner image cache.
 */
public class IoUtils {

    public static void downloadFile(String url, String path) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            // Only HTTP 200 is accepted. The output file is opened after this check, so a failed
            // response creates no file.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
            }
            copy(connection.getInputStream(), new FileOutputStream(path));
        } finally {
            // Releases the connection whether the copy succeeded or threw.
            connection.disconnect();
        }
    }

    public static void copy(String src, String dst) throws IOException {
        copy(new FileInputStream(src), new FileOutputStream(dst));
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int read;
            // read returns -1 at end of stream; only the bytes actually read are written.
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } finally {
            in.close();
            out.close();
        }
    }
}
