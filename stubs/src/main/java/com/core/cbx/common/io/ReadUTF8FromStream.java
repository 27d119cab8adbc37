/* Stand-in for the platform library: reads a stream as UTF-8 text. */
package com.core.cbx.common.io;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

public final class ReadUTF8FromStream {

    private ReadUTF8FromStream() {
    }

    public static Reader getReaderFromStream(InputStream in) {
        return new InputStreamReader(in, StandardCharsets.UTF_8);
    }
}
