/* Stand-in for the platform library: writes bytes to a file, creating its folders. */
package com.core.cbx.common.util;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

public final class IOUtil {

    private IOUtil() {
    }

    public static void writeBytesToFile(byte[] bytes, String fileName) throws IOException {
        writeBytesToFile(bytes, fileName, false);
    }

    public static void writeBytesToFile(byte[] bytes, String fileName, boolean append) throws IOException {
        FileUtils.writeByteArrayToFile(new File(fileName), bytes, append);
    }
}
