/*
 * Edit-form logic for a knowledge category that keeps the category's admin orgs and business
 * categories consistent with its parent and its descendants. When a picker opens, beforeF7Select
 * limits the choices to what the parent holds: business categories by id, and admin orgs by
 * structure long number prefix. When a non-leaf category loses entries, propertyChanged compares
 * the old and new values and walks the descendant tree through queryAllSubNodeIter. If a removed
 * entry is still used below, it refuses the change and restores the old value. A per-field
 * page-cache flag makes the handler skip the change event raised by that restore.
 */
package kd.hros.hraic.formplugin.web;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.hros.hraic.constants.KnowLedgeCategoryConstants;

import org.apache.commons.lang3.StringUtils;

public class KnowledgeCategoryFormPlugin extends HRDataBaseEdit implements BeforeF7SelectListener, KnowLedgeCategoryConstants {

    private static final Log LOG = LogFactory.getLog(KnowledgeCategoryFormPlugin.class);

    @Override
    public void registerListener(EventObject event) {
        super.registerListener(event);
        BasedataEdit org =this.getView().getControl("adminorgs");
        // Registering the same listener on all three fields sends every picker opening through
        // beforeF7Select, which branches on the property name.
        org.addBeforeF7SelectListener(this);
        BasedataEdit bizCategories =this.getView().getControl("bizcategorys");
        bizCategories.addBeforeF7SelectListener(this);
        BasedataEdit parent =this.getView().getControl("parent");
        parent.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeBindData(EventObject eventArgs) {
        super.beforeBindData(eventArgs);
        DynamicObject dataEntity = this.getView().getModel().getDataEntity();
        boolean isLeaf = dataEntity.getBoolean("isleaf");
        // Only leaf categories may change their parent; a category that has children cannot be
        // moved in the tree.
        this.getView().setEnable(isLeaf,"parent");
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        DynamicObject dataEntity=this.getView().getModel().getDataEntity();
        String propName = beforeF7SelectEvent.getProperty().getName();
        if("parent".equals(propName)){
            // The tree list reads QUERY_ROOT in its setFilter and stops hiding node 1010 only when
            // it is TRUE, so this picker can offer that node as a parent.
            beforeF7SelectEvent.getFormShowParameter().setCustomParam("QUERY_ROOT",Boolean.TRUE);
            return;
        }
        DynamicObject parent = dataEntity.getDynamicObject("parent");
        // Without a parent there is nothing to inherit from, so the org and business category
        // pickers stay unrestricted.
        if(parent==null){
            return;
        }
        if("adminorgs".equals(propName)){
            DynamicObjectCollection adminOrgs = parent.getDynamicObjectCollection("adminorgs");
            // Each entry row of the multi-select field holds the selected base data id in
            // fbasedataid_id.
            List<Long> parentAdminOrgIds = adminOrgs.stream().map(adminOrgDy -> adminOrgDy.getLong("fbasedataid_id")).collect(Collectors.toList());
            if (CollectionUtils.isNotEmpty(parentAdminOrgIds)) {
                QFilter orgQFilter=null;
                HRBaseServiceHelper haosAdminOrgService=new HRBaseServiceHelper("haos_adminorghrf7");
                DynamicObject[] haosOrgs = haosAdminOrgService.query("structlongnumber", new QFilter[]{new QFilter("id", "in", parentAdminOrgIds)});
                LOG.info("parentAdminOrgIds.size:{}, parentAdminOrgIds:{}",parentAdminOrgIds.size(),parentAdminOrgIds);
                for (DynamicObject haosOrg : haosOrgs) {
                    // A prefix match on structlongnumber admits the parent's org and every org
                    // beneath it; for example, a parent org with long number P gives
                    // structlongnumber like 'P%', and two parent orgs give two such conditions
                    // joined by OR.
                    QFilter qFilter = new QFilter("structlongnumber", "like", haosOrg.getString("structlongnumber") + "%");
                    orgQFilter = orgQFilter==null? qFilter:orgQFilter.or(qFilter);
                }
                beforeF7SelectEvent.getCustomQFilters().add(orgQFilter);
            }
        }else if("bizcategorys".equals(propName)){
            DynamicObjectCollection parentBizCategories = parent.getDynamicObjectCollection("bizcategorys");
            List<Long> parentBizCatIds = parentBizCategories.stream().map(bizCategoryDy -> bizCategoryDy.getLong("fbasedataid_id")).collect(Collectors.toList());
            if (CollectionUtils.isNotEmpty(parentBizCatIds)) {
                // The child may pick only business category ids that the parent already holds.
                QFilter bizCategoryQFilter=new QFilter("id","in",parentBizCatIds);
                beforeF7SelectEvent.getCustomQFilters().add(bizCategoryQFilter);
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs evt) {
        super.propertyChanged(evt);
        String propName = evt.getProperty().getName();
        IDataModel model = this.getView().getModel();
        DynamicObject dataEntity=model.getDataEntity();
        boolean isLeaf=dataEntity.getBoolean("isleaf");
        ChangeData[] changeSet = evt.getChangeSet();
        // Only the first change entry is read; its old and new values are the field's whole entry
        // collections.
        Object oldValue = changeSet[0].getOldValue();
        Object newValue = changeSet[0].getNewValue();
        switch(propName){
            case "parent":
                // Clearing both fields stops the category from keeping values that the new
                // parent's picker restrictions might not allow.
                model.setValue("bizcategorys",null);
                model.setValue("adminorgs",null);
                break;
            case "adminorgs":
            case "bizcategorys":
                // A leaf has no descendants that could reference the removed values, so the check
                // runs only for non-leaf categories.
                if(!isLeaf) {
                    String cacheKey = getCacheKey(propName);
                    String cacheValue = this.getView().getPageCache().get(cacheKey);
                    // the change comes from restoring the old value below, so skip the check once
                    if(cacheValue!=null){
                        this.getView().getPageCache().remove(cacheKey);
                        return ;
                    }
                    String errTips=checkSubNodeReferance((DynamicObjectCollection)oldValue,(DynamicObjectCollection)newValue,propName);
                    if(StringUtils.isNotEmpty(errTips)){
                        this.getView().showTipNotification(errTips);
                        // The flag is stored before the old value is restored, so the change event
                        // raised by that setValue finds it and returns instead of validating the
                        // restore.
                        this.getView().getPageCache().put(cacheKey, cacheKey);
                        model.setValue(propName,oldValue);
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Each field gets its own key, such as cache_adminorgs, so a pending skip for one field never
     * swallows a change to the other.
     */
    private String getCacheKey(String cacheProp) {
        return "cache_"+cacheProp;
    }

    /**
     * Returns the error text to show, or null when no removed entry is in use. Removed entries are
     * the old rows minus the new rows by base data id, so additions are never checked.
     */
    private String checkSubNodeReferance(DynamicObjectCollection beforeChanged, DynamicObjectCollection afterChanged, String propName) {
        long id = this.getView().getModel().getDataEntity().getLong("id");
        List<DynamicObject> differDys = subtractCollection(beforeChanged, afterChanged);
        if (CollectionUtils.isNotEmpty(differDys)) {
            Map<Long, DynamicObject> differDyMap = differDys.stream().collect(
                    Collectors.toMap(differDy -> differDy.getLong("fbasedataid_id"), differDy -> differDy, (dy1, dy2) -> dy1));
            if ("adminorgs".equals(propName))return checkAdminOrgUsed(afterChanged,differDys,differDyMap);
            // For business categories every descendant is walked without an id filter, so a child
            // that lacks a removed id does not hide deeper descendants that hold it; only the rows
            // holding a removed id are kept below.
            List<DynamicObject> dynamicObjects = queryAllSubNodeIter(Lists.newArrayList(id),"bizcategorys,bizcategorys.fbasedataid,bizcategorys.fbasedataid_id",
                    null);
            // Each returned row is one descendant entry, so an id used by several descendants is
            // reduced to one before the names are built.
            List<Long> usedBizList = dynamicObjects.stream().map(dy -> dy.getLong("bizcategorys.fbasedataid_id")).filter(differDyMap::containsKey).distinct().collect(Collectors.toList());
            if (CollectionUtils.isNotEmpty(usedBizList)) {
                String names = concatName(usedBizList, differDyMap);
                return ResManager.loadKDString("业务分类“%1$s”正在被下级知识库分类引用，不允许删除。","KnowledgeCategoryEdit_1","hros-hraic-formplugin",names);
            }
        }
        return null;
    }

    /**
     * A removed org counts as used when a remaining descendant org has a long number that starts
     * with the removed org's long number. For example, if the category keeps K and removes R, a
     * descendant org under R but not under K is reported against R.
     */
    private String checkAdminOrgUsed(DynamicObjectCollection afterChanged, List<DynamicObject> differDys, Map<Long, DynamicObject> differDyMap) {
        Set<Long> changedIdSet = afterChanged.stream().map(dy -> dy.getLong("fbasedataid_id")).collect(Collectors.toSet());
        // Descendants are read without an id filter, because a descendant's org may sit below a
        // removed org without being that org.
        List<DynamicObject> dynamicObjects = queryAllSubNodeIter(Lists.newArrayList(this.getView().getModel().getDataEntity().getLong("id")),
                "adminorgs,adminorgs.fbasedataid,adminorgs.fbasedataid_id", null);
        Set<Long> subOrgIdSet = dynamicObjects.stream().map(dy -> dy.getLong("adminorgs.fbasedataid_id")).collect(Collectors.toSet());
        List<Long> adminOrgIds=Lists.newArrayList(changedIdSet);
        adminOrgIds.addAll(differDyMap.keySet());
        adminOrgIds.addAll(subOrgIdSet);
        HRBaseServiceHelper haosAdminOrgService=new HRBaseServiceHelper("haos_adminorghrf7");
        // A single query fetches the long numbers of the kept, removed and descendant orgs; the
        // maps below split the results by role.
        DynamicObject[] haosOrgs = haosAdminOrgService.query("structlongnumber", new QFilter[]{new QFilter("id", "in",adminOrgIds)});
        Map<Long,DynamicObject> subUsedOrgsMap=new HashMap<>(subOrgIdSet.size());
        Map<String,DynamicObject> differOrgsMap=new HashMap<>(differDys.size());
        Map<String,DynamicObject> changedOrgsMap=new HashMap<>(afterChanged.size());
        for (DynamicObject haosOrg : haosOrgs) {
            if(subOrgIdSet.contains(haosOrg.getLong("id"))){
                subUsedOrgsMap.put(haosOrg.getLong("id"),haosOrg);
            }
            if(differDyMap.get(haosOrg.getLong("id"))!=null){
                differOrgsMap.put(haosOrg.getString("structlongnumber"),haosOrg);
            }
            if(changedIdSet.contains(haosOrg.getLong("id"))){
                changedOrgsMap.put(haosOrg.getString("structlongnumber"),haosOrg);
            }
        }
        Set<Long> subUsedOrgIdSet=Sets.newHashSet(subOrgIdSet);
        // For each kept org, the scan removes from the candidates every descendant org that lies
        // under the kept org's long number or has no lookup record. Descendant orgs left in
        // subUsedOrgIdSet are the ones still checked against removals.
        for (String changedOrgStructLongNumber : changedOrgsMap.keySet()) {
            for(Long subUsedOrgId:subOrgIdSet){
                DynamicObject subUsedOrg=subUsedOrgsMap.get(subUsedOrgId);
                if(subUsedOrg!=null&&!subUsedOrg.getString("structlongnumber").startsWith(changedOrgStructLongNumber)) continue;
                subUsedOrgIdSet.remove(subUsedOrgId);
            }
        }
        Set<Long> usedOrgIdSet=new HashSet<>(differOrgsMap.size());
        for(Map.Entry<String,DynamicObject> differOrgsEntry:differOrgsMap.entrySet()){
            for(Long subUsedOrgId:subUsedOrgIdSet){
                DynamicObject subUsedOrg=subUsedOrgsMap.get(subUsedOrgId);
                // The prefix test matches a descendant org that is equal to or below the removed
                // org; usedOrgIdSet collects the removed org's id, which is also a key of
                // differDyMap and is used for naming.
                if(subUsedOrg!=null&&subUsedOrg.getString("structlongnumber").startsWith(differOrgsEntry.getKey())){
                    usedOrgIdSet.add(differOrgsEntry.getValue().getLong("id"));
                }
            }
        }
        if (CollectionUtils.isNotEmpty(usedOrgIdSet)) {
            String names = concatName(Lists.newArrayList(usedOrgIdSet), differDyMap);
            return ResManager.loadKDString("行政组织“%1$s”正在被下级知识库分类引用，不允许删除。","KnowledgeCategoryEdit_4","hros-hraic-formplugin",names);
        }
        return null;
    }

    /**
     * Joins the names of the given ids, each of which must be a key of differDyMap. After the
     * fourth name, if more remain, the omission mark is appended and the loop stops: six ids give
     * a、b、c、d followed by the mark, while exactly four ids give no mark.
     */
    private String concatName(List<Long> usedIdList, Map<Long, DynamicObject> differDyMap) {
        String concat = ResManager.loadKDString("、","KnowledgeCategoryEdit_2","hros-hraic-formplugin");
        String omit=ResManager.loadKDString("...","KnowledgeCategoryEdit_3","hros-hraic-formplugin");
        StringBuilder names=new StringBuilder();
        for(int index=0;index<usedIdList.size();index++){
            Long usedId = usedIdList.get(index);
            DynamicObject usedDy = differDyMap.get(usedId);
            names.append(usedDy.getString("fbasedataid.name"));
            if(index>=3&&usedIdList.size()>index+1){
                names.append(omit);
                break;
            }
            if(usedIdList.size()>index+1) {
                names.append(concat);
            }
        }
        return names.toString();
    }

    /**
     * Keeps the minuend rows whose fbasedataid_id is absent from the subtrahend; an empty minuend
     * gives a new empty list.
     */
    private List<DynamicObject> subtractCollection(List<DynamicObject> minuend, List<DynamicObject> subtrahend) {
        if(CollectionUtils.isEmpty(minuend)) return Lists.newArrayList();
        // When nothing is subtracted, the minuend list itself is returned rather than a new list.
        if(CollectionUtils.isEmpty(subtrahend)) return minuend;
        Map<Long, DynamicObject> subtractedDyMap = subtrahend.stream().collect(Collectors.toMap(subtractedDy -> subtractedDy.getLong("fbasedataid_id"), subtractedDy -> subtractedDy,(s0,s1)->s0));
        return minuend.stream().filter(subtractorDy -> !subtractedDyMap.containsKey(subtractorDy.getLong("fbasedataid_id"))).collect(Collectors.toList());
    }

    /**
     * Walks the category tree in hraic_klcategory one level at a time: one query fetches the
     * children of all given parents, and children that are not leaves become the parents for the
     * next call. Recursion ends at the first level with no non-leaf child. isleaf and id are
     * always added to the requested properties because the walk itself needs them.
     */
    private List<DynamicObject> queryAllSubNodeIter(List<Long> parentIds,String properties,QFilter qFilter){
        QFilter parentIdFilter=new  QFilter("parent.id","in",parentIds);
        QFilter[] qFilters=qFilter!=null?new QFilter[]{parentIdFilter,qFilter}:new QFilter[]{parentIdFilter};
        HRBaseServiceHelper hraicKnowledgeCategoryHelper=new HRBaseServiceHelper("hraic_klcategory");
        DynamicObject[] children = hraicKnowledgeCategoryHelper.queryOriginalArray(properties+",isleaf,id",qFilters);
        List<DynamicObject> childrenList = Arrays.stream(children).collect(Collectors.toList());
        // nonLeafIds holds the ids of children whose isleaf is false, which are the only children
        // that can have descendants of their own.
        List<Long> nonLeafIds= Arrays.stream(children).filter(child->!child.getBoolean("isleaf")).map(child->child.getLong("id")).collect(Collectors.toList());
        if(CollectionUtils.isNotEmpty(nonLeafIds)){
            childrenList.addAll(queryAllSubNodeIter(nonLeafIds,properties,qFilter));
        }
        return childrenList;
    }

}
