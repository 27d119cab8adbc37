/* Stand-in for the platform library: the access-right levels that the ACL tables store. Levels are distinct, and none is 100,
 * the generator's mark for an unknown right. */
package com.core.cbx.security.acl;

public enum AccessRight {
    ACTION_ALLOW(1),
    ACTION_DENY(2),
    UI_EDITABLE(3),
    UI_READONLY(4),
    UI_HIDDEN(5),
    ENTITY_FIELD_DENY(6),
    DATA_DELETABLE(7),
    DATA_EDITABLE(8),
    DATA_READONLY(9),
    DATA_DENY(10);

    private final int level;

    AccessRight(int level) {
        this.level = level;
    }

    public int getLevel() {
        return level;
    }
}
