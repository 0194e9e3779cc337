/*
 * Lets the embedding-model basic-data field on this parameter form pick records whatever their
 * approval status. The listener is attached to that field when the form wires its controls, and
 * each lookup list opened from it is told not to limit itself to approved entries.
 */
package kd.hros.hraic.formplugin.web;

import java.util.EventObject;

import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;

public class HraicAppParameterFormPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    private static final String KEY_EMBEDDING_MODEL = "embeddingmodel"; //向量模型

    @Override
    public void registerListener(final EventObject eventObject) {
        super.registerListener(eventObject);
        BasedataEdit basedataEdit = this.getView().getControl(KEY_EMBEDDING_MODEL);
        basedataEdit.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        String fieldKey = event.getProperty().getName();
        // Only lookups raised by the embedding-model field are changed; any other field key leaves
        // the show parameter as it is.
        if(KEY_EMBEDDING_MODEL.equals(fieldKey)) {
            // 不限定只显示已审核数据
            ListShowParameter showParameter = event.getFormShowParameter();
            showParameter.setShowApproved(false);
        }
    }
}
