/*
 * Runs assignment rules for a document and a trigger. It loads the matching enabled rules, keeps
 * those whose applying org covers the document, and for each rule drills down to the target rows
 * the rule names. Each target row that passes the rule's target formula is used to build a query
 * on the source entity. The first source row that passes the source formula supplies the values,
 * mapped field by field onto target field keys. triggerByField only returns these values per row,
 * while triggerByOperation writes them into the bills.
 */
package kd.mpscmm.msbd.assigncfg.business.helper;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.formula.RowDataModel;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.mpscmm.msbd.assigncfg.business.cache.AssignCfgCache;
import kd.mpscmm.msbd.assigncfg.business.filter.ApplyOrgFilter;
import kd.mpscmm.msbd.assigncfg.business.filter.FormulaFilter;
import kd.mpscmm.msbd.assigncfg.business.match.QFilterMatcher;
import kd.mpscmm.msbd.assigncfg.common.consts.AssignCfgConst;
import kd.mpscmm.msbd.assigncfg.common.consts.CommonConst;
import kd.mpscmm.msbd.assigncfg.common.utils.DymUtils;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.ObjectUtils;

/**
 * 赋值规则处理器
 */
public class AssignCfgHelper {
    private static final Log log = LogFactory.getLog(AssignCfgHelper.class);

    /**
     * 按触发字段执行赋值规则，找出目标数据包中需要赋值的各层级数据，并计算各自应更新的字段值
     *
     * @param entityNumber 赋值规则中tgtentity字段的名称
     * @param trgEntity    触发赋值的数据包
     * @param triggerField 触发字段
     * @return 需要赋值的数据包及其对应的字段值
     */
    public static  Map<DynamicObject, Map<String, Object>> triggerByField(String entityNumber, DynamicObject trgEntity, String triggerField) {
        Map<DynamicObject, Map<String, Object>> resultMap = new HashMap<>();
        MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType(entityNumber);
        // A per-call cache of entry stacks, keyed by the rule's target entry number, so rules that
        // share a target level compute the stack once.
        Map<String, List<String>> cache = new HashMap<>();
        List<DynamicObject> assignCfgList = loadAssignCfg(entityNumber, trgEntity, triggerField, AssignCfgConst.TRIGGER_TYPE_PROPERTY_CHANGE);
        Iterator<DynamicObject> iterator = assignCfgList.iterator();
        while (iterator.hasNext()) {
            DynamicObject assignCfg = iterator.next();
            // 赋值规则中目标分录的编码，为空时表示更新主实体
            String assignEntryNum = DymUtils.parseEntryNumber(entityNumber, assignCfg, true);
            // 获取从主实体到目标分录的层级栈
            List<String> typeStack = cache.get(assignEntryNum);
            if (typeStack == null) {
                typeStack = DymUtils.getEntryStack(entityNumber, assignEntryNum);
                cache.put(assignEntryNum, typeStack);
            }

            // The rows come from trgEntity itself, drilled down to the rule's target level.
            DynamicObjectCollection collection = generateCollection(entityNumber, trgEntity, typeStack);
            Iterator<DynamicObject> itTagDym = collection.iterator();
            while (itTagDym.hasNext()) {
                DynamicObject dynamicObject = itTagDym.next();
                Map<String, Object> assignMap = generateAssignMap(mainEntityType, dynamicObject, assignCfg);
                if (MapUtils.isNotEmpty(assignMap)) {
                    // When several rules fill the same row their maps are merged. Rules arrive
                    // sorted by primary key, so for a shared field the later rule wins: if rules
                    // 100 and 200 both set price, the value from rule 200 is kept.
                    Map<String, Object> map = resultMap.get(dynamicObject);
                    if (map == null) {
                        map = assignMap;
                    } else {
                        map.putAll(assignMap);
                    }

                    resultMap.put(dynamicObject, map);
                }
            }
        }
        return resultMap;
    }

