/*
 * Compresses and decompresses whole byte arrays in memory with java.util.zip's gzip streams. unzip
 * reverses zip, so the output of one is valid input for the other.
 */
package com.selrovel.protocol.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * The body compression of frames marked "zip:true": gzip.
 */
public class IOUtils {

    public static byte[] zip(byte[] data) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        GZIPOutputStream gzip = new GZIPOutputStream(out);
        gzip.write(data);
        // close() writes the gzip trailer, so the bytes are taken from out only afterwards;
        // reading them earlier gives an incomplete stream.
        gzip.close();
        return out.toByteArray();
    }

    public static byte[] unzip(byte[] data) throws IOException {
        GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(data));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        // Reads in 4 KB steps until the end of the stream. Input that is not gzip fails earlier,
        // with an IOException from the GZIPInputStream constructor.
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }
}
