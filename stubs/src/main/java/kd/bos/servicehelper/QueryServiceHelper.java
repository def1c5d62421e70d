package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.orm.query.QFilter;

/**
 * Stand-in for the hosting platform's query service: flat rows of the stored records, each selected
 * path ("entry.id as entryid", "org") read under its alias.
 */
public class QueryServiceHelper {
    /**
     * One row per entry row for which the filters hold, when a selected path reads an entry;
     * otherwise one per record.
     */
    public static DynamicObjectCollection query(String entityNumber, String selectFields, QFilter[] filters) {
        Map<String, String> fields = fields(selectFields);
        Map<String, EntityType> levels = MetadataServiceHelper.getDataEntityType(entityNumber).getAllEntities();
        String entry = fields.values().stream().map(path -> path.split("\\.")[0])
                .filter(name -> levels.get(name) instanceof EntryType)
                .findFirst().orElse(null);
        EntityType rowType = new EntityType(entityNumber, null, fields.keySet().toArray(new String[0]));
        DynamicObjectCollection result = new DynamicObjectCollection();
        for (DynamicObject record : BusinessDataServiceHelper.stored(entityNumber)) {
            for (DynamicObject row : QFilter.select(record, entry, filters)) {
                DynamicObject flat = new DynamicObject(rowType);
                fields.forEach((alias, path) -> flat.set(alias, QFilter.read(record, row, path)));
                result.add(flat);
            }
        }
        return result;
    }

    /**
     * The header rows of the records for which the filters hold.
     */
    public static DataSet queryDataSet(String algoKey, String entityNumber, String selectFields, QFilter[] filters, String orderBy) {
        Map<String, String> fields = fields(selectFields);
        List<Row> rows = new ArrayList<>();
        for (DynamicObject record : BusinessDataServiceHelper.stored(entityNumber)) {
            if (!QFilter.select(record, null, filters).isEmpty()) {
                Map<String, Object> values = new LinkedHashMap<>();
                fields.forEach((alias, path) -> values.put(alias, QFilter.read(record, null, path)));
                rows.add(new Row(values));
            }
        }
        return new DataSet(rows);
    }

    /**
     * Selected paths by alias; a path without "as" is its own alias.
     */
    private static Map<String, String> fields(String selectFields) {
        Map<String, String> fields = new LinkedHashMap<>();
        for (String field : selectFields.split(",")) {
            String[] pathAndAlias = field.trim().split("(?i)\\s+as\\s+");
            fields.put(pathAndAlias[pathAndAlias.length - 1], pathAndAlias[0]);
        }
        return fields;
    }
}
