/*
 * Drives the edit form of a knowledge record. On creation it fills defaults. Before binding, it
 * restores the stored rule-condition text into the rule control and builds the index-method
 * drop-down. It normalises dates when they change, copies the rule control's value into the record
 * just before save, and refreshes a parent list after a successful save. Attachment uploads are
 * screened by file extension against a parser chosen for the corpus entity tied to the record's
 * index method, so unsupported files are rejected at upload time.
 */
package kd.hros.hraic.formplugin.web;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.ext.hr.ruleengine.controls.RuleCondition;
import kd.bos.form.IFormView;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.gptas.api.km.DocParser;
import kd.bos.gptas.kmbase.parser.FileParseFactory;
import kd.bos.list.IListView;
import kd.bos.list.ITreeListView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hros.hraic.business.service.KnowledgeService;
import kd.hros.hraic.business.service.PlatformCorpusService;
import kd.hros.hraic.util.ControlUtils;
import kd.hros.hraic.util.ObjectUtils;

/**
 *
 * 个人知识库编辑
 */
public class HraicKnowledgeEdit extends AbstractFormPlugin implements UploadListener {
    private static final Log LOGGER = LogFactory.getLog(HraicKnowledgeEdit.class);
    /**
     * Key of a helper date field: a date picked there is pushed into the rule control as text, and
     * the field is then cleared again.
     */
    private static final String RULEDATE = "ruledate";


    @Override
    public void registerListener(EventObject eventObject) {
        super.registerListener(eventObject);
        // Hooks this plugin onto the attachment panel so every upload passes through upload(),
        // which may cancel it.
        AttachmentPanel attachmentPanel = getControl("attachmentpanelap");
        attachmentPanel.addUploadListener(this);
    }

    /**
     *
     * <B>Description</B>
     * <p> 新增默认值
     * </P>
     *
     * @param eventObject
     */
    @Override
    public void afterCreateNewData(EventObject eventObject) {
        IDataModel model = this.getView().getModel();
        // Values set between beginInit and endInit are written without firing property-changed
        // events, so propertyChanged does not run for these defaults, and the effective date is
        // truncated here directly instead.
        model.beginInit();
        // 适用场景默认代码级
        if(ObjectUtils.isEmpty(model.getValue("brmscene"))) { // 适用场景
            // The scene is filled only when it is empty; the fixed id is applied as it stands.
            model.setValue("brmscene", 2093489340138362885L);
        }
        // 生效日期
        if(ObjectUtils.isEmpty(model.getValue("effectivedate"))) {
            Date defaultDate = new Date();
            model.setValue("effectivedate", HRDateTimeUtils.truncateDate(defaultDate)); // 提取日期部分
        }
        // 知识子分类
        IFormView parentView = this.getView().getParentView();
        // The subcategory is taken from the currently selected tree node only when the form was
        // opened from a list view and the field is still empty; opened from anywhere else, the
        // field is left as it is.
        if(parentView instanceof IListView) {
            IListView listView = (IListView)parentView;
            if(ObjectUtils.isEmpty(model.getValue("klsubcategory"))) {
                ITreeListView treeListView = listView.getTreeListView(); // 从树形界面生成的界面
                model.setValue("klsubcategory", ObjectUtils.getLongValOfObject(treeListView.getTreeModel().getCurrentNodeId()));
            }
        }
        // 默认索引方式
        String defaultIndexmethod = KnowledgeService.getInstance().getDefaultIndexmethod();
        Map<String, String>	indexmethodEntityMap = KnowledgeService.getInstance().getIndexmethodEntityMap();
        // The index method is fixed and locked only when a default exists and the
        // index-method-to-entity map is empty or holds just that default. For example, a map with
        // only the default's key locks the field, while a map with two keys leaves the choice
        // open.
        if(ObjectUtils.isNotEmpty(defaultIndexmethod)
            && (ObjectUtils.isEmpty(indexmethodEntityMap)
                    || (indexmethodEntityMap.size() == 1 && indexmethodEntityMap.containsKey(defaultIndexmethod)))) {
            model.setValue("indexmethod", defaultIndexmethod);
            this.getView().setEnable(Boolean.FALSE, "indexmethod"); // 禁用
            LOGGER.info("defaultIndexmethod:{}", defaultIndexmethod);
        }

        model.endInit();
    }

