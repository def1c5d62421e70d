/*
 * Shared keys: the resource project for messages, plus number and name.
 */
package kd.mpscmm.msbd.assigncfg.common.consts;

public class CommonConst {
    public static final String MPSCMM_MSBD_ASSIGNCFG = "mpscmm-msbd-assigncfg";
    public static final String NUMBER = "number";
    public static final String NAME = "name";
}
