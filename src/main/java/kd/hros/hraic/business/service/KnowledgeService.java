/*
 * Index-method settings of knowledge records. The default index method is the first of the index
 * methods the assistant platform offers (PlatformCorpusService.queryIndexMethods, ordered by number):
 * the platform corpus (hraic_platformcorpus) takes every method that the indexmethod_corpus combo of
 * hraic_knowledge does not map to a corpus entity of its own, and that combo maps index method to
 * corpus entity.
 */
package kd.hros.hraic.business.service;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hros.hraic.util.ControlUtils;

public class KnowledgeService {

    private static final KnowledgeService INSTANCE = new KnowledgeService();

    public static KnowledgeService getInstance() {
        return INSTANCE;
    }

    /**
     * The default index method's number, or null when the platform offers none.
     */
    public String getDefaultIndexmethod() {
        Map<String, String> indexMethods = PlatformCorpusService.getInstance().queryIndexMethods();
        return indexMethods.isEmpty() ? null : indexMethods.keySet().iterator().next();
    }

    /**
     * Index method to corpus entity, as the indexmethod_corpus combo of hraic_knowledge holds it.
     */
    public Map<String, String> getIndexmethodEntityMap() {
        return ControlUtils.getComboPropValues("hraic_knowledge", "indexmethod_corpus");
    }

    /**
     * The platform's index method with that number, enabled or not; null when there is none.
     */
    public DynamicObject getIndexmethodDy(String indexmethod) {
        DynamicObject[] methods = new HRBaseServiceHelper("gai_indexmethod").query("number,name",
                new QFilter[]{new QFilter("number", "=", indexmethod)});
        return methods.length == 0 ? null : methods[0];
    }
}
