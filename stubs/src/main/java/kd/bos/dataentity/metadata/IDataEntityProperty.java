package kd.bos.dataentity.metadata;

/**
 * Stand-in for the hosting platform's property: its name and the entity type that owns it.
 */
public interface IDataEntityProperty {
    String getName();

    IDataEntityType getParent();
}
