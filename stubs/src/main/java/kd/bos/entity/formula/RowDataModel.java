package kd.bos.entity.formula;

import java.util.Arrays;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;

import org.apache.commons.lang3.StringUtils;

/**
 * Stand-in for the hosting platform's row model: reads fields by key with one row as context. A key
 * is a field name, optionally behind its entry path (entry.qty, entry.sub.qty) and optionally
 * followed by a field of the referenced object (material.number).
 */
public class RowDataModel {
    private final MainEntityType mainEntityType;
    private DynamicObject row;

    public RowDataModel(String entryName, MainEntityType mainEntityType) {
        this.mainEntityType = mainEntityType;
    }

    public void setRowContext(DynamicObject row) {
        this.row = row;
    }

    public MainEntityType getMainEntityType() {
        return mainEntityType;
    }

    /**
     * A field of the row's own level is read from the row, a field of a level above it from the
     * nearest parent object of that level.
     */
    public Object getValue(String key) {
        Map.Entry<DynamicProperty, String> found = resolve(mainEntityType, key);
        if (found == null) {
            return null;
        }
        String level = found.getKey().getParent().getName();
        DynamicObject owner = row;
        while (owner != null && !level.equals(owner.getDataEntityType().getName())) {
            owner = (DynamicObject) owner.getParent();
        }
        return owner == null ? null : owner.get(found.getKey().getName() + found.getValue());
    }

    public static DynamicProperty findProperty(MainEntityType mainEntityType, String key) {
        Map.Entry<DynamicProperty, String> found = resolve(mainEntityType, key);
        return found == null ? null : found.getKey();
    }

    /**
     * The property that the key names, with the path into its referenced object ("" or ".number").
     */
    private static Map.Entry<DynamicProperty, String> resolve(MainEntityType mainEntityType, String key) {
        if (mainEntityType == null || StringUtils.isBlank(key)) {
            return null;
        }
        String[] parts = key.split("\\.");
        EntityType level = null;
        int i = 0;
        while (i < parts.length - 1 && mainEntityType.getAllEntities().get(parts[i]) instanceof EntryType) {
            level = mainEntityType.getAllEntities().get(parts[i++]);
        }
        DynamicProperty property = level == null ? mainEntityType.findProperty(parts[i])
                : level.getProperties().get(parts[i]);
        if (property == null) {
            return null;
        }
        String[] rest = Arrays.copyOfRange(parts, i, parts.length);
        rest[0] = "";
        return Map.entry(property, String.join(".", rest));
    }
}
