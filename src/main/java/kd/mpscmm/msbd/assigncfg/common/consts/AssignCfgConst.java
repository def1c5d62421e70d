/*
 * Property keys and code values of the assign configuration entity, shared by the matching and
 * metadata helpers. Match rows and assign rows each have field-key and display-name pairs for the
 * source and target sides.
 */
package kd.mpscmm.msbd.assigncfg.common.consts;

public class AssignCfgConst {
    public static final String ENTITY_NUMBER = "msmod_assigncfg";
    public static final String SRC_ENTITY = "srcentity";
    public static final String SRC_FILTER_FORMUAL = "srcfilterformula_tag";
    public static final String TGT_ENTITY = "tgtentity";
    public static final String TGT_FILTER_FORMUAL = "tgtfilterformula_tag";
    public static final String ENABLE = "enable";
    public static final String TRIGGER_TYPE = "triggertype";
    public final static String TRIGGER_TYPE_PROPERTY_CHANGE = "A";
    public final static String TRIGGER_TYPE_OPERATION = "B";
    public static final String TGT_TRIGGER_ACTION_KEY = "tgttriggeractionkey";
    /**
     * Rows of this entry drive both the filter built in QFilterMatcher and the entry detection in
     * DymUtils.
     */
    public static final String MATCH_ENTRY = "matchentry";
    public static final String TGT_MATCH_FIELD_KEY = "tgtmatchfieldkey";
    public static final String TGT_MATCH_FIELD = "tgtmatchfield";
    public static final String SRC_MATCH_FIELD_KEY = "srcmatchfieldkey";
    public static final String SRC_MATCH_FIELD = "srcmatchfield";
    public static final String ASSIGN_ENTRY = "assignentry";
    public static final String TGT_ASSIGN_FIELD = "tgtassignfield";
    public static final String TGT_ASSIGN_FIELD_KEY = "tgtassignfieldkey";
    public static final String SRC_ASSIGN_FIELD = "srcassignfield";
    public static final String SRC_ASSIGN_FIELD_KEY = "srcassignfieldkey";
    /**
     * Bracket and logic values are pasted as they are into the filter expression text.
     */
    public static final String LEFT_BRACKET = "leftbracket";
    public static final String RIGHT_BRACKET = "rightbracket";
    public static final String LOGIC = "logic";
    public static final String MATCH_TYPE = "matchtype";
    /**
     * Only this match type code switches buildQFilter to group matching; every other value
     * compares for equality.
     */
    public static final String MATCH_TYPE_GROUP = "B";
    public static final String MATCH_GROUP = "matchgroup";
    public static final String NUMBER = "number";
}
