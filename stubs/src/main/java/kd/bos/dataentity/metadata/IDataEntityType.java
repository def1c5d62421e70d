package kd.bos.dataentity.metadata;

/**
 * Stand-in for the hosting platform's entity type: an entry's parent is its header type, a
 * sub-entry's its entry type, a header's null.
 */
public interface IDataEntityType {
    String getName();

    IDataEntityType getParent();
}
