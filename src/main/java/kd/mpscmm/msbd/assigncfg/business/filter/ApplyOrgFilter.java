/*
 * Narrows a list of assignment rules to those whose applying-organization rows cover the main
 * business organization of a document. The document's main org is read through the entity
 * metadata. The long numbers of that org, and of every rule org flagged to include
 * sub-organizations, are then fetched in one query. A rule is kept when it has no org rows, names
 * the org directly, or names an ancestor whose long number prefixes the org's. The stream filter
 * keeps the incoming rule order.
 */
package kd.mpscmm.msbd.assigncfg.business.filter;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mpscmm.msbd.assigncfg.business.helper.AssignCfgHelper;
import kd.mpscmm.msbd.assigncfg.common.consts.AssignCfgOrgConst;
import kd.mpscmm.msbd.assigncfg.common.consts.CommonConst;
import kd.mpscmm.msbd.assigncfg.common.utils.DymUtils;

/**
 * 按照赋值规则的作用组织过滤.
 *
 */
public class ApplyOrgFilter {
    private static final Log log = LogFactory.getLog(ApplyOrgFilter.class);

    /**
     * @param entityNumber  实体名称
     * @param dataEntity    数据包
     * @param assignCfgList 赋值规则集合
     * @return 过滤后的赋值规则
     */
    public static List<DynamicObject> filterByApplyOrg(String entityNumber, DynamicObject dataEntity, Collection<DynamicObject> assignCfgList) {
        MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType(entityNumber);
        String mainOrgField = mainEntityType.getMainOrg();
        // A document with no main org field, or with that field empty, gets no rules at all,
        // including rules that have no org rows.
        if (StringUtils.isBlank(mainOrgField) || null == DymUtils.getPropValue(mainEntityType, dataEntity, mainOrgField)) {
            log.info(ResManager.loadKDString("需求单据主业务组织为空。", "AssignCfgHelper_0", CommonConst.MPSCMM_MSBD_ASSIGNCFG));
            return Collections.emptyList();
        }
        DynamicObject org = (DynamicObject) DymUtils.getPropValue(mainEntityType, dataEntity, mainOrgField);
        // 获取 orgId对应的longNum, 及assignCfgList中所有的(是否包含下级)组织longNum
        Map<Long, String> orgLongNum = getOrgLongNumMap(org, assignCfgList);

        // 过滤出作用组织包含当前组织的赋值规则
        return assignCfgList.stream()
                .filter(assignCfg -> checkApplyOrg(assignCfg, (Long) org.getPkValue(), orgLongNum))
                .collect(Collectors.toList());
    }

    private static boolean checkApplyOrg(DynamicObject assignCfg, Long orgId, Map<Long, String> orgLongNum) {
        boolean isMatch = false;
        DynamicObjectCollection orgentrys = assignCfg.getDynamicObjectCollection(AssignCfgOrgConst.ORGENTRY);
        // A rule with no org rows applies to every organization.
        if (orgentrys.isEmpty()) {
            return true;
        }
        for (DynamicObject orgentry : orgentrys) {
            Long entryOrgId = orgentry.getLong("orgid.id");
            // An exact id match ends the search whatever the include-sub-org flag says.
            isMatch = orgId.equals(entryOrgId);
            if (isMatch) {
                break;
            }
            boolean isInclude = orgentry.getBoolean(AssignCfgOrgConst.ISINCLUDESUBORG);
            if (isInclude) {
                // Both long numbers come from getOrgLongNumMap. If either is missing, for instance
                // because the org is frozen or absent from the queried view, this row cannot match
                // as an ancestor.
                String subOrgLongNum = orgLongNum.get(orgId);
                String supOrgLongNum = orgLongNum.get(entryOrgId);
                if (!StringUtils.isEmpty(subOrgLongNum) && !StringUtils.isEmpty(supOrgLongNum)) {
                    // The '!' separator rules out false prefixes: with ancestor A!B, the org A!B!C
                    // matches but A!BC does not.
                    isMatch = subOrgLongNum.startsWith(supOrgLongNum + '!');
                }
            }
            if (isMatch) {
                break;
            }
        }
        return isMatch;
    }

    /**
     * 获取 orgId对应的longNum, 及assignCfgList中所有的(是否包含下级)组织longNum
     */
    private static Map<Long, String> getOrgLongNumMap(DynamicObject org, Collection<DynamicObject> assignCfgList) {
        Map<Long, String> orgLongNumMap = new HashMap<>(16);
        if (org == null) {
            return orgLongNumMap;
        }

        // Only orgs from rows that include sub-orgs need long numbers, because all other rows are
        // matched by id alone.
        Set<Long> orgIds = new HashSet<>(16);
        for (DynamicObject assignCfg : assignCfgList) {
            DynamicObjectCollection orgList = assignCfg.getDynamicObjectCollection(AssignCfgOrgConst.ORGENTRY);
            if (orgList.isEmpty()) {
                continue;
            }
            for (DynamicObject orgRow : orgList) {
                boolean isInclude = orgRow.getBoolean(AssignCfgOrgConst.ISINCLUDESUBORG);
                if (isInclude) {
                    DynamicObject orgDym = orgRow.getDynamicObject(AssignCfgOrgConst.ORGID);
                    orgIds.add((Long) orgDym.getPkValue());
                }
            }
        }
        // When no rule includes sub-orgs the query is skipped, and the empty map leaves
        // checkApplyOrg with id matching only.
        if (orgIds.isEmpty()) {
            return orgLongNumMap;
        }
        // The document's own org is added so its long number can be compared against the
        // ancestors.
        orgIds.add((Long) org.getPkValue());

        // 查询组织在默认视图下的长编码
        QFilter qFilter = new QFilter("isfreeze", "=", Boolean.FALSE);
        // Only unfrozen orgs in the default view with view number 15 are read. An org returned in
        // several rows keeps the last longnumber read.
        qFilter = qFilter.and("org", "in", orgIds);
        qFilter = qFilter.and("view.number", "=", "15");
        qFilter = qFilter.and("view.isdefault", "=", "1");
        // 执行查询
        try (final DataSet orgData = QueryServiceHelper.queryDataSet(AssignCfgHelper.class.getName(),
                "bos_org_structure", "org,longnumber", qFilter.toArray(), null)) {
            // The DataSet is closed by try-with-resources even if reading a row fails.
            while (orgData.hasNext()) {
                Row row = orgData.next();
                orgLongNumMap.put(row.getLong("org"), row.getString("longnumber"));
            }
        }
        return orgLongNumMap;
    }
}