    private static Map<String, Object> generateAssignMap(MainEntityType mainEntityType, DynamicObject tgtEntity, DynamicObject assignCfg) {
        // The target formula is checked first, so rows it rejects never trigger a source query.
        if (!FormulaFilter.filter(mainEntityType, tgtEntity, assignCfg.getString(AssignCfgConst.TGT_FILTER_FORMUAL))) {
            return Collections.emptyMap();
        }
        DynamicObject srcEntityCfg = assignCfg.getDynamicObject(AssignCfgConst.SRC_ENTITY);
        String srcEntityNumber = srcEntityCfg.getString(CommonConst.NUMBER);
        if (StringUtils.isBlank(srcEntityNumber)) {
            return Collections.emptyMap();
        }

        // QFilterMatcher builds the query from the target row and the rule, and source rows are
        // read at the source entry level parsed from the rule.
        QFilter qFilter = QFilterMatcher.generateQFilter(tgtEntity, assignCfg);
        DynamicObjectCollection assignEntries = assignCfg.getDynamicObjectCollection(AssignCfgConst.ASSIGN_ENTRY);
        String srcEntryName = DymUtils.parseEntryNumber(srcEntityNumber, assignCfg, false);
        DynamicObjectCollection srcCollection = QFilterMatcher.match(srcEntityNumber, qFilter, srcEntryName);
        if (CollectionUtils.isEmpty(srcCollection)) {
            return Collections.emptyMap();
        }

        String srcFormula = assignCfg.getString(AssignCfgConst.SRC_FILTER_FORMUAL);
        DynamicObject srcEntity = null;
        // Only the first row, in the matcher's result order, that passes the source formula is
        // used; the rest are ignored.
        for (DynamicObject dynamicObject : srcCollection) {
            if (FormulaFilter.filter(srcEntityNumber, dynamicObject, srcFormula)) {
                srcEntity = dynamicObject;
                break;
            }
        }
        if (null == srcEntity) {
            return Collections.emptyMap();
        }

        // Values are read relative to the chosen source row, using the source entity's own
        // metadata.
        return assignMapping(MetadataServiceHelper.getDataEntityType(srcEntityNumber), srcEntity, assignEntries);
    }

    public static boolean hasAssignCfg(String entityNumber, String propName) {
        return AssignCfgCache.hasAssignCfg(entityNumber, propName);
    }

    private static Map<String, Object> assignMapping(MainEntityType srcMetaType, DynamicObject srcEntity, DynamicObjectCollection assignEntries) {
        // If two mapping rows share a target field key, the later row overwrites the earlier one.
        Map<String, Object> assignMap = new HashMap<>(assignEntries.size());
        IDataEntityType entryType = srcEntity.getDataEntityType();
        RowDataModel rowDataModel = new RowDataModel(entryType.getName(), srcMetaType);
        rowDataModel.setRowContext(srcEntity);

        for (DynamicObject assignEntry : assignEntries) {
            String srcField = assignEntry.getString(AssignCfgConst.SRC_ASSIGN_FIELD_KEY);
            String tgtField = assignEntry.getString(AssignCfgConst.TGT_ASSIGN_FIELD_KEY);
            // Source field keys are resolved through a row model placed on the source row.
            Object value = DymUtils.getPropValue(rowDataModel, srcField);

            // A referenced record is replaced by a new object of the same type. It carries only
            // the id and, where the type defines them, the number and name. The cast requires the
            // reference to be base data.
            if (value instanceof DynamicObject) {
                BasedataEntityType basedataEntityType = (BasedataEntityType) ((DynamicObject) value).getDataEntityType();
                DynamicObject newDym = BusinessDataServiceHelper.newDynamicObject(((DynamicObject) value).getDataEntityType().getName());
                newDym.set("id", ((DynamicObject) value).getPkValue());
                String numberFieldKey = basedataEntityType.getNumberProperty();
                if (StringUtils.isNotBlank(numberFieldKey)) {
                    newDym.set(numberFieldKey, ((DynamicObject) value).getString(numberFieldKey));
                }

                String nameFieldKey = basedataEntityType.getNameProperty();
                if (StringUtils.isNotBlank(nameFieldKey)) {
                    newDym.set(nameFieldKey, ((DynamicObject) value).getString(nameFieldKey));
                }

                value = newDym;
            }
            assignMap.put(tgtField, value);
        }

        return assignMap;
    }

