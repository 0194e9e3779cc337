/*
 * Base class for the host tests: before each test it rebuilds the seed data, drops the
 * report-config vector collection and sets the current user, and it gives subclasses helpers to
 * read a list's names, build a string map and add records to the Store.
 */
package kd.hros.hraic;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Before;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.gptas.api.vector.VectorCollectionHelper;
import kd.bos.host.Store;
import kd.bos.mvc.list.ListView;
import kd.hros.hraic.business.service.ReportConfigVectorService;

/**
 * Loads the example's seed into the host stand-in before each test, as the super user 1 in org 100.
 */
public abstract class HostTestSupport {

    @Before
    public void loadSeed() throws IOException {
        // Clearing first keeps records added by an earlier test out of this one.
        Store.clear();
        Store.loadFile("example/data.json");
        // With the collection dropped, searchReportConfigs returns null until a sync rebuilds it,
        // so no chunks carry over between tests.
        VectorCollectionHelper.drop(ReportConfigVectorService.COLLECTION_REPORT_CONFIG);
        asUser(1L);
    }

    protected static void asUser(long userId) {
        RequestContext.get().setCurrUserId(userId);
        RequestContext.get().setOrgId(100L);
    }

    protected static List<String> names(ListView list) {
        return list.getRows().stream().map(row -> row.getString("name")).collect(Collectors.toList());
    }

    /**
     * Reads the arguments as key, value pairs, so params("a", "1", "b", "2") maps a to 1 and b to
     * 2; a repeated key keeps its last value, and an odd count throws on the last key.
     */
    protected static Map<String, String> params(String... keyValues) {
        Map<String, String> params = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            params.put(keyValues[i], keyValues[i + 1]);
        }
        return params;
    }

    protected static DynamicObject add(String entity, Object... keyValues) {
        Map<String, Object> fields = new LinkedHashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            fields.put((String) keyValues[i], keyValues[i + 1]);
        }
        return Store.add(entity, fields);
    }
}
