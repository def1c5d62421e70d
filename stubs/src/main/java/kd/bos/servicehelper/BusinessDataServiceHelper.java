package kd.bos.servicehelper;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

/**
 * Stand-in for the hosting platform's data service: the records that the host stores, held in
 * memory by entity number and primary key.
 */
public class BusinessDataServiceHelper {
    private static final Map<String, Map<Object, DynamicObject>> RECORDS = new HashMap<>();

    /**
     * Stand-in's own: stores records, as the platform's database would; a record replaces the stored
     * one with its primary key.
     */
    public static void save(DynamicObject... records) {
        for (DynamicObject record : records) {
            RECORDS.computeIfAbsent(record.getDataEntityType().getName(), key -> new LinkedHashMap<>())
                    .put(record.getPkValue(), record);
        }
    }

    static Collection<DynamicObject> stored(String entityNumber) {
        return RECORDS.getOrDefault(entityNumber, Map.of()).values();
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityNumber, QFilter[] filters) {
        Map<Object, DynamicObject> result = new LinkedHashMap<>();
        for (DynamicObject record : stored(entityNumber)) {
            if (!QFilter.select(record, null, filters).isEmpty()) {
                result.put(record.getPkValue(), record);
            }
        }
        return result;
    }

    public static DynamicObject newDynamicObject(String entityNumber) {
        return new DynamicObject(MetadataServiceHelper.getDataEntityType(entityNumber));
    }
}
