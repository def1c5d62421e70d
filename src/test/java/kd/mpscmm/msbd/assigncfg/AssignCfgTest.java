package kd.mpscmm.msbd.assigncfg;

import static kd.mpscmm.msbd.assigncfg.AssignCfgExample.bill;
import static kd.mpscmm.msbd.assigncfg.AssignCfgExample.load;
import static kd.mpscmm.msbd.assigncfg.AssignCfgExample.record;
import static kd.mpscmm.msbd.assigncfg.AssignCfgExample.row;
import static kd.mpscmm.msbd.assigncfg.AssignCfgExample.rule;
import static kd.mpscmm.msbd.assigncfg.AssignCfgExample.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.formula.RowDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.mpscmm.msbd.assigncfg.business.cache.AssignCfgCache;
import kd.mpscmm.msbd.assigncfg.business.filter.ApplyOrgFilter;
import kd.mpscmm.msbd.assigncfg.business.filter.FormulaFilter;
import kd.mpscmm.msbd.assigncfg.business.helper.AssignCfgHelper;
import kd.mpscmm.msbd.assigncfg.business.match.QFilterMatcher;
import kd.mpscmm.msbd.assigncfg.common.utils.DymUtils;

/**
 * The jobs on the example's host setup, with more levels, records and rules added here.
 */
class AssignCfgTest {
    private static MainEntityType billType;

    @BeforeAll
    static void setUp() {
        AssignCfgExample.setUp();
        billType = MetadataServiceHelper.getDataEntityType("demo_bill");
        new SubEntryType("subentry", (EntryType) billType.getAllEntities().get("billentry"), "qty");
        new EntryType("otherentry", billType, "note");
        MetadataServiceHelper.register(new MainEntityType("bd_materialgroup", null, "number"));
        MetadataServiceHelper.register(new MainEntityType("demo_groupdef", null, "groupobj", "dataobj"));
        MainEntityType groupPrice = new MainEntityType("demo_groupprice", null, "number");
        new EntryType("groupentry", groupPrice, "materialgroup", "price");
        MetadataServiceHelper.register(groupPrice);

        save("bos_org_structure", "id", 3L, "org", save("bos_org", "id", 3L, "number", "012"),
                "view", load("bos_org_viewschema", 15L), "longnumber", "012", "isfreeze", false);
        DynamicObject group = save("bd_materialgroup", "id", 900L, "number", "G-1");
        load("bd_material", 11L).set("group", group);
        save("bd_material", "id", 14L, "number", "M-14", "masterid", load("bd_material", 11L));
        DynamicObject otherPrices = save("demo_pricelist", "id", 101L, "number", "PL-2");
        row(otherPrices, "priceentry", "id", 2011L, "material", load("bd_material", 11L), "price", new BigDecimal("9.00"));
        DynamicObject groupPrices = save("demo_groupprice", "id", 200L, "number", "GP-1");
        row(groupPrices, "groupentry", "id", 2001L, "materialgroup", group, "price", new BigDecimal("7.00"));

        store(rule(20L, "A", "billentry.subentry.qty"));
        store(rule(21L, "A", "billno"), "enable", false);
        store(rule(22L, "B", "billno"));
        store(rule(23L, "A", "org"));
        store(rule(24L, "A", "org"), "srcfilterformula_tag", "number = \"PL-2\"");
        DynamicObject headerRule = rule(25L, "B", "submit");
        headerRule.getDynamicObjectCollection("matchentry").clear();
        headerRule.getDynamicObjectCollection("assignentry").get(0).set("tgtassignfieldkey", "billno");
        headerRule.getDynamicObjectCollection("assignentry").get(0).set("srcassignfieldkey", "number");
        store(headerRule);
    }

    private static void store(DynamicObject rule, Object... values) {
        BusinessDataServiceHelper.save(AssignCfgExample.fill(rule, values));
    }

    private static List<Object> ids(List<DynamicObject> objects) {
        return objects.stream().map(DynamicObject::getPkValue).collect(Collectors.toList());
    }

    private static Object price(Map<DynamicObject, Map<String, Object>> values, DynamicObject row) {
        return values.get(row).get("billentry.price");
    }

    @Test
    void triggerByFieldReturnsEachRowsValueFromTheMatchingSourceRow() {
        DynamicObject bill = bill(2L, 11L, 12L);
        Map<DynamicObject, Map<String, Object>> values = AssignCfgHelper.triggerByField("demo_bill", bill, "material");
        List<DynamicObject> rows = bill.getDynamicObjectCollection("billentry");
        assertEquals(new BigDecimal("10.50"), price(values, rows.get(0)));
        assertEquals(new BigDecimal("20.00"), price(values, rows.get(1)));
    }

