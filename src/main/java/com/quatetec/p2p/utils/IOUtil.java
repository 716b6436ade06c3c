/*
 * Stream helpers: copyStream moves every byte and flushes but closes neither stream, leaving that
 * to the caller, who can use closeSafely.
 */
package com.quatetec.p2p.utils;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class IOUtil {

    /** Copies every byte of is to os, writing each chunk straight through. */
    public static void copyStream(InputStream is, OutputStream os) throws IOException {
        byte[] buffer = new byte[8192];
        int count;
        while ((count = is.read(buffer)) != -1) {
            os.write(buffer, 0, count);
        }
        os.flush();
    }

    /**
     * Catches any Throwable from close, Errors included, so cleanup never throws.
     */
    public static void closeSafely(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Throwable t) {}
        }
    }
}
