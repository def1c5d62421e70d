/*
 * Property keys of the organisation entry: org id and include-sub-org flag.
 */
package kd.mpscmm.msbd.assigncfg.common.consts;

/**
 * 分录字段常量类
 */
public class AssignCfgOrgConst {
    public static final String ORGENTRY = "orgentry";
    public static final String ORGID = "orgid";
    public static final String ISINCLUDESUBORG = "isincludesuborg";
}