    @Override
    public void beforeBindData(EventObject eventObject) {
        super.beforeBindData(eventObject);
        // The rule control's scene is assigned first from the record's scene id. The saved
        // condition text is then copied in only when the control holds no value yet, so a value it
        // already has is not overwritten.
        DynamicObject knowledgeDy = this.getView().getModel().getDataEntity();
        RuleCondition ruleCondition = getRuleCondition();
        ruleCondition.setScene(knowledgeDy.getString("brmscene.id"));
        //规则条件的赋值
        String	ruleconditions =  knowledgeDy.getString("ruleconditions_tag");
        if(ObjectUtils.isNotEmpty(ruleconditions)
                && ObjectUtils.isEmpty(ruleCondition.getValue())) {
            ruleCondition.setValueAndUpdateControl(ruleconditions);
        }
        // 将索引方式的下拉框赋值
        OperationStatus operationStatus = this.getView().getFormShowParameter().getStatus();
        // Outside the add-new status the index method is locked; setIndexMethodComboItems, called
        // right after, re-enables it when the record's method is not among the queried options.
        if(!OperationStatus.ADDNEW.equals(operationStatus)) {
            this.getView().setEnable(Boolean.FALSE, "indexmethod"); // 非新增态禁用
        }
        setIndexMethodComboItems();
        LOGGER.info("ruleCondition.getScene():{}, operationStatus:{}",  ruleCondition.getScene(), operationStatus);
    }

    /**
     * Rebuilds the index-method options from the platform's queried methods in the map's iteration
     * order. It remembers the first key as a fallback default and whether the record's current
     * method is among the options. A current method missing from the list is appended, with its
     * name looked up separately, so an existing record still shows its value. If the query returns
     * nothing, the method returns at once and the combo and field state are left untouched.
     */
    private void setIndexMethodComboItems() {
        Map<String, String>	indexMethods = PlatformCorpusService.getInstance().queryIndexMethods();
        if(ObjectUtils.isEmpty(indexMethods)) {return;}
        String	firstIndexmethod = null;
        String		indexmethod = this.getView().getModel().getDataEntity().getString("indexmethod");
        boolean containsCurrent = false;
        List<ComboItem> list = new ArrayList<>(10);
        int index = 0;
        for(Map.Entry<String, String> entry : indexMethods.entrySet()) {
            ComboItem citem = new ComboItem();
            citem.setValue(entry.getKey());
            citem.setCaption(new LocaleString(entry.getValue()));
            list.add(citem);
            if(HRStringUtils.equals(indexmethod, entry.getKey())) {
                containsCurrent = true;
            }
            if(index == 0) {
                firstIndexmethod = entry.getKey();
            }
            index ++;
        }
        if(ObjectUtils.isNotEmpty(indexmethod) && !containsCurrent) {
            DynamicObject	indexmethodDy = KnowledgeService.getInstance().getIndexmethodDy(indexmethod); // 将现有的加上
            if(indexmethodDy != null) {
                ComboItem citem = new ComboItem();
                citem.setValue(indexmethod);
                citem.setCaption(new LocaleString(indexmethodDy.getString("name")));
                list.add(citem);
            }
        }
        ComboEdit combo = getControl("indexmethod");
        combo.setComboItems(list);
        // The first option is applied without a change event only when the model has no index
        // method yet; for example, options {A, B} on an empty record give A.
        if(ObjectUtils.isEmpty(this.getView().getModel().getValue("indexmethod")) && firstIndexmethod != null) {
            ControlUtils.setValueNoChangedEvent(this.getView(), "indexmethod", firstIndexmethod);
        }
        // When the current method is not among the queried options, including when it is empty,
        // the field is enabled again, overriding the locks set in afterCreateNewData and
        // beforeBindData.
        if(!containsCurrent) {
            this.getView().setEnable(Boolean.TRUE, "indexmethod"); // 不引入当前且使用其它时，则启用
            LOGGER.info("indexmethod:{}",  indexmethod); // 记录下，方便出现问题时反向验证
        }
    }


    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        String name = args.getProperty().getName();
        IDataModel	model = getView().getModel();

