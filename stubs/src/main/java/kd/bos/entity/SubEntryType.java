package kd.bos.entity;

/**
 * Stand-in for the hosting platform's sub-entry: rows under an entry row.
 */
public class SubEntryType extends EntryType {
    public SubEntryType(String name, EntryType parent, String... propertyNames) {
        super(name, parent, propertyNames);
    }
}
