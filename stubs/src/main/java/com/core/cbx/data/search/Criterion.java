/* Stand-in for the platform library: a search for the entities of one name whose fields meet all restrictions. */
package com.core.cbx.data.search;

import java.util.ArrayList;
import java.util.List;

public class Criterion {

    private final String entityName;

    private final List<Restriction> restrictions = new ArrayList<Restriction>();

    public Criterion(String entityName) {
        this.entityName = entityName;
    }

    public void addRestriction(Restriction restriction) {
        restrictions.add(restriction);
    }

    public String getEntityName() {
        return entityName;
    }

    public List<Restriction> getRestrictions() {
        return restrictions;
    }
}