    @Test
    void triggerByOperationWritesEntryAndHeaderValuesIntoTheBill() {
        DynamicObject bill = bill(2L, 12L);
        AssignCfgHelper.triggerByOperation("demo_bill", new DynamicObject[] {bill}, "submit");
        assertEquals(new BigDecimal("20.00"), bill.getDynamicObjectCollection("billentry").get(0).get("price"));
        assertEquals("PL-1", bill.get("billno"));
    }

    @Test
    void rulesAreLookedUpByTriggerFieldAndOperation() {
        assertEquals(List.of(1L), ids(AssignCfgCache.loadAssignCfgByTriggerField("demo_bill", "material")));
        assertEquals(List.of(2L, 25L), ids(AssignCfgCache.loadAssignCfgByOp("demo_bill", "submit")));
        assertTrue(AssignCfgHelper.hasAssignCfg("demo_bill", "material"));
        assertFalse(AssignCfgHelper.hasAssignCfg("demo_bill", "price"));
    }

    @Test
    void triggerKeyCarriesTheEntryPathAndOnlyEnabledRulesOfTheTypeLoad() {
        assertEquals(List.of(20L), ids(AssignCfgCache.loadAssignCfgByTriggerField("demo_bill", "qty")));
        assertEquals(List.of(), ids(AssignCfgCache.loadAssignCfgByTriggerField("demo_bill", "billno")));
        assertEquals(List.of(), ids(AssignCfgCache.loadAssignCfgByTriggerField("demo_bill", "nosuch")));
    }

    @Test
    void aLaterRuleWinsOnTheSameField() {
        DynamicObject bill = bill(2L, 11L);
        Map<DynamicObject, Map<String, Object>> values = AssignCfgHelper.triggerByField("demo_bill", bill, "org");
        assertEquals(new BigDecimal("9.00"), price(values, bill.getDynamicObjectCollection("billentry").get(0)));
    }

    private static DynamicObject orgRule(long id, Object... orgs) {
        DynamicObject rule = record("msmod_assigncfg", "id", id);
        for (int i = 0; i < orgs.length; i += 2) {
            row(rule, "orgentry", "orgid", load("bos_org", orgs[i]), "isincludesuborg", orgs[i + 1]);
        }
        return rule;
    }

    @Test
    void applyOrgFilterKeepsTheRulesThatCoverTheBillsOrg() {
        List<DynamicObject> rules = List.of(orgRule(1L), orgRule(2L, 1L, true), orgRule(3L, 1L, false), orgRule(4L, 3L, false, 2L, false));
        assertEquals(List.of(1L, 2L, 4L), ids(ApplyOrgFilter.filterByApplyOrg("demo_bill", bill(2L), rules)));
        // 01 covers 01!02 but not 012
        assertEquals(List.of(1L, 4L), ids(ApplyOrgFilter.filterByApplyOrg("demo_bill", bill(3L), rules)));
        DynamicObject noOrg = bill(2L);
        noOrg.set("org", null);
        assertEquals(List.of(), ApplyOrgFilter.filterByApplyOrg("demo_bill", noOrg, rules));
    }

    @Test
    void formulaFilterEvaluatesTheFormulaOnTheRow() {
        List<DynamicObject> rows = load("demo_pricelist", 100L).getDynamicObjectCollection("priceentry");
        String formula = "material.number = \"M-11\" && price < 15 && number = \"PL-1\"";
        assertTrue(FormulaFilter.filter("demo_pricelist", rows.get(0), formula));
        assertFalse(FormulaFilter.filter("demo_pricelist", rows.get(1), formula));
    }

    @Test
    void aBlankFormulaPassesAndABlankEntityNumberFails() {
        DynamicObject row = load("demo_pricelist", 100L).getDynamicObjectCollection("priceentry").get(0);
        assertTrue(FormulaFilter.filter(MetadataServiceHelper.getDataEntityType("demo_pricelist"), row, " "));
        assertFalse(FormulaFilter.filter("", row, "price > 0"));
    }

    @Test
    void sourceRowsMatchThroughTheRulesMatchRowsAndGroups() {
        DynamicObject billRow = bill(2L, 11L).getDynamicObjectCollection("billentry").get(0);
        List<DynamicObject> rows = QFilterMatcher.match("demo_pricelist", QFilterMatcher.generateQFilter(billRow, rule(1L, "A", "")), "priceentry");
        // only the rows of material 11 from each price list
        assertEquals(List.of(1011L, 2011L), ids(rows));

        DynamicObject groupRule = rule(30L, "A", "");
        DynamicObject matchRow = groupRule.getDynamicObjectCollection("matchentry").get(0);
        matchRow.set("srcmatchfieldkey", "groupentry.materialgroup");
        matchRow.set("matchtype", "B");
        matchRow.set("matchgroup", record("demo_groupdef", "id", 1L, "groupobj", save("bos_entityobject", "id", "bd_materialgroup"),
                "dataobj", save("bos_entityobject", "id", "bd_material")));
        assertEquals(List.of(2001L), ids(QFilterMatcher.match("demo_groupprice", QFilterMatcher.generateQFilter(billRow, groupRule), "groupentry")));
        // material 12 is in no group: nothing matches
        DynamicObject noGroupRow = bill(2L, 12L).getDynamicObjectCollection("billentry").get(0);
        assertEquals(List.of(), ids(QFilterMatcher.match("demo_groupprice", QFilterMatcher.generateQFilter(noGroupRow, groupRule), "groupentry")));
    }