    public static void triggerByOperation(String entityNumber, DynamicObject[] bills, String opKey) {
        List<DynamicObject> allAssignCfgList = AssignCfgCache.loadAssignCfgByOp(entityNumber, opKey);
        // Operation triggers call the cache loader directly, so the org filter below runs once per
        // bill.
        if (ObjectUtils.isEmpty(allAssignCfgList)) {
            return;
        }

        Map<String, List<String>> cache = new HashMap<>();
        // Metadata is taken from the first bill, so once any rule is found the bills array must be
        // non-empty, and every bill is handled with this metadata.
        MainEntityType mainEntityType = (MainEntityType) bills[0].getDataEntityType();
        for (DynamicObject bill : bills) {
            // Each bill is filtered against the full rule list because bills can belong to
            // different main orgs.
            List<DynamicObject> assignCfgList = ApplyOrgFilter.filterByApplyOrg(entityNumber, bill, allAssignCfgList);
            for (DynamicObject assignCfg : assignCfgList) {
                String entryNumber = DymUtils.parseEntryNumber(entityNumber, assignCfg, true);
                List<String> stack = cache.get(entryNumber);
                if (stack == null) {
                    stack = DymUtils.getEntryStack(entityNumber, entryNumber);
                    cache.put(entryNumber, stack);
                }

                DynamicObjectCollection entryCollection = generateCollection(entityNumber, bill, stack);
                for (DynamicObject entryObj : entryCollection) {
                    Map<String, Object> assignMap = generateAssignMap(mainEntityType, entryObj, assignCfg);
                    if (ObjectUtils.isNotEmpty(assignMap)) {
                        // Header-level rules have a blank entry number, and the entity number then
                        // names the row model.
                        if (StringUtils.isBlank(entryNumber)) {
                            entryNumber = entityNumber;
                        }
                        RowDataModel rowDataModel = new RowDataModel(entryNumber, mainEntityType);
                        rowDataModel.setRowContext(entryObj);
                        for (Map.Entry<String, Object> entry : assignMap.entrySet()) {
                            // Values are written into the bill in place, one target field at a
                            // time. Rules later in key order overwrite fields set by earlier ones.
                            DymUtils.setPropValue(rowDataModel, entryObj, entry.getKey(), entry.getValue());
                        }
                    }
                }
            }
        }
    }

    /**
     * 按层级栈从数据包中逐层下钻，取出目标层级的全部数据
     *
     * @param entityNumber 实体编码
     * @param dym          数据包
     * @param typeStack    从主实体到目标分录的层级栈
     * @return 目标层级的数据集合
     */
    private static DynamicObjectCollection generateCollection(String entityNumber, DynamicObject dym, List<String> typeStack) {
        // Returns an empty collection for a null package and the package alone when the stack is
        // empty. Otherwise it returns the rows at the deepest level reachable from the package's
        // own type.
        DynamicObjectCollection collection = new DynamicObjectCollection();
        if (null == dym) {
            return collection;
        } else if (CollectionUtils.isEmpty(typeStack)) {
            collection.add(dym);
            return collection;
        } else {
            // 获取操作时实体数据包的名称
            String dymTypeName = dym.getDataEntityType().getName();
            DynamicObjectCollection todoCollection = new DynamicObjectCollection();
            todoCollection.add(dym);
            // 遍历层级栈
            for (int i = 0; i < typeStack.size(); i++) {
                // Stack levels above the package's type are skipped until its type name appears.
                // From there, each step collects the child rows of all current rows. With stack
                // [bill, entryentity, subentryentity], a bill drills down twice to every sub-entry
                // row, while an entryentity row drills down once to its own sub-entry rows. A
                // package whose type is not in the stack is returned alone.
                String typeName = typeStack.get(i);
                // 当前层级与栈中类型一致且不是最后一层时，下钻到下一层分录
                if (dymTypeName.equals(typeName) && i + 1 != typeStack.size()) {
                    String subTypeName = typeStack.get(i + 1);
                    dymTypeName = subTypeName;
                    DynamicObjectCollection newTodoCollection = new DynamicObjectCollection();
                    for (DynamicObject todoDym : todoCollection) {// 遍历上级的部分
                        newTodoCollection.addAll(todoDym.getDynamicObjectCollection(subTypeName));
                    }
                    todoCollection = newTodoCollection;
                }
            }
            collection = todoCollection;
        }
        return collection;
    }

    private static List<DynamicObject> loadAssignCfg(String entityNumber, DynamicObject trgEntity, String triggerActionKey, String triggerType) {
        // A blank entity number, a null package or a blank trigger key yields no rules.
        if (!StringUtils.isBlank(entityNumber) && null != trgEntity && !StringUtils.isBlank(triggerActionKey)) {
            List<DynamicObject> assignCfgList;
            // The trigger type picks the loader: field change resolves the field's entry prefix,
            // and any other type is treated as an operation code.
            if (AssignCfgConst.TRIGGER_TYPE_PROPERTY_CHANGE.equals(triggerType)) {
                assignCfgList = AssignCfgCache.loadAssignCfgByTriggerField(entityNumber, triggerActionKey);
            } else {
                assignCfgList = AssignCfgCache.loadAssignCfgByOp(entityNumber, triggerActionKey);
            }

            // The org filter returns an empty list when the document has no main org, and that
            // case also ends here with no rules.
            assignCfgList = ApplyOrgFilter.filterByApplyOrg(entityNumber, trgEntity, assignCfgList);
            if (CollectionUtils.isEmpty(assignCfgList)) {
                return Collections.emptyList();
            }
            return assignCfgList;
        }
        return Collections.emptyList();
    }
}
