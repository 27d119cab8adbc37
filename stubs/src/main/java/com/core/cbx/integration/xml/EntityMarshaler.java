/* Stand-in for the platform library: the entity XML marshaller; only its list of identifier fields, which every entity
 * document carries in its own header and so needs no schema element of its own. */
package com.core.cbx.integration.xml;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class EntityMarshaler {

    public static final List<String> IDENTIFIER_FIELDS = Collections.unmodifiableList(
            Arrays.asList("id", "refNo", "version", "revision", "entityVersion", "domainId"));

    private EntityMarshaler() {
    }
}
