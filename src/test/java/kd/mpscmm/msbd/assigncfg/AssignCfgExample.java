package kd.mpscmm.msbd.assigncfg;

import java.math.BigDecimal;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.mpscmm.msbd.assigncfg.business.helper.AssignCfgHelper;

/**
 * The README's example: does the host's part through the platform stand-in (entity types and
 * records), then fills a bill's prices from a price list by the material, through two rules.
 */
public class AssignCfgExample {
    public static void main(String[] args) {
        setUp();
        DynamicObject bill = bill(2L, 11L, 12L);
        // 1. the material field changed: the values to set, per entry row
        Map<DynamicObject, Map<String, Object>> values = AssignCfgHelper.triggerByField("demo_bill", bill, "material");
        for (DynamicObject row : bill.getDynamicObjectCollection("billentry")) {
            System.out.println("material " + row.getString("material.number") + ": " + values.get(row));
        }
        // 2. the bill is submitted: the values are written into it
        AssignCfgHelper.triggerByOperation("demo_bill", new DynamicObject[] {bill}, "submit");
        for (DynamicObject row : bill.getDynamicObjectCollection("billentry")) {
            System.out.println("bill row " + row.getString("material.number") + ": price " + row.get("price"));
        }
    }

    /**
     * The host's part: entity types, organisations 01 and 01!02, materials, a price list and two
     * rules for org 01 and its subordinates, one on the material field, one on submit.
     */
    static void setUp() {
        MetadataServiceHelper.register(new MainEntityType("bos_entityobject", null, "number"));
        MetadataServiceHelper.register(new BasedataEntityType("bos_org", "number", "name", "number", "name"));
        MetadataServiceHelper.register(new BasedataEntityType("bos_org_viewschema", "number", null, "number", "isdefault"));
        MetadataServiceHelper.register(new MainEntityType("bos_org_structure", null, "org", "view", "longnumber", "isfreeze"));
        MetadataServiceHelper.register(new BasedataEntityType("bd_material", "number", "name", "number", "name", "masterid", "group"));
        MainEntityType bill = new MainEntityType("demo_bill", "org", "billno", "org");
        new EntryType("billentry", bill, "material", "price");
        MetadataServiceHelper.register(bill);
        MainEntityType priceList = new MainEntityType("demo_pricelist", null, "number");
        new EntryType("priceentry", priceList, "material", "price");
        MetadataServiceHelper.register(priceList);
        MainEntityType assignCfg = new MainEntityType("msmod_assigncfg", null, "number", "name", "enable", "triggertype",
                "tgttriggeractionkey", "tgtentity", "srcentity", "tgtfilterformula_tag", "srcfilterformula_tag");
        new EntryType("orgentry", assignCfg, "orgid", "isincludesuborg");
        new EntryType("matchentry", assignCfg, "leftbracket", "tgtmatchfieldkey", "tgtmatchfield", "srcmatchfieldkey",
                "srcmatchfield", "rightbracket", "logic", "matchtype", "matchgroup");
        new EntryType("assignentry", assignCfg, "tgtassignfieldkey", "tgtassignfield", "srcassignfieldkey", "srcassignfield");
        MetadataServiceHelper.register(assignCfg);

        for (String entity : new String[] {"demo_bill", "demo_pricelist"}) {
            save("bos_entityobject", "id", entity, "number", entity);
        }
        DynamicObject view = save("bos_org_viewschema", "id", 15L, "number", "15", "isdefault", true);
        for (Object[] org : new Object[][] {{1L, "01", "01"}, {2L, "0102", "01!02"}}) {
            save("bos_org_structure", "id", org[0], "org", save("bos_org", "id", org[0], "number", org[1]),
                    "view", view, "longnumber", org[2], "isfreeze", false);
        }
        DynamicObject prices = save("demo_pricelist", "id", 100L, "number", "PL-1");
        for (Object[] price : new Object[][] {{11L, "M-11", "10.50"}, {12L, "M-12", "20.00"}}) {
            DynamicObject material = save("bd_material", "id", price[0], "number", price[1], "name", "material " + price[1]);
            row(prices, "priceentry", "id", (Long) price[0] + 1000, "material", material, "price", new BigDecimal((String) price[2]));
        }
        for (DynamicObject rule : new DynamicObject[] {rule(1L, "A", "billentry.material"), rule(2L, "B", "submit")}) {
            row(rule, "orgentry", "orgid", load("bos_org", 1L), "isincludesuborg", true);
            BusinessDataServiceHelper.save(rule);
        }
    }

    /**
     * An enabled rule of the bill: match by material, price from the price list.
     */
    static DynamicObject rule(long id, String triggerType, String triggerKey) {
        DynamicObject rule = record("msmod_assigncfg", "id", id, "number", "R" + id, "name", "rule " + id, "enable", true,
                "triggertype", triggerType, "tgttriggeractionkey", triggerKey,
                "tgtentity", load("bos_entityobject", "demo_bill"), "srcentity", load("bos_entityobject", "demo_pricelist"));
        row(rule, "matchentry", "tgtmatchfieldkey", "billentry.material", "srcmatchfieldkey", "priceentry.material");
        row(rule, "assignentry", "tgtassignfieldkey", "billentry.price", "srcassignfieldkey", "priceentry.price");
        return rule;
    }

    /**
     * A bill of the org with one entry row per material.
     */
    static DynamicObject bill(long orgId, long... materialIds) {
        DynamicObject bill = record("demo_bill", "id", 500L, "billno", "B-1", "org", load("bos_org", orgId));
        for (long materialId : materialIds) {
            row(bill, "billentry", "id", 500L + materialId, "material", load("bd_material", materialId));
        }
        return bill;
    }

    static DynamicObject record(String entityNumber, Object... values) {
        return fill(BusinessDataServiceHelper.newDynamicObject(entityNumber), values);
    }

    static DynamicObject save(String entityNumber, Object... values) {
        DynamicObject record = record(entityNumber, values);
        BusinessDataServiceHelper.save(record);
        return record;
    }

    static DynamicObject row(DynamicObject parent, String entry, Object... values) {
        DynamicObject row = fill(new DynamicObject(((MainEntityType) parent.getDataEntityType()).getAllEntities().get(entry)), values);
        parent.getDynamicObjectCollection(entry).add(row);
        return row;
    }

    static DynamicObject load(String entityNumber, Object id) {
        return BusinessDataServiceHelper.loadFromCache(entityNumber, new QFilter("id", "=", id).toArray()).get(id);
    }

    static DynamicObject fill(DynamicObject object, Object... values) {
        for (int i = 0; i < values.length; i += 2) {
            object.set((String) values[i], values[i + 1]);
        }
        return object;
    }
}
