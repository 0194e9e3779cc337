/*
 * Builds a knowledge-base classification tree beside a list and keeps the list, toolbar and
 * maintenance forms in step with the selected node. doInitializeTree loads the categories the user
 * may see and nests them under the category with id 1010. It then hangs subcategory records
 * beneath them and installs the result as the tree model root. Every later lookup walks that
 * in-memory tree through treeNodeToMap, and each node carries a data map with its entity type and
 * level, which drives button state, the list filter and what may be added, edited or deleted. Add
 * and edit open modal forms and delete asks for confirmation; their callbacks rebuild the tree
 * from scratch.
 */
package kd.hros.hraic.formplugin.web;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.tree.TreeNode;
import kd.bos.entity.tree.TreeNodeLabel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.events.BuildTreeListFilterEvent;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.control.VectorAp;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.util.TreeViewSearchTool;
import kd.hros.hraic.business.KlTreeListUtils;
import kd.hros.hraic.business.KnowledgeCategoryService;

import org.apache.commons.collections.CollectionUtils;

/**
 * 知识库分类树
 */
@SuppressWarnings(value = "all")
public class KnowledgeTreeList extends AbstractTreeListPlugin {
    private static final Log LOG = LogFactory.getLog(KnowledgeTreeList.class);//新建日志对象
    /**
     * Keys of the per-node data map built by dyToMap: TYPE_NAME holds the entity type name that
     * decides whether a node is a category or a subcategory, NODE_LEVEL its depth count, and LEAF
     * is set when a build pass finds no children.
     */
    private static final String NODEID = "nodeId";
    private static final String TYPE_NAME = "typeName";
    private static final String LEAF = "leaf";
    private static final String NODE_LEVEL = "nodeLevel";
    /**
     * Shared query helper for subcategory records, used by buildTreeNode to load every record that
     * hangs under a category or another subcategory.
     */
    private static final HRBaseServiceHelper SERVICE_HELPER = new HRBaseServiceHelper("hraic_klsubcategory");

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
    }

    /**
     * After each data bind, re-finds the model's current node in the rebuilt tree, re-enables the
     * three tree toolbar buttons and lets dealTreeToolBarAndListButton adjust them by node type.
     * It then focuses and expands that node so the selection survives a refresh.
     */
    @Override
    public void afterBindData(EventObject event) {
        super.afterBindData(event);
        ITreeModel treeModel = this.getTreeListView().getTreeModel();
        Map<String, TreeNode> treeNodeMap = treeNodeToMap(treeModel.getRoot());
        String nodeId = (String) treeModel.getCurrentNodeId();
        TreeNode treeNode = treeNodeMap.get(nodeId);
        // A stale current id, for example one left after a delete, ends the method before any
        // button state is touched.
        if (treeNode == null) {
            LOG.info("节点已被删除，TREENODE为null, nodeId:{}", nodeId);
            return;
        }
        // Enabled on every bind; dealTreeToolBarAndListButton afterwards only recolours edit and
        // delete and toggles the list's tblnew button, so it never disables these three.
        this.getView().setEnable(true, "btnnew", "btnedit", "btndel");
        this.dealTreeToolBarAndListButton(treeNode);
        TreeView treeView = this.getTreeListView().getTreeView();
        treeView.focusNode(treeNode);
        treeView.expand(nodeId);
    }

    @Override
    public void initializeTree(EventObject eventObject) {
        super.initializeTree(eventObject);
        doInitializeTree();
    }

    /**
     * Rebuilds the whole tree from the database each time: at initialization and again after the
     * add, edit and delete callbacks. If the user may see no category, or the 1010 root is not
     * among them, the existing model is left as it was.
     */
    private void doInitializeTree() {
        TreeView treeView = this.getTreeListView().getTreeView();
        KnowledgeCategoryService categoryService = new KnowledgeCategoryService();
        List<DynamicObject> withPermission = categoryService.getWithPermission();
        if (CollectionUtils.isEmpty(withPermission)) {
            LOG.info("KnowledgeTreeList doInitializeTree: withPermission is empty, skip tree init.");
            return;
        }
        TreeNode rootNode = buildTreeNode(withPermission);
        if (rootNode == null) {
            LOG.info("KnowledgeTreeList doInitializeTree: rootNode is null, skip tree init.");
            return;
        }
        // 设置根节点
        this.getTreeListView().getTreeModel().setRoot(rootNode);
        rootNode.setIsOpened(true);
        this.getTreeListView().getTreeModel().setRoot(rootNode);
        // The root becomes the current node, so buildTreeListFilter first runs against the root
        // and therefore against the whole tree.
        this.getTreeListView().getTreeModel().setCurrentNodeId(rootNode.getId());
        this.getTreeListView().getTreeModel().setRootVisable(true);
        treeView.focusNode(rootNode);
        // The full tree is also kept as JSON in the page cache under the key treeview.
        this.getView().getPageCache().put("treeview", SerializationUtils.toJsonString(rootNode));
    }

    /**
     * Builds the tree in two passes. First, categories nest by parent id starting from id 1010,
     * and each category node is recorded in catNodeIdMap. Second, subcategories are loaded and
     * attached under those category nodes and under each other.
     */
    private TreeNode buildTreeNode(List<DynamicObject> withPermission) {
        Map<Long, DynamicObject> catWithPermissionMap = Maps.newHashMapWithExpectedSize(withPermission.size());
        Map<Long, List<DynamicObject>> catWithPermissionParentIdMap = Maps.newHashMapWithExpectedSize(withPermission.size());

        // Groups the permitted categories by parent id so buildChildTreeNode can fetch a node's
        // children in one lookup; a category whose parent is not permitted is never reached from
        // the root and stays out of the tree.
        for (DynamicObject dy : withPermission) {
            long parentId = dy.getLong("parent.id");
            catWithPermissionMap.put(dy.getLong("id"), dy);
            List<DynamicObject> byParentDys = catWithPermissionParentIdMap.getOrDefault(parentId, new ArrayList<>(10));
            byParentDys.add(dy);
            catWithPermissionParentIdMap.put(parentId, byParentDys);
        }

        // Root id of the tree; buildTreeListFilter falls back to the same id when no node is
        // selected.
        long categoryId = 1010L;
        DynamicObject rootDyn = catWithPermissionMap.get(categoryId);
        if (rootDyn == null) {
            LOG.info("KnowledgeTreeList buildTreeNode: root category not found in permission list, categoryId={}", categoryId);
            return null;
        }
        long id = rootDyn.getLong("id");
        TreeNode root = new TreeNode("", String.valueOf(id), rootDyn.getString("name"), dyToMap(rootDyn, null));
        root.setIsOpened(true);
        // 分类节点及其ID
        Map<TreeNode, Long> catNodeIdMap = new HashMap<>(16);
        catNodeIdMap.put(root, categoryId);
        buildChildTreeNode(catWithPermissionParentIdMap, root, catNodeIdMap);

        // Loads subcategories that sit directly under one of the built category nodes (source
        // true), together with those whose source is false, whose position comes from their parent
        // record.
        QFilter qFilter = new QFilter("source", "=", true);
        qFilter = qFilter.and("category.id", "in", catNodeIdMap.values());
        qFilter.or("source", "=", false);
        String props = String.join(",", "category", "parent", "source", "name");
        DynamicObject[] subCategorys = SERVICE_HELPER.query(props, new QFilter[]{qFilter});
        Map<Long, List<DynamicObject>> subCategoryParentIdMap = new HashMap<Long, List<DynamicObject>>(16);

        long parentId;
        // The key is chosen by source. A record with source true and category.id 1011 goes under
        // category node 1011. A record with source false and parent.id 5 goes under whichever node
        // has id 5.
        for (DynamicObject subCategory : subCategorys) {
            if (subCategory.getBoolean("source")) {
                parentId = subCategory.getLong("category.id");
            } else {
                parentId = subCategory.getLong("parent.id");
            }

            List<DynamicObject> parentList = subCategoryParentIdMap.getOrDefault(parentId, new ArrayList<>(10));
            parentList.add(subCategory);
            subCategoryParentIdMap.put(parentId, parentList);
        }

        // Each category node gets its subcategories appended after its category children, and
        // buildChildTreeNode recurses into the new nodes, so nested subcategories are placed too.
        // A fresh map is passed so the entry set being iterated is never added to.
        Set<Map.Entry<TreeNode, Long>> catNodeMapEntry = catNodeIdMap.entrySet();
        for (Map.Entry<TreeNode, Long> treeNodeLongEntry : catNodeMapEntry) {
            TreeNode catTree = treeNodeLongEntry.getKey();
            buildChildTreeNode(subCategoryParentIdMap, catTree, new HashMap<>(10));
        }
        return root;
    }

    /**
     * Recursively creates the child nodes of parentNode from the records keyed by its id and adds
     * parentNode to catNodeIdMap. It appends the children to any the node already has, so it can
     * run twice on one node: once for categories and once for subcategories.
     */
    private void buildChildTreeNode(Map<Long, List<DynamicObject>> parentIdDynListMap, TreeNode parentNode, Map<TreeNode, Long> catNodeIdMap) {
        final long parentId = Long.parseLong(parentNode.getId());
        List<DynamicObject> childrenDyns = parentIdDynListMap.getOrDefault(parentId, new ArrayList<>(0));
        // 孩子节点
        List<TreeNode> childrenNodes = childrenDyns
                .stream()
                .map(childDy -> {
                    // The data map depends on the parent's data, so a parent must have its data
                    // set before its children are built.
                    Map<String, Object> dataMap = dyToMap(childDy, parentNode);
                    final TreeNode treeNode = new TreeNode(String.valueOf(parentId), childDy.getString("id"), childDy.getString("name"), dataMap);
                    final String typeName = (String) dataMap.get(TYPE_NAME);
                    if ("hraic_klcategory".equals(typeName)) {
                        dealCategoryNodeLabel(treeNode);
                    }
                    treeNode.setIsOpened(true);
                    // 默认都是最底层叶子
                    treeNode.setLeaf(true);
                    return treeNode;
                })
                .collect(Collectors.toList());

        // Every visited node is recorded, not only leaves; buildTreeNode uses these ids for the
        // subcategory query and iterates the keys for the second pass.
        catNodeIdMap.put(parentNode, parentId);
        // With no children, the node is marked in its data and childrenNodes becomes null. An
        // existing child list is then kept, and a node that had none keeps a null list, which
        // treeNodeToMap skips.
        if (childrenNodes.isEmpty()) {
            Map<String, Object> data = (Map) parentNode.getData();
            if (data != null) {
                data.put(LEAF, true);
            }
            childrenNodes = null;
        } else {
            // Children were created with leaf set to true; the parent is switched back here once
            // it proves to have any.
            parentNode.setLeaf(false);
            for (TreeNode childrenNode : childrenNodes) {
                buildChildTreeNode(parentIdDynListMap, childrenNode, catNodeIdMap);
            }
        }

        List<TreeNode> parChildren = parentNode.getChildren();
        if (parChildren == null) {
            parentNode.setChildren(childrenNodes);
        } else {
            if (childrenNodes != null) {
                parChildren.addAll(childrenNodes);
                parentNode.setChildren(parChildren);
            }
        }
    }

    /**
     * Updates the toolbar and list buttons for the clicked node; an empty id, or one not in the
     * current tree, does nothing.
     */
    public void treeNodeClick(TreeNodeEvent event) {
        String nodeId = (String) event.getNodeId();
        if (nodeId == null || nodeId.isEmpty()) {
            return;
        }

        Map<String, TreeNode> treeNodeMap = treeNodeToMap(this.getTreeListView().getTreeModel().getRoot());

        TreeNode treeNode = treeNodeMap.get(nodeId);
        if (treeNode == null) {
            LOG.info("节点已被删除，TREENODE为null, nodeId:{}", nodeId);
            return;
        }
        dealTreeToolBarAndListButton(treeNode);
    }

    /**
     * Restricts the list to the subcategories at or below the selected node. The filter is built
     * on childIds while it is still empty, and the subcategory ids are appended to that same list
     * further down. Category nodes add nothing, so a category with no subcategory below it gives
     * an empty in list.
     */
    @Override
    public void buildTreeListFilter(BuildTreeListFilterEvent event) {
        super.buildTreeListFilter(event);
        List<Long> childIds = new ArrayList<>(10);
        QFilter filter = new QFilter("klsubcategory", "in", childIds);
        event.addQFilter(filter);
        String currentNodeId = (String) event.getNodeId();
        if (currentNodeId == null || currentNodeId.isEmpty()) {
            LOG.info("当前选中了空节点，展示所有");
            // Falls back to the root id used in buildTreeNode.
            currentNodeId = "1010";
        }

        Map<String, TreeNode> treeNodeMap = treeNodeToMap(this.getTreeListView().getTreeModel().getRoot());

        TreeNode treeNode = treeNodeMap.get(currentNodeId);
        if (treeNode == null) {
            LOG.info("节点已被删除，TREENODE为null, nodeId:{}", currentNodeId);
            return;
        }
        // Starts with the selected node itself, so a selected subcategory is included alongside
        // whatever KlTreeListUtils.getAllChildren appends for it.
        List<TreeNode> children = new ArrayList<>(10);
        children.add(treeNode);
        KlTreeListUtils.getAllChildren(treeNode, children);
        for (TreeNode child : children) {
            Map<String, Object> data = (Map<String, Object>) child.getData();
            // A node without data ends the collection, and the ids gathered so far are the only
            // ones in the filter.
            if (data == null) {
                return;
            }
            String dynType = (String) data.get(TYPE_NAME);
            // Node ids are record ids, so a subcategory node's id is the klsubcategory value to
            // match.
            if ("hraic_klsubcategory".equals(dynType)) {
                childIds.add(Long.parseLong(child.getId()));
            }
        }
    }

    /**
     * Stores the node's type in the page cache as currentnote_type and sets button state by type.
     * On a category, the edit and delete icons get the lighter grey and the list's new button is
     * disabled; on any other type they get the darker grey and new is enabled. Nodes without data
     * are logged and left alone.
     */
    private void dealTreeToolBarAndListButton(TreeNode treeNode) {
        Map<String, Object> data = (Map<String, Object>) treeNode.getData();
        if (data == null) {
            LOG.warn("【treeNodeClick】节点获取Data为空，需要检查节点树");
            return;
        }
        String dynType = (String) data.get(TYPE_NAME);
        this.getView().getPageCache().put("currentnote_type", dynType);

        if ("hraic_klcategory".equals(dynType)) {
            dealVectorAp("#B2B2B2");
            this.getView().setEnable(Boolean.FALSE, "tblnew");
        } else {
            this.getView().setEnable(Boolean.TRUE, "tblnew");
            dealVectorAp("#666666");
        }
    }

    /**
     * Recolours the edit and delete tree buttons by pushing fresh control metadata that holds only
     * a key and a foreground colour.
     */
    private void dealVectorAp(String color) {
        VectorAp editAp = new VectorAp();
        editAp.setKey("btnedit");
        editAp.setForeColor(color);
        this.getView().updateControlMetadata(editAp.getKey(), editAp.createControl());

        VectorAp delAp = new VectorAp();
        delAp.setKey("btndel");
        delAp.setForeColor(color);
        this.getView().updateControlMetadata(delAp.getKey(), delAp.createControl());
    }

    /**
     * Attaches a single localized grey label to category nodes, shown with the node text in the
     * tree.
     */
    private void dealCategoryNodeLabel(TreeNode treeNode) {
        List<TreeNodeLabel> labelParaList = new ArrayList<TreeNodeLabel>(8);
        final String nodeText = ResManager.loadKDString("预置", "KnowledgeTreeList_11", "hros-hraic-formplugin");
        TreeNodeLabel presetLabel = new TreeNodeLabel(nodeText, "#B2B2B2");
        labelParaList.add(presetLabel);
        treeNode.setLabelShowType(1);
        treeNode.setLabelPara(labelParaList);
    }

    /**
     * Supplies a node's children from the in-memory tree model rather than from a query, returning
     * an empty list for nodes with none.
     */
    @Override
    public void refreshNode(RefreshNodeEvent e) {
        TreeNode treeNode = this.getTreeListView().getTreeModel().getRoot().getTreeNode(e.getNodeId().toString());
        if (CollectionUtils.isNotEmpty(treeNode.getChildren())) {
            e.setChildNodes(treeNode.getChildren());
        } else {
            e.setChildNodes(Collections.emptyList());
        }
    }

    /**
     * 树工具条，新增、编辑、删除
     */
    public void treeToolbarClick(EventObject args) {
        // Acts on the focused node, which must still be in the current tree. New is allowed under
        // any node and goes through addGroupNode's limits. Edit and delete are refused on category
        // nodes, on the root, and when the list view reports isNeedRefreshTree as false.
        Control ctl = (Control) args.getSource();
        String currentNodeId = this.getTreeListView().getTreeView().getTreeState().getFocusNodeId();
        TreeNode rootNode = this.getTreeListView().getTreeModel().getRoot();
        Map<String, TreeNode> nodeMap = treeNodeToMap(rootNode);
        TreeNode currentNode = nodeMap.get(currentNodeId);

        if (currentNode == null) {
            LOG.info("节点已被删除, currentNodeId:{}", currentNodeId);
            return;
        }

        if (ctl.getKey().equals("btnnew")) {
            addGroupNode("hraic_klsubcategory", currentNodeId, currentNode);
        } else if (ctl.getKey().equals("btnedit") || ctl.getKey().equals("btndel")) {
            Map<String, Object> data = (Map<String, Object>) currentNode.getData();
            if (data == null) {
                LOG.warn("【treeNodeClick】节点获取Data为空，需要检查节点树");
                return;
            }
            String dynType = (String) data.get(TYPE_NAME);
            // Only subcategory nodes may be edited or deleted here; category nodes just get a
            // notice.
            if ("hraic_klcategory".equals(dynType)) {
                final String msgEdit = ResManager.loadKDString("知识库分类不可编辑/删除，请联系管理员变更。",
                        "KnowledgeTreeList_10", "hros-hraic-formplugin");
                this.getView().showTipNotification(msgEdit);
                return;
            }

            if (ctl.getKey().equals("btnedit")) {
                if (StringUtils.isBlank(currentNodeId)) {
                    final String msg = ResManager.loadKDString("请选择有效的分组节点。",
                            "KnowledgeTreeList_1", "hros-hraic-formplugin");
                    this.getView().showTipNotification(msg);
                    return;
                }
                if (this.getTreeModel().getRoot().getId().equals(currentNodeId)) {
                    final String msg = ResManager.loadKDString("不允许编辑根节点。",
                            "KnowledgeTreeList_0", "hros-hraic-formplugin");
                    this.getView().showTipNotification(msg);
                    return;
                }
                if (!((ListView) this.getView()).isNeedRefreshTree()) {
                    final String msg = ResManager.loadKDString("禁用刷新情况不允许修改节点。",
                            "KnowledgeTreeList_2", "hros-hraic-formplugin");
                    this.getView().showTipNotification(msg);
                    return;
                }
                editGroupNode(currentNodeId);
            } else if (ctl.getKey().equals("btndel")) {
                if (StringUtils.isBlank(currentNodeId)) {
                    final String msg = ResManager.loadKDString("请选择有效的分组节点。",
                            "KnowledgeTreeList_4", "hros-hraic-formplugin");
                    this.getView().showTipNotification(msg);
                    return;
                }
                if (this.getTreeModel().getRoot().getId().equals(currentNodeId)) {
                    final String msg = ResManager.loadKDString("不允许删除根节点。",
                            "KnowledgeTreeList_3", "hros-hraic-formplugin");
                    this.getView().showTipNotification(msg);
                    return;
                }

                if (!((ListView) this.getView()).isNeedRefreshTree()) {
                    final String msg = ResManager.loadKDString("禁用刷新情况不允许删除节点。",
                            "KnowledgeTreeList_5", "hros-hraic-formplugin");
                    this.getView().showTipNotification(msg);
                    return;
                }
                String text = currentNode.getText();
                // The delete itself runs in confirmCallBack once the user answers this prompt,
                // which is identified by group_bar_del.
                ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("group_bar_del", this);
                String confirmMsg = String.format(ResManager.loadKDString("您确认删除分组\"%1$s\"？",
                        "KnowledgeTreeList_6", "hros-hraic-formplugin"), text);
                this.getView().showConfirm(confirmMsg,
                        MessageBoxOptions.YesNo, ConfirmTypes.Delete, confirmCallBacks);
            }
        }
    }

    /**
     * 编辑分组
     */
    private void editGroupNode(String currentNodeId) {
        // Opens the subcategory form modally in edit mode on the focused node's record; node ids
        // are record ids, so the focus id serves as the primary key. Closing the form triggers
        // closedCallBack with group_bar_edit, which rebuilds the tree.
        BillShowParameter formShowParameter = createFormShowParameter("hraic_klsubcategory", currentNodeId, "group_bar_edit");

        formShowParameter.setPkId(this.getTreeListView().getTreeView().getTreeState().getFocusNodeId());
        formShowParameter.setStatus(OperationStatus.EDIT);
        formShowParameter.setCustomParam("operate", "edit");

        this.getView().showForm(formShowParameter);
    }

    /**
     * Builds a modal form parameter for the entity. It passes the entity's alias as the table
     * custom parameter and the node id as id, and routes the close event back to this plugin under
     * actionId.
     */
    private BillShowParameter createFormShowParameter(String entityId, String currentNodeId, String actionId) {

        BaseShowParameter formShowParameter = new BaseShowParameter();
        formShowParameter.setFormId(entityId);
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        DynamicObjectType billMET = MetadataServiceHelper.getDataEntityType(entityId);
        String tblName = billMET.getAlias();
        formShowParameter.setCustomParam("table", tblName);
        CloseCallBack callBack = new CloseCallBack(this, actionId);
        formShowParameter.setCloseCallBack(callBack);
        formShowParameter.setCustomParam("id", currentNodeId);
        return formShowParameter;
    }

    /**
     * 新增分组
     */
    private void addGroupNode(String entityId, String currentNodeId, TreeNode currentNode) {
        // Checks the limits, then opens the subcategory form in add mode with the parent's details
        // so the new record can be placed under the current node.
        Map<String, Object> data = (Map<String, Object>) currentNode.getData();
        if (data == null) {
            LOG.warn("【addGroupNode】节点获取Data为空，需要检查节点树");
            return;
        }

        String dynType = (String) data.get(TYPE_NAME);
        // Level as computed in dyToMap: 1 for the root and for nodes directly under a category,
        // and the parent's level plus one beneath a subcategory.
        int level = (int) data.getOrDefault(NODE_LEVEL, 1);
        List<TreeNode> children = currentNode.getChildren();
        // Refused when the node already has more than ten children, or when it is a subcategory at
        // level 10 or deeper; a category parent is never refused for depth. Example: a child is
        // allowed under a level 9 subcategory and would be level 10, but not under level 10.
        if ((children != null && children.size() > 10) || (level >= 10 && !"hraic_klcategory".equals(dynType))) {
            final String msg = ResManager.loadKDString("最多可添加十级知识库分类。", "KnowledgeTreeList_9", "hros-hraic-formplugin");
            this.getView().showTipNotification(msg);
            return;
        }
        BillShowParameter formShowParameter = createFormShowParameter(entityId, currentNodeId, "group_bar_add");

        formShowParameter.setCustomParam("operate", "addnew");
        Map<String, Object> parentInfo = new HashMap<>();
        // source tells the form whether the parent is a category, matching how buildTreeNode
        // places a record by category.id or by parent.id.
        parentInfo.put("source", "hraic_klcategory".equals(dynType));
        parentInfo.put("nodeid", currentNodeId);
        parentInfo.put("level", level);
        formShowParameter.setCustomParams(parentInfo);
        this.getView().showForm(formShowParameter);
    }

    /**
     * treeNode树转换为树节点Map，key: id, value: treeNode
     *
     * @param rootNode 根节点
     * @return 树节点Map
     */
    private Map<String, TreeNode> treeNodeToMap(TreeNode rootNode) {
        Queue<TreeNode> treeNodeQueue = new LinkedList<>();
        Map<String, TreeNode> nodeMap = new HashMap<>(10);
        if (rootNode == null) {
            return nodeMap;
        }
        treeNodeQueue.add(rootNode);
        while (!treeNodeQueue.isEmpty()) {
            TreeNode treeNode = treeNodeQueue.poll();
            nodeMap.put(treeNode.getId(), treeNode);
            List<TreeNode> children = treeNode.getChildren();
            if (children == null) {
                continue;
            }
            for (TreeNode child : children) {
                if (child != null) {
                    treeNodeQueue.offer(child);
                }
            }
        }
        return nodeMap;
    }

    /**
     * Builds a node's data map holding the entity type name, record id and level. The root, called
     * with no parent, gets level 1, as do children of a category, while a child of a level 3
     * subcategory gets 4. If the parent's data map is empty no level is stored and readers fall
     * back to 1; a null record gives an empty map.
     */
    private Map<String, Object> dyToMap(DynamicObject dy, TreeNode parentNode) {
        Map<String, Object> resMap = new HashMap<>(16);
        if (dy != null) {
            final DynamicObjectType dynamicObjectType = dy.getDynamicObjectType();
            String typeName = dynamicObjectType.getName();
            resMap.put(TYPE_NAME, typeName);
            resMap.put(NODEID, dy.getLong("id"));
            if (parentNode != null) {
                Map<String, Object> parentData = (Map<String, Object>) parentNode.getData();
                if (parentData != null && !parentData.isEmpty()) {
                    String parTypeName = (String) parentData.get(TYPE_NAME);
                    if ("hraic_klcategory".equals(parTypeName)) {
                        resMap.put(NODE_LEVEL, 1);
                    } else {
                        int parNodeLevel = (int) parentData.getOrDefault(NODE_LEVEL, 1);
                        resMap.put(NODE_LEVEL, parNodeLevel + 1);
                    }
                }
            } else {
                resMap.put(NODE_LEVEL, 1);
            }
        }
        return resMap;
    }

    /**
     * After the add or edit form closes, whatever the outcome, the tree is rebuilt from the
     * database and the tree view refreshed so new or renamed subcategories show.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        if ("group_bar_add".equals(actionId) || "group_bar_edit".equals(actionId)) {
            doInitializeTree();
            this.getTreeListView().refreshTreeView();
        }
    }

    /**
     * On Yes to the delete prompt, deletes the focused subcategory together with the ids
     * KlTreeListUtils.getAllChildIds appends for it, in one delete operation, then reports success
     * or the operation result.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        if (event.getResult() == MessageBoxResult.Yes
                && "group_bar_del".equals(event.getCallBackId())) {
            String nodeId = this.getTreeListView().getTreeView().getTreeState().getFocusNodeId();
            Map<String, TreeNode> treeNodeMap = treeNodeToMap(this.getTreeListView().getTreeModel().getRoot());
            TreeNode treeNode = treeNodeMap.get(nodeId);
            if (treeNode == null) {
                LOG.info("节点已被删除，TREENODE为null, nodeId:{}", nodeId);
                return;
            }
            List<Long> childIds = new ArrayList<>(10);
            KlTreeListUtils.getAllChildIds(treeNode, childIds);
            // The node's own id is added after those of its descendants.
            childIds.add(Long.parseLong(nodeId));
            OperationResult result = OperationServiceHelper.executeOperate("delete", "hraic_klsubcategory",
                    childIds.toArray(new Object[0]), OperateOption.create());
            if (result.isSuccess()) {
                final String msg = ResManager.loadKDString("删除成功。",
                        "KnowledgeTreeList_7", "hros-hraic-formplugin");
                this.getView().showSuccessNotification(msg);
            } else {
                final String msg = ResManager.loadKDString("删除", "KnowledgeTreeList_8", "hros-hraic-formplugin");
                this.getView().showOperationResult(result, msg);
            }
        }
        // Runs for these callback ids whatever the answer, so the tree is rebuilt and the list
        // refreshed even after No.
        if ("group_bar_del".equals(event.getCallBackId()) || "group_bar_edit".equals(event.getCallBackId())) {
            doInitializeTree();
            this.getTreeListView().refresh();
        }
    }

    /**
     * Runs the shared tree search, which leaves its match in the page cache under the tree view
     * key plus searchNode. A blank entry means nothing matched, and the user is told so.
     * Afterwards the toolbar follows whichever node is focused.
     */
    @Override
    public void search(SearchEnterEvent evt) {
        super.search(evt);
        String text = evt.getText();
        TreeViewSearchTool.search(text, this.getTreeListView().getTreeView(), this.getPageCache());
        TreeView treeView = this.getTreeListView().getTreeView();
        String treeViewKey = treeView.getKey();
        IPageCache pageCache = this.getPageCache();
        final String search = pageCache.get(treeViewKey + "searchNode");
        if (HRStringUtils.isBlank(search)) {
            final String msg = ResManager.loadKDString("已完成搜索，没有找到搜索项。",
                    "KnowledgeTreeList_12", "hros-hraic-formplugin");
            this.getView().showTipNotification(msg);
        }
        String nodeId = this.getTreeListView().getTreeView().getTreeState().getFocusNodeId();
        if (nodeId == null || nodeId.isEmpty()) {
            return;
        }
        Map<String, TreeNode> treeNodeMap = treeNodeToMap(this.getTreeModel().getRoot());
        TreeNode treeNode = treeNodeMap.get(nodeId);
        if (treeNode == null) {
            LOG.info("节点已被删除，TREENODE为null, nodeId:{}", nodeId);
            return;
        }
        dealTreeToolBarAndListButton(treeNode);
    }
}
