/*
 * Pre-fills a new knowledge subcategory from the custom parameters it was opened with. The source
 * flag decides whether the id from nodeid becomes the record's category or its parent. The level
 * is set one deeper than the level that was passed in.
 */
package kd.hros.hraic.formplugin.web;

import java.util.EventObject;
import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.hros.hraic.constants.KlSubCategoryConstants;

public class KlSubCategoryEdit extends HRDataBaseEdit implements KlSubCategoryConstants {

    private static final Log LOG = LogFactory.getLog(KlSubCategoryEdit.class);

    @Override
    public void afterCreateNewData(EventObject event) {
        super.afterCreateNewData(event);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Map<String, Object> customParams = formShowParameter.getCustomParams();
        Boolean source = (Boolean) customParams.get("source");
        String nodeIdStr = (String) customParams.get("nodeid");
        // A missing level counts as 1, so the new record then gets level 2.
        Integer level = (Integer) customParams.getOrDefault("level", 1);
        // nodeId stays 0 when nodeid is absent or not a valid long, and a parse failure is only
        // logged; for example "12" gives 12 and "x" gives 0.
        long nodeId = 0;
        IDataModel model = this.getView().getModel();
        if(nodeIdStr != null) {
            try {
                nodeId = Long.parseLong(nodeIdStr);
            } catch (Exception ex) {
                LOG.warn("NODEID传入值异常，不带入上级NODEID");
            }
        }
        // A null or false source flag takes the parent branch.
        if(source != null && source) { // 挂在分类下
            model.setValue("source", true);
            model.setValue("category", nodeId);
        } else {
            model.setValue("source", false);
            model.setValue("parent", nodeId);
        }
        model.setValue("level", level + 1);
    }
}
