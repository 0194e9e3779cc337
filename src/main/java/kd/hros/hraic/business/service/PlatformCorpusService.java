/*
 * Reads the assistant platform's corpus settings: its enabled index methods (gai_indexmethod), by
 * number.
 */
package kd.hros.hraic.business.service;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class PlatformCorpusService {

    private static final PlatformCorpusService INSTANCE = new PlatformCorpusService();

    public static PlatformCorpusService getInstance() {
        return INSTANCE;
    }

    /**
     * Number to name of the platform's enabled index methods, ordered by number.
     */
    public Map<String, String> queryIndexMethods() {
        Map<String, String> indexMethods = new LinkedHashMap<>();
        DynamicObject[] methods = new HRBaseServiceHelper("gai_indexmethod").query("number,name",
                new QFilter[]{new QFilter("enable", "=", "1")}, "number asc");
        for (DynamicObject method : methods) {
            indexMethods.put(method.getString("number"), method.getString("name"));
        }
        return indexMethods;
    }
}
