package kd.bos.entity;

/**
 * Stand-in for the hosting platform's entry: rows under a header.
 */
public class EntryType extends EntityType {
    public EntryType(String name, EntityType parent, String... propertyNames) {
        super(name, parent, propertyNames);
    }
}
