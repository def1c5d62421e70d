/*
 * Reads and writes field values on bill, entry and sub-entry data through the platform's entity
 * metadata, and works out which entry an assign configuration operates on. The value readers build
 * a RowDataModel for the row's own type name under its main entity type and resolve a property by
 * key. Reference values are reduced to primary or master ids so they can serve as filter
 * parameters. parseEntryNumber collects the entries holding the configured fields via getEntryName
 * and narrows them to one. setPropValue writes a value onto the object in the row's parent chain
 * that owns the property.
 */
package kd.mpscmm.msbd.assigncfg.common.utils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.formula.RowDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.mpscmm.msbd.assigncfg.common.consts.AssignCfgConst;
import kd.mpscmm.msbd.assigncfg.common.consts.CommonConst;

import org.apache.commons.lang3.StringUtils;

public class DymUtils {
    /**
     * Returns the entity path from the main entity down to the given entry. For example, a
     * sub-entry under an entry of a bill gives [bill, entry, sub-entry]. A blank or unknown entry
     * name gives just [entityNumber].
     */
    public static List<String> getEntryStack(String entityNumber, String entryNumber) {
        List<String> stack = new ArrayList<>(4);
        if (StringUtils.isBlank(entryNumber)) {
            stack.add(entityNumber);
            return stack;
        }
        MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType(entityNumber);
        Map<String, EntityType> entityTypeMap = mainEntityType.getAllEntities();
        IDataEntityType entityType = entityTypeMap.get(entryNumber);

        if (null == entityType) {
            stack.add(entityNumber);
            return stack;
        }
        do {
            // Inserting at the front while walking up the parent chain leaves the outermost entity
            // first.
            stack.add(0, entityType.getName());
            entityType = entityType.getParent();
        } while (entityType != null);
        return stack;
    }

    /**
     * Uses the target or the source side of the match and assign rows and returns the single entry
     * their fields belong to. Returns an empty string when all of them are header fields.
     */
    public static String parseEntryNumber(String entityNumber, DynamicObject assignCfg, boolean isParseTgtEntry) {
        String cfgName = assignCfg.getString(CommonConst.NAME);
        MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType(entityNumber);
        Set<String> entrySet = new HashSet<>(4);
        if (isParseTgtEntry) {
            entrySet.addAll(getEntryName(mainEntityType, cfgName,
                    assignCfg.getDynamicObjectCollection(AssignCfgConst.MATCH_ENTRY), AssignCfgConst.TGT_MATCH_FIELD_KEY,
                    AssignCfgConst.TGT_MATCH_FIELD));
            entrySet.addAll(getEntryName(mainEntityType, cfgName,
                    assignCfg.getDynamicObjectCollection(AssignCfgConst.ASSIGN_ENTRY), AssignCfgConst.TGT_ASSIGN_FIELD_KEY,
                    AssignCfgConst.TGT_ASSIGN_FIELD));
        } else {
            entrySet.addAll(getEntryName(mainEntityType, cfgName,
                    assignCfg.getDynamicObjectCollection(AssignCfgConst.MATCH_ENTRY), AssignCfgConst.SRC_MATCH_FIELD_KEY,
                    AssignCfgConst.SRC_MATCH_FIELD));
            entrySet.addAll(getEntryName(mainEntityType, cfgName,
                    assignCfg.getDynamicObjectCollection(AssignCfgConst.ASSIGN_ENTRY), AssignCfgConst.SRC_ASSIGN_FIELD_KEY,
                    AssignCfgConst.SRC_ASSIGN_FIELD));
        }
        if (entrySet.isEmpty()) {
            return "";
        }
        if (1 == entrySet.size()) {
            return entrySet.toArray(new String[0])[0];
        }
        // When both an entry and its sub-entry are referenced, the parent is removed so the deeper
        // sub-entry wins, e.g. {entry, subentry} becomes {subentry}. Two unrelated entries still
        // leave two names and raise the error below.
        Map<String, EntityType> entityTypeMap = mainEntityType.getAllEntities();
        for (Map.Entry<String, EntityType> entry : entityTypeMap.entrySet()) {
            EntityType entityType = entry.getValue();
            if (!entrySet.contains(entry.getKey()) || !(entityType instanceof SubEntryType)) {
                continue;
            }
            IDataEntityType parent = entityType.getParent();
            entrySet.remove(parent.getName());
        }
        if (1 == entrySet.size()) {
            return entrySet.toArray(new String[0])[0];
        }
        throw new KDBizException(ResManager.loadKDString("单据字段自动取值配置“{0}”中存在两个不同的分录，请检查相关配置。",
                "DymUtils_1", CommonConst.MPSCMM_MSBD_ASSIGNCFG, cfgName));
    }

    /**
     * Throws when a row's field key cannot be found on the entity, naming the field by its
     * display-name field. Only fields owned by an entry or sub-entry add a name; header fields add
     * none.
     */
    private static Set<String> getEntryName(MainEntityType mainEntityType, String cfgName,
                                            DynamicObjectCollection entryRows, String keyField, String nameField) {
        Set<String> entrySet = new HashSet<>(4);
        for (DynamicObject entryRow : entryRows) {
            String propKey = entryRow.getString(keyField);
            DynamicProperty property = RowDataModel.findProperty(mainEntityType, propKey);
            if (null == property) {
                String fieldName = entryRow.getString(nameField);
                throw new KDBizException(ResManager.loadKDString("单据字段自动取值配置“{0}”中赋值配置“{1}”字段不存在。",
                        "DymUtils_0", CommonConst.MPSCMM_MSBD_ASSIGNCFG, cfgName, fieldName));
            }
            IDataEntityType parent = ((IDataEntityProperty) property).getParent();
            if (parent instanceof SubEntryType) {
                entrySet.add(parent.getName());
            } else if (parent instanceof EntryType) {
                entrySet.add(parent.getName());
            }
        }
        return entrySet;
    }

