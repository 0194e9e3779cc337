/*
 * Stand-in for the host platform: a form's view at run time. It holds the form's plug-ins, model,
 * controls, page cache and the state a user sees (visible/enabled keys, notifications, a pending
 * confirmation, forms it opened), and offers the host-side acts: run an operation, F7 on a reference
 * field, answer a confirmation, close.
 */
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.FieldProp;
import kd.bos.ext.hr.ruleengine.controls.RuleCondition;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.PageCache;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;

public class FormView implements IFormView {
    protected final FormShowParameter parameter;
    protected final MainEntityType meta;
    private final IFormView parentView;
    private final List<AbstractFormPlugin> plugins = new ArrayList<>();
    private final Map<String, Control> controls = new HashMap<>();
    private final IPageCache pageCache = new PageCache();
    private final Map<String, Boolean> visible = new HashMap<>();
    private final Map<String, Boolean> enabled = new HashMap<>();
    private final List<String> notifications = new ArrayList<>();
    private final List<FormView> shownForms = new ArrayList<>();
    private final Map<String, Map<String, Object>> controlMetadata = new HashMap<>();
    private FormModel model;
    private String confirmMessage;
    private ConfirmCallBackListener confirmListener;
    private int updates;

    public FormView(FormShowParameter parameter, MainEntityType meta, IFormView parentView) {
        this.parameter = parameter;
        this.meta = meta;
        this.parentView = parentView;
    }

    public List<AbstractFormPlugin> getPlugins() {
        return plugins;
    }

    public void setModel(FormModel model) {
        this.model = model;
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        return (T) controls.computeIfAbsent(key, this::createControl);
    }

    private Control createControl(String key) {
        String kind = meta == null ? null : meta.getControls().get(key);
        IDataEntityProperty prop = meta == null ? null : meta.getProperties().get(key);
        String type = prop instanceof FieldProp ? ((FieldProp) prop).getType() : "";
        if ("attachment".equals(kind)) {
            return new AttachmentPanel(key);
        }
        if ("rulecondition".equals(kind)) {
            return new RuleCondition(key);
        }
        if ("basedata".equals(type) || "mulbasedata".equals(type)) {
            return new BasedataEdit(key);
        }
        return "combo".equals(type) ? new ComboEdit(key) : new Control(key);
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return parameter;
    }

    @Override
    public IFormView getParentView() {
        return parentView;
    }

    @Override
    public IPageCache getPageCache() {
        return pageCache;
    }

    @Override
    public void setVisible(Boolean value, String... keys) {
        for (String key : keys) {
            visible.put(key, value);
        }
    }

    @Override
    public void setEnable(Boolean value, String... keys) {
        for (String key : keys) {
            enabled.put(key, value);
        }
    }

    /** Whether the key was made visible (true), hidden (false) or left alone (null). */
    public Boolean getVisible(String key) {
        return visible.get(key);
    }

    /** Whether the key was enabled (true), disabled (false) or left alone (null). */
    public Boolean getEnabled(String key) {
        return enabled.get(key);
    }

    @Override
    public void showTipNotification(String message) {
        notifications.add(message);
    }

    @Override
    public void showSuccessNotification(String message) {
        notifications.add(message);
    }

    @Override
    public void showOperationResult(OperationResult result, String operationName) {
        notifications.add(operationName + ": " + (result.isSuccess() ? "success" : result.getMessage()));
    }

    public List<String> getNotifications() {
        return notifications;
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener) {
        // The options and confirm type are ignored and nothing is shown; the message and listener
        // are only kept until answerConfirm, whereas the platform shows the user a dialog.
        confirmMessage = message;
        confirmListener = listener;
    }

    public String getConfirmMessage() {
        return confirmMessage;
    }

    /** Host side: the user answers the pending confirmation. */
    public void answerConfirm(MessageBoxResult result) {
        ConfirmCallBackListener listener = confirmListener;
        confirmListener = null;
        confirmMessage = null;
        ((AbstractFormPlugin) listener.getPlugin()).confirmCallBack(new MessageBoxClosedEvent(this, listener.getCallBackId(), result));
    }

    @Override
    public void showForm(FormShowParameter child) {
        shownForms.add(Host.open(child, this));
    }

    public List<FormView> getShownForms() {
        return shownForms;
    }

    /** Host side: the user closes this form; its opener gets the close callback. */
    public void close() {
        CloseCallBack callBack = parameter.getCloseCallBack();
        if (callBack != null) {
            ((AbstractFormPlugin) callBack.getPlugin()).closedCallBack(new ClosedCallBackEvent(this, callBack.getActionId(), null));
        }
    }

    @Override
    public void updateView() {
        // Only counts the call here, whereas the platform's updateView sends the view's changed
        // state to the client.
        updates++;
    }

    public int getUpdates() {
        return updates;
    }

    @Override
    public void updateControlMetadata(String key, Map<String, Object> metadata) {
        controlMetadata.put(key, metadata);
    }

    public Map<String, Object> getControlMetadata(String key) {
        return controlMetadata.get(key);
    }

    /** Host side: runs an operation; save writes the record to the store. */
    public OperationResult invokeOperation(String operateKey) {
        FormOperate operate = new FormOperate(operateKey);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate);
        plugins.forEach(plugin -> plugin.beforeDoOperation(before));
        OperationResult result = new OperationResult();
        if (before.isCancel()) {
            result.setSuccess(false);
            return result;
        }
        doOperation(operateKey, result);
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(operate, operateKey, result);
        plugins.forEach(plugin -> plugin.afterDoOperation(after));
        return result;
    }

    protected void doOperation(String operateKey, OperationResult result) {
        // Only save has an effect here, storing a copy of the record; any other operation key does
        // nothing in this stub.
        if ("save".equals(operateKey)) {
            Store.save(model.getDataEntity().copy());
        }
    }

    /** Host side: F7 on a reference field opens the referenced entity's list of candidates. */
    public ListView f7(String fieldKey) {
        FieldProp prop = (FieldProp) meta.getProperties().get(fieldKey);
        ListShowParameter list = new ListShowParameter();
        list.setFormId(prop.getRefEntity());
        BeforeF7SelectEvent event = new BeforeF7SelectEvent(getControl(fieldKey), prop, list);
        for (BeforeF7SelectListener listener : ((BasedataEdit) getControl(fieldKey)).getBeforeF7SelectListeners()) {
            listener.beforeF7Select(event);
        }
        return Host.openList(list, this, event.getCustomQFilters());
    }
}
