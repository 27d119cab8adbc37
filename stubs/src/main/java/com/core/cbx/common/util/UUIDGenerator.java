/* Stand-in for the platform library: a 32-digit hex id. */
package com.core.cbx.common.util;

import java.util.UUID;

public final class UUIDGenerator {

    private UUIDGenerator() {
    }

    public static String getUUID() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
