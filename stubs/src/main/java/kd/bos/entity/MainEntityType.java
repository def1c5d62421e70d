package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/**
 * Stand-in for the hosting platform's main entity: the header level, which knows every level of
 * the entity and the name of its main organisation field.
 */
public class MainEntityType extends EntityType {
    private final Map<String, EntityType> allEntities = new LinkedHashMap<>();
    private final String mainOrg;

    public MainEntityType(String name, String mainOrg, String... propertyNames) {
        super(name, null, propertyNames);
        this.mainOrg = mainOrg;
        allEntities.put(name, this);
    }

    /**
     * The property of that plain name on the header or any entry, null when none.
     */
    public DynamicProperty findProperty(String name) {
        for (EntityType entityType : allEntities.values()) {
            DynamicProperty property = entityType.getProperties().get(name);
            if (property != null) {
                return property;
            }
        }
        return null;
    }

    /**
     * The header, every entry and every sub-entry by name.
     */
    public Map<String, EntityType> getAllEntities() {
        return allEntities;
    }

    public String getMainOrg() {
        return mainOrg;
    }
}