    /**
     * Returns null for a missing row or an unknown property. When the row is itself a bill, its
     * own type replaces the passed metadata.
     */
    public static Object getPropValue(MainEntityType mainEntityType, DynamicObject entryEntity, String propName) {
        if (null == entryEntity) {
            return null;
        }
        if (null == RowDataModel.findProperty(mainEntityType, propName)) {
            return null;
        }
        IDataEntityType entryType = entryEntity.getDataEntityType();
        MainEntityType meta = mainEntityType;
        if (entryType instanceof MainEntityType) {
            meta = (MainEntityType) entryType;
        }
        String entryName = entryType.getName();
        RowDataModel rowDataModel = new RowDataModel(entryName, meta);
        rowDataModel.setRowContext(entryEntity);
        return rowDataModel.getValue(propName);
    }

    /**
     * A null model, a blank name or a property unknown on the model's main entity all return null
     * instead of attempting a lookup.
     */
    public static Object getPropValue(RowDataModel rowDataModel, String propName) {
        if (null == rowDataModel || StringUtils.isBlank(propName)) {
            return null;
        }
        if (null == RowDataModel.findProperty(rowDataModel.getMainEntityType(), propName)) {
            return null;
        }
        return rowDataModel.getValue(propName);
    }

    public static Object getPropSimpleValue(DynamicObject entryEntity, String propName) {
        // Finds the main entity type by walking up: a sub-entry's grandparent, an entry's parent,
        // or the type itself. Any other type is read directly by property name.
        IDataEntityType entryType = entryEntity.getDataEntityType();
        MainEntityType mainEntityType;
        if (entryType instanceof SubEntryType) {
            IDataEntityType parent = entryType.getParent();
            mainEntityType = (MainEntityType) parent.getParent();
        } else if (entryType instanceof EntryType) {
            IDataEntityType parent = entryType.getParent();
            mainEntityType = (MainEntityType) parent;
        } else if (entryType instanceof MainEntityType) {
            mainEntityType = (MainEntityType) entryType;
        } else {
            return entryEntity.get(propName);
        }
        String entryName = entryType.getName();
        RowDataModel rowDataModel = new RowDataModel(entryName, mainEntityType);
        rowDataModel.setRowContext(entryEntity);
        Object value = rowDataModel.getValue(propName);
        // Reference fields yield the referenced object's primary key, so the result can be bound
        // as a filter parameter.
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getPkValue();
        }
        return value;
    }

    /**
     * Resolves like getPropSimpleValue. A reference that carries a masterid object returns that
     * master's id as a long; any other reference returns its primary key.
     */
    public static Object getMasterId(DynamicObject entryEntity, String propName) {
        IDataEntityType entryType = entryEntity.getDataEntityType();
        MainEntityType mainEntityType;
        if (entryType instanceof SubEntryType) {
            IDataEntityType parent = entryType.getParent();
            mainEntityType = (MainEntityType) parent.getParent();
        } else if (entryType instanceof EntryType) {
            IDataEntityType parent = entryType.getParent();
            mainEntityType = (MainEntityType) parent;
        } else if (entryType instanceof MainEntityType) {
            mainEntityType = (MainEntityType) entryType;
        } else {
            return entryEntity.get(propName);
        }
        String entryName = entryType.getName();
        RowDataModel rowDataModel = new RowDataModel(entryName, mainEntityType);
        rowDataModel.setRowContext(entryEntity);
        Object value = rowDataModel.getValue(propName);
        if (value instanceof DynamicObject) {
            if (((DynamicObject)value).get("masterid") instanceof DynamicObject) {
                return ((DynamicObject) value).getDynamicObject("masterid").getLong("id");
            }
            return ((DynamicObject) value).getPkValue();
        }
        return value;
    }

    /**
     * Old and new references with equal primary keys leave the field untouched; nullSafeEquals
     * also treats two null keys as equal.
     */
    public static void setPropValue(RowDataModel rowDataModel, DynamicObject entryObj, String key, Object value) {
        Object originVal = getPropValue(rowDataModel, key);
        // 比较基础资料主键值，如果主键值相同，就不再设置字段了
        if (originVal instanceof DynamicObject && value instanceof DynamicObject) {
            Object oldId = ((DynamicObject) originVal).getPkValue();
            Object newId = ((DynamicObject) value).getPkValue();
            if (ObjectUtils.nullSafeEquals(oldId, newId)) {
                return;
            }
        }

        // Unknown property keys are ignored without error.
        DynamicProperty property = RowDataModel.findProperty(rowDataModel.getMainEntityType(), key);
        if (null == property) {
            return;
        }
        // Climbs from the given row through its parents until it reaches the object whose type
        // owns the property. For example, a header field set from a sub-entry row is written on
        // the bill. If no ancestor matches, nothing is written.
        DynamicObject assignDym = entryObj;
        while (null != assignDym) {
            IDataEntityType  entryType = assignDym.getDataEntityType();
            if (((IDataEntityProperty) property).getParent().getName().equals(entryType.getName())) {
                assignDym.set(((IDataEntityProperty) property).getName(), value);
                break;
            }
            assignDym = (DynamicObject) assignDym.getParent();
        }
    }

}
