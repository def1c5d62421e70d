package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/**
 * Stand-in for the hosting platform's entity level: its name, the level above it and its own
 * properties. A level below a main entity is registered with that main entity.
 */
public class EntityType implements IDataEntityType {
    private final String name;
    private final EntityType parent;
    private final Map<String, DynamicProperty> properties = new LinkedHashMap<>();

    public EntityType(String name, EntityType parent, String... propertyNames) {
        this.name = name;
        this.parent = parent;
        for (String propertyName : propertyNames) {
            properties.put(propertyName, new DynamicProperty(propertyName, this));
        }
        EntityType main = this;
        while (main.parent != null) {
            main = main.parent;
        }
        if (main != this && main instanceof MainEntityType) {
            ((MainEntityType) main).getAllEntities().put(name, this);
        }
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public EntityType getParent() {
        return parent;
    }

    /**
     * This level's own properties by name.
     */
    public Map<String, DynamicProperty> getProperties() {
        return properties;
    }
}
