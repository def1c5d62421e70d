package kd.bos.dataentity.entity;

import java.util.ArrayList;

/**
 * Stand-in for the hosting platform's list of data objects: either the live rows of an entry,
 * whose added rows get the entry's owner as parent, or a free list that changes no parent.
 */
public class DynamicObjectCollection extends ArrayList<DynamicObject> {
    private final transient DynamicObject owner;

    public DynamicObjectCollection() {
        this(null);
    }

    DynamicObjectCollection(DynamicObject owner) {
        this.owner = owner;
    }

    @Override
    public boolean add(DynamicObject row) {
        if (owner != null) {
            row.parent = owner;
        }
        return super.add(row);
    }
}
