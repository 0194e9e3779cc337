/*
 * Knowledge category (hraic_klcategory) rules: how deep the category tree may grow, and which
 * categories the current user's data permission lets him see.
 */
package kd.hros.hraic.business;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hros.hraic.util.ObjectUtils;

public class KnowledgeCategoryService {

    private static final String ENTITY_CATEGORY = "hraic_klcategory";

    /**
     * Whether a child may be added under the node: false when the selected category is already at
     * maxLevel. A node id that is no category id (the tree's default id when nothing is selected)
     * passes.
     */
    public boolean levelLimit(String nodeId, int maxLevel) {
        long categoryId = ObjectUtils.getLongValOfObject(nodeId);
        if (categoryId == 0L) {
            return true;
        }
        DynamicObject category = new HRBaseServiceHelper(ENTITY_CATEGORY).queryOne("level", categoryId);
        return category == null || category.getInt("level") < maxLevel;
    }

    /**
     * The categories, with id, name and parent, that the current user's data permission on
     * hraic_klcategory allows; all of them when no data rule limits it.
     */
    public List<DynamicObject> getWithPermission() {
        long userId = RequestContext.get().getCurrUserId();
        QFilter permFilter = PermissionServiceHelper.getDataPermission(userId, "hraic", ENTITY_CATEGORY);
        QFilter[] filters = permFilter == null ? new QFilter[0] : new QFilter[]{permFilter};
        return new ArrayList<>(Arrays.asList(new HRBaseServiceHelper(ENTITY_CATEGORY).query("id,name,parent", filters)));
    }
}
