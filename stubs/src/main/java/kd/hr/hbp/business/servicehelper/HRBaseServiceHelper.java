/* Stand-in for the host platform: queries of one entity over the in-memory store. */
package kd.hr.hbp.business.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class HRBaseServiceHelper {
    private final String entityName;

    public HRBaseServiceHelper(String entityName) {
        this.entityName = entityName;
    }

    /** Typed records meeting the filters, holding the id and the selected properties only. */
    public DynamicObject[] query(String properties, QFilter[] filters) {
        return query(properties, filters, null);
    }

    public DynamicObject[] query(String properties, QFilter[] filters, String orderBy) {
        return Store.select(entityName, filters, orderBy, 0).stream().map(record -> Store.selected(record, properties))
                .toArray(DynamicObject[]::new);
    }

    public DynamicObject queryOne(String properties, Object pk) {
        DynamicObject record = Store.get(entityName, pk);
        return record == null ? null : Store.selected(record, properties);
    }

    /** Flat rows keyed by the selected paths. */
    public DynamicObject[] queryOriginalArray(String properties, QFilter[] filters) {
        return Store.selectRows(entityName, properties, filters, null, 0).toArray(new DynamicObject[0]);
    }
}
