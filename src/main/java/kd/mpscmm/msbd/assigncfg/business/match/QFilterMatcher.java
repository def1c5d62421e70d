/*
 * Builds a QFilter from an assign configuration's match rows and uses it to load matching bills or
 * entry rows. generateQFilter starts from an always-true condition and ANDs on the expression that
 * buildQFilter assembles row by row. buildQFilter takes each value from the given entry row
 * through DymUtils. Group-type rows call groupMatch, which asks a remote data-group service for
 * the ids grouped with the row's master id. match then runs the filter against an entity and
 * returns whole bills or, when an entry name is given, just the entry rows that met the filter.
 */
package kd.mpscmm.msbd.assigncfg.business.match;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mpscmm.msbd.assigncfg.common.consts.AssignCfgConst;
import kd.mpscmm.msbd.assigncfg.common.utils.DymUtils;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 过滤条件表达式匹配工具类
 */
public class QFilterMatcher {

    /**
     * 按过滤表达式从单据中匹配出业务数据
     *
     * @param entityNumber 业务实体
     * @param qFilter      过滤条件表达式
     * @param srcEntryName 分录标识
     */
    public static DynamicObjectCollection match(String entityNumber, QFilter qFilter, String srcEntryName) {
        QFilter srcFilter = QFilter.of(qFilter.toString());
        // 获取具有指定过滤条件的分录ID
        Set<Long> entryIdSet = new HashSet<>(16);
        if (StringUtils.isNotBlank(srcEntryName)) {
            // Queries only the ids of entry rows that satisfy the filter. The bills loaded below
            // carry all of their entry rows, so this set is what later drops the rows that did not
            // match.
            DynamicObjectCollection entryIdCollection = QueryServiceHelper.query(entityNumber, srcEntryName + ".id as entryid", srcFilter.toArray());
            entryIdSet =  entryIdCollection.stream().map(item -> item.getLong("entryid")).collect(Collectors.toSet());

        }
        // 查询单据
        Map<Object, DynamicObject> dynamicObjectMap = BusinessDataServiceHelper.loadFromCache(entityNumber, QFilter.of(qFilter.toString()).toArray());
        // 返回结果
        List<Object> keyList = dynamicObjectMap.keySet().stream().sorted().collect(Collectors.toList());
        DynamicObjectCollection collection = new DynamicObjectCollection();
        for (Object key : keyList) {
            DynamicObject value = dynamicObjectMap.get(key);
            // With an entry name only entry rows are returned; without one, the bills themselves.
            if (StringUtils.isNotBlank(srcEntryName)) {
                for (DynamicObject entry : value.getDynamicObjectCollection(srcEntryName)) {
                    if (entryIdSet.contains(entry.getPkValue())) {
                        collection.add(entry);
                    }
                }
            } else {
                collection.add(value);
            }
        }
        return collection;
    }

    /**
     * 生成过滤表达式
     *
     * @param entryEntity 作业分录数据
     * @param assignCfg   赋值配置
     */
    public static QFilter generateQFilter(DynamicObject entryEntity, DynamicObject assignCfg) {
        //  默认过滤条件表达式（表示查找全部数据）
        QFilter qFilter = new QFilter("1", "=", 1);
        // 获取匹配分录
        DynamicObjectCollection matchEntry = assignCfg.getDynamicObjectCollection(AssignCfgConst.MATCH_ENTRY);
        // No match rows means no extra conditions, so the always-true "1 = 1" filter selects every
        // record.
        if (ObjectUtils.isEmpty(matchEntry)) {
            return qFilter;
        }
        // 拼装过滤表达式
        QFilter subFilter = QFilterMatcher.buildQFilter(entryEntity, matchEntry);
        return qFilter.and(subFilter);

    }


    /**
     * Joins the match rows into one expression with ? placeholders, filled from params in the same
     * order. Each row's logic operator is written in front of the next row, so the first row gets
     * none and the last row's is dropped. For example, rows (a, "(", AND) and (b, ")") give "(a =
     * ? AND b = ?)".
     */
    private static QFilter buildQFilter(DynamicObject entryEntity, DynamicObjectCollection matchEntry) {
        StringBuilder exp = new StringBuilder();
        List<Object> params = new ArrayList<>(matchEntry.size());
        String logic = "";
        for (DynamicObject row : matchEntry) {
            exp.append(' ').append(logic).append(' ');
            // 添加左括号
            String leftBracket = row.getString(AssignCfgConst.LEFT_BRACKET);
            if (StringUtils.isNotBlank(leftBracket)) {
                exp.append(leftBracket);
            }
            // 技术标识
            String srcMatchField = row.getString(AssignCfgConst.SRC_MATCH_FIELD_KEY);
            // 对应源单据的值
            String tgtMatchField = row.getString(AssignCfgConst.TGT_MATCH_FIELD_KEY);
            // 匹配类型
            String matchType = row.getString(AssignCfgConst.MATCH_TYPE);
            // 组合匹配
            if (AssignCfgConst.MATCH_TYPE_GROUP.equals(matchType)) {
                // Group matching compares master ids, so the target field's value is resolved to
                // its master record's id.
                Long bdId = (Long) DymUtils.getMasterId(entryEntity, tgtMatchField);
                DynamicObject groupEntity = row.getDynamicObject(AssignCfgConst.MATCH_GROUP);
                Map<Long, List<Long>> groupMap = QFilterMatcher.groupMatch(bdId, groupEntity);
                List<Long> groupValues = groupMap.get(bdId);
                if (ObjectUtils.isNotEmpty(groupValues)) {
                    // The whole id array is bound as a single parameter to the in clause.
                    exp.append(srcMatchField).append(" in (?) ");
                    params.add(groupValues.toArray());
                } else {
                    // When the group has no members for this id, or no group is set, "1 = 2" makes
                    // this row match nothing while the brackets and operators stay balanced.
                    exp.append(" 1 = 2 ");
                }

            } else {
                // Any match type other than the group code compares for equality with the row's
                // simple value, which is the primary key for reference fields.
                exp.append(srcMatchField).append(" = ? ");
                params.add(DymUtils.getPropSimpleValue(entryEntity, tgtMatchField));
            }
            // 添加右括号
            String rightBracket = row.getString(AssignCfgConst.RIGHT_BRACKET);
            if (StringUtils.isNotBlank(rightBracket)) {
                exp.append(rightBracket);
            }
            // 逻辑运算符
            logic = row.getString(AssignCfgConst.LOGIC);
        }
        return QFilter.of(exp.toString(), params.toArray());
    }

    /**
     * Returns an empty map when no group is configured. Otherwise the service result is keyed by
     * the given id, which is how the caller finds its member list.
     */
    private static Map<Long, List<Long>> groupMatch(Long bdId, DynamicObject groupEntity) {
        if (null == groupEntity) {
            return Collections.emptyMap();
        }
        // 组ID
        String groupType = (String) groupEntity.getDynamicObject("groupobj").getPkValue();
        // 数据ID
        String dataType = (String) groupEntity.getDynamicObject("dataobj").getPkValue();
        // 获取组包含的基础资料值
        return (Map<Long, List<Long>>) DispatchServiceHelper.invokeBizService("mpscmm", "mscommon", "DataGroupService",
                "getGroupIds", new Object[]{dataType, Collections.singleton(bdId), groupType});
    }
}
