package kd.mpscmm.mscommon;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;

/**
 * Stand-in for the DataGroupService of another module (called through DispatchServiceHelper): the
 * groups that stored data records belong to.
 */
public class DataGroupService {
    /**
     * For each data id, the ids of the groupEntity records that the stored dataEntity record refers to.
     */
    public Map<Long, List<Long>> getGroupIds(String dataEntity, Collection<Long> dataIds, String groupEntity) {
        Collection<String> fields = MetadataServiceHelper.getDataEntityType(dataEntity).getProperties().keySet();
        Map<Long, List<Long>> groupIds = new HashMap<>();
        for (DynamicObject data : BusinessDataServiceHelper.loadFromCache(dataEntity, new QFilter("id", "in", dataIds).toArray()).values()) {
            groupIds.put((Long) data.getPkValue(), fields.stream().map(data::get)
                    .filter(value -> value instanceof DynamicObject
                            && groupEntity.equals(((DynamicObject) value).getDataEntityType().getName()))
                    .map(value -> (Long) ((DynamicObject) value).getPkValue()).collect(Collectors.toList()));
        }
        return groupIds;
    }
}
