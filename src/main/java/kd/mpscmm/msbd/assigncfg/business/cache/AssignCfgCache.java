/*
 * Looks up the enabled assignment rules for a target entity through one cached query on the rule
 * entity, either by a changed field or by an operation code. For a field trigger, the field is
 * first turned into a dotted key that carries its entry and sub-entry names, so that it matches
 * the stored trigger key. Results are sorted by primary key, so callers always see the same order.
 */
package kd.mpscmm.msbd.assigncfg.business.cache;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.SubEntryType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.mpscmm.msbd.assigncfg.common.consts.AssignCfgConst;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;

/**
 * 赋值规则缓存加载器
 */
public class AssignCfgCache {


    /**
     * 根据目标实体和触发字段加载赋值规则
     * 根据字段触发赋值时，获取不到赋值规则，返回空
     */
    public static List<DynamicObject> loadAssignCfgByTriggerField(String entityNumber, String fieldName) {
        // 根据entityNumber、fieldName找到字段属性，并拼出带分录前缀的字段标识
        MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType(entityNumber);
        // findProperty resolves the bare field name anywhere in the entity tree, and an unknown
        // name yields no rules rather than an error.
        IDataEntityProperty iDataEntityProperty = mainEntityType.findProperty(fieldName);
        if (null == iDataEntityProperty) {
            return Collections.emptyList();
        }
        StringJoiner stringJoiner = new StringJoiner(".");
        // The walk goes from the property's parent up to the root and puts each entry or sub-entry
        // name at the front, so the deque ends in root-to-leaf order. For example, field qty in
        // sub-entry subentryentity under entry entryentity gives entryentity.subentryentity.qty,
        // while a header field stays just qty.
        Deque<String> prefixStack = new ArrayDeque<>(2);
        prefixStack.add(fieldName);
        IDataEntityType entityType = iDataEntityProperty.getParent();
        while (entityType != null) {
            if (entityType instanceof EntryType || entityType instanceof SubEntryType) {
                prefixStack.addFirst(entityType.getName());
            }
            entityType = entityType.getParent();
        }

        for (String prefix : prefixStack) {
            stringJoiner.add(prefix);
        }

        String triggerFieldKey = stringJoiner.toString();

        // 加载bo
        return loadAssignCfgMap(entityNumber, AssignCfgConst.TRIGGER_TYPE_PROPERTY_CHANGE, triggerFieldKey);
    }


    /**
     * 根据目标实体和操作编码加载赋值规则
     * 根据操作触发赋值时，获取不到赋值规则，返回空
     */
    public static List<DynamicObject> loadAssignCfgByOp(String entityNumber, String opCode) {

        return loadAssignCfgMap(entityNumber, AssignCfgConst.TRIGGER_TYPE_OPERATION, opCode);
    }

    /**
     * All four conditions must hold: same target entity, same trigger type, same trigger key, and
     * the rule enabled. Disabled rules are therefore never returned.
     */
    private static List<DynamicObject> loadAssignCfgMap(String entityNumber, String triggerType, String triggerActionKey) {
        // 加载bo
        QFilter qFilter = new QFilter(AssignCfgConst.TGT_ENTITY, "=", entityNumber);
        qFilter.and(AssignCfgConst.TRIGGER_TYPE, "=", triggerType);
        qFilter.and(AssignCfgConst.TGT_TRIGGER_ACTION_KEY, "=", triggerActionKey);
        qFilter.and(AssignCfgConst.ENABLE, "=", Boolean.TRUE);
        Map<Object, DynamicObject> dynamicObjectMap = BusinessDataServiceHelper.loadFromCache(AssignCfgConst.ENTITY_NUMBER, qFilter.toArray());
        if (MapUtils.isEmpty(dynamicObjectMap)) {
            return Collections.emptyList();
        }
        // Sorting by primary key, cast to Long, fixes the order in which rules are later applied.
        // When two rules set the same field, the one with the larger key is applied last.
        return dynamicObjectMap.values().stream()
                .sorted(Comparator.comparingLong(item -> (Long)item.getPkValue()))
                .collect(Collectors.toList());
    }

    /**
     * True only when the field resolves and at least one enabled field-change rule targets it.
     */
    public static boolean hasAssignCfg(String entityNumber, String propName) {
        List<DynamicObject> list = loadAssignCfgByTriggerField(entityNumber, propName);
        return CollectionUtils.isNotEmpty(list);
    }
}