        if ("effectivedate".equals(name)) { // 生效日期
            // Re-setting the date inside beginInit/endInit keeps this assignment from firing
            // propertyChanged again on the same field, which would otherwise repeat endlessly.
            model.beginInit();  // 阻止触发多次事件
            Date effectivedate = model.getDataEntity().getDate("effectivedate");
            model.setValue("effectivedate", HRDateTimeUtils.truncateDate(effectivedate)); // 提取日期部分
            model.endInit();
        } else if(HRStringUtils.equals(RULEDATE, name)) {
            // Only the first change entry is read. A null new value returns early, which also
            // covers the change caused by clearing this field below.
            Date newDate = (Date) args.getChangeSet()[0].getNewValue();
            if (null == newDate) {
                return;
            }
            // The format is read from the page cache under ruleDateFormat, and the formatted text
            // is handed to the rule control as its date.
            String dateFormat = getView().getPageCache().get("ruleDateFormat");
            String dateText = HRDateTimeUtils.format(newDate, dateFormat);
            getRuleCondition().setDate(dateText);
            // 清空规则日期字段
            model.setValue(RULEDATE, null);
        }
    }



    private RuleCondition getRuleCondition() {
        return this.getControl("ruleconditionap");
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // Before save, the rule control's current value is copied into ruleconditions_tag so the
        // condition is stored with the record; beforeBindData reads it back from there.
        FormOperate operate = (FormOperate)args.getSource();
        String operateKey = operate.getOperateKey();
        if ("save".equals(operateKey)) {
            RuleCondition ruleCondition = getRuleCondition();
            this.getView().getModel().setValue("ruleconditions_tag", ruleCondition.getValue(true));
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        OperationResult operationResult = args.getOperationResult();
        // Only a successful save refreshes the parent list and redraws this form; a failed or
        // absent result leaves both untouched.
        if ("save".equals(operateKey)) {
            if (operationResult != null && operationResult.isSuccess()) {
                IFormView parentView = this.getView().getParentView();
                if(parentView instanceof IListView) { // 父页面为列表时刷新列表
                    IListView listView = (IListView)parentView;
                    listView.refresh();
                    this.getView().updateView();
                }
            }
        }
    }

    @Override
    public void upload(UploadEvent evt) {
        // Every file in the batch must pass all checks. The first failing file cancels the whole
        // upload with a message, and an empty batch is cancelled without one.
        Object[] attachmentInfos = evt.getUrls();
        if(null == attachmentInfos || attachmentInfos.length == 0) {
            evt.setCancel(true);
            return;
        }
        for(Object attachmentInfo : attachmentInfos) {
            @SuppressWarnings("unchecked")
            Map<String, Object> fileInfo = (Map<String, Object>)attachmentInfo;
            if(!fileInfo.containsKey("url") || !fileInfo.containsKey("name")) {
                evt.setCancel(true);
                evt.setCancelMsg(ResManager.loadKDString("未获取到完整的文件信息，请检查上传文件并重新上传。", "HraicKnowledgeEdit_0", "hros-hraic-formplugin"));
                return;
            }
            String fileName = (String)fileInfo.get("name");
            // Without a dot the type cannot be told, so names like "report" are rejected here.
            if(ObjectUtils.isEmpty(fileName) || !fileName.contains(".")) {// 无后缀名无法判断文件类型
                evt.setCancel(true);
                evt.setCancelMsg(ResManager.loadKDString("上传文件类型不支持。", "HraicKnowledgeEdit_1", "hros-hraic-formplugin"));
                return;
            }
            // The target entity defaults to the platform corpus and is replaced by the entity
            // mapped from the record's index method through the indexmethod_corpus combo values,
            // when that map holds the method. The text after the last dot, e.g. pdf for "a.b.pdf",
            // then selects the parser for that entity.
            String entityNumber = "hraic_platformcorpus"; // 默认平台语料库
            String	indexmethod = this.getView().getModel().getDataEntity().getString("indexmethod");
            Map<String, String> indexmethodEntityMap = ControlUtils.getComboPropValues(
                    "hraic_knowledge", "indexmethod_corpus"); // 索引方式与表的对应关系
            if(ObjectUtils.isNotEmpty(indexmethod) && ObjectUtils.isNotEmpty(indexmethodEntityMap) && indexmethodEntityMap.containsKey(indexmethod)) {
                entityNumber = indexmethodEntityMap.get(indexmethod); // 自定义实体对应的标识
            }
            //语料文档内容分割处理
            String type = fileName.substring(fileName.lastIndexOf(".") + 1);
            //根据文件格式选择解析器
            DocParser parser = FileParseFactory.getParser(type, entityNumber);
            // No parser for this extension and entity means the type is unsupported, so the upload
            // is cancelled.
            if(null == parser) {
                evt.setCancel(true);
                evt.setCancelMsg(ResManager.loadKDString("上传文件类型不支持。", "HraicKnowledgeEdit_1", "hros-hraic-formplugin"));
                return;
            }
        }
    }
}