    @Test
    void matchRowsKeepTheirBracketsAndOrLogic() {
        DynamicObject bill = bill(2L, 12L);
        bill.set("billno", "PL-2");
        DynamicObject billRow = bill.getDynamicObjectCollection("billentry").get(0);
        billRow.set("price", new BigDecimal("9.00"));
        DynamicObject rule = rule(31L, "A", "");
        rule.getDynamicObjectCollection("matchentry").get(0).set("leftbracket", "(");
        rule.getDynamicObjectCollection("matchentry").get(0).set("logic", "or");
        row(rule, "matchentry", "tgtmatchfieldkey", "billentry.price", "srcmatchfieldkey", "priceentry.price", "rightbracket", ")", "logic", "and");
        row(rule, "matchentry", "tgtmatchfieldkey", "billno", "srcmatchfieldkey", "number");
        // ( material = 12 or price = 9.00 ) and number = 'PL-2'
        assertEquals(List.of(2011L), ids(QFilterMatcher.match("demo_pricelist", QFilterMatcher.generateQFilter(billRow, rule), "priceentry")));
    }

    @Test
    void entriesResolveFromTheRulesFields() {
        assertEquals(List.of("demo_bill", "billentry", "subentry"), DymUtils.getEntryStack("demo_bill", "subentry"));
        assertEquals(List.of("demo_bill"), DymUtils.getEntryStack("demo_bill", ""));
        DynamicObject rule = rule(1L, "A", "");
        assertEquals("billentry", DymUtils.parseEntryNumber("demo_bill", rule, true));
        assertEquals("priceentry", DymUtils.parseEntryNumber("demo_pricelist", rule, false));
    }

    @Test
    void aSubEntryWinsButUnrelatedEntriesAndUnknownFieldsStop() {
        DynamicObject rule = rule(1L, "A", "");
        DynamicObject assignRow = rule.getDynamicObjectCollection("assignentry").get(0);
        assignRow.set("tgtassignfieldkey", "billentry.subentry.qty");
        assertEquals("subentry", DymUtils.parseEntryNumber("demo_bill", rule, true));
        assignRow.set("tgtassignfieldkey", "otherentry.note");
        KDBizException twoEntries = assertThrows(KDBizException.class, () -> DymUtils.parseEntryNumber("demo_bill", rule, true));
        assertTrue(twoEntries.getMessage().contains("rule 1"), twoEntries.getMessage());
        assignRow.set("tgtassignfieldkey", "billentry.nosuch");
        assignRow.set("tgtassignfield", "No such field");
        KDBizException unknown = assertThrows(KDBizException.class, () -> DymUtils.parseEntryNumber("demo_bill", rule, true));
        assertTrue(unknown.getMessage().contains("rule 1") && unknown.getMessage().contains("No such field"), unknown.getMessage());
    }

    @Test
    void rowValuesAreReadAndWrittenAtTheirLevel() {
        DynamicObject bill = bill(2L, 11L, 14L);
        DynamicObject row = bill.getDynamicObjectCollection("billentry").get(0);
        assertEquals("M-11", DymUtils.getPropValue(billType, row, "billentry.material.number"));
        assertEquals("B-1", DymUtils.getPropValue(billType, row, "billno"));
        assertEquals(11L, DymUtils.getPropSimpleValue(row, "material"));
        assertEquals(11L, DymUtils.getMasterId(bill.getDynamicObjectCollection("billentry").get(1), "material"));

        RowDataModel model = new RowDataModel("billentry", billType);
        model.setRowContext(row);
        DymUtils.setPropValue(model, row, "billno", "B-2");
        assertEquals("B-2", bill.get("billno"));
        DynamicObject material = row.getDynamicObject("material");
        DynamicObject sameKey = record("bd_material", "id", 11L, "number", "M-11");
        DymUtils.setPropValue(model, row, "billentry.material", sameKey);
        assertSame(material, row.get("material"));
        DymUtils.setPropValue(model, row, "billentry.material", load("bd_material", 12L));
        assertEquals(12L, row.getDynamicObject("material").getPkValue());
    }
}
