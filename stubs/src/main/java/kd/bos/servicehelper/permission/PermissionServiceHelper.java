/*
 * Stand-in for the host platform: permissions answered from grants held in the store.
 * bos_user {id, issuperuser}; perm_funcgrant {user, app, form, permitem}; perm_datarule {user, entity,
 * property, operator, value} (no rule for an entity means all its data); perm_orggrant {user, form, org}
 * (a super user holds all orgs; an unknown user gets no answer).
 */
package kd.bos.servicehelper.permission;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;

public class PermissionServiceHelper {
    public static boolean isSuperUser(long userId) {
        DynamicObject user = Store.get("bos_user", userId);
        return user != null && user.getBoolean("issuperuser");
    }

    public static boolean checkPermission(long userId, String appId, String entityNum, String permItemId) {
        return isSuperUser(userId) || !Store.select("perm_funcgrant", new QFilter[]{new QFilter("user", "=", userId),
                new QFilter("app", "=", appId), new QFilter("form", "=", entityNum), new QFilter("permitem", "=", permItemId)}, null, 1).isEmpty();
    }

    /** The user's data rules on the entity joined by "and", or null when none limits it. */
    public static QFilter getDataPermission(long userId, String appId, String entityNum) {
        if (isSuperUser(userId)) {
            return null;
        }
        QFilter filter = null;
        for (DynamicObject rule : Store.select("perm_datarule", new QFilter[]{new QFilter("user", "=", userId),
                new QFilter("entity", "=", entityNum)}, null, 0)) {
            QFilter one = new QFilter(rule.getString("property"), rule.getString("operator"), rule.get("value"));
            filter = filter == null ? one : filter.and(one);
        }
        return filter;
    }

    public static HasPermOrgResult getAllPermOrgs(long userId, String viewType, String appId, String entityNum, String permItemId) {
        if (Store.get("bos_user", userId) == null) {
            return null;
        }
        if (isSuperUser(userId)) {
            return new HasPermOrgResult(true, new java.util.ArrayList<>());
        }
        List<Long> orgs = Store.select("perm_orggrant", new QFilter[]{new QFilter("user", "=", userId),
                new QFilter("form", "=", entityNum)}, null, 0).stream().map(g -> g.getLong("org")).collect(Collectors.toList());
        return new HasPermOrgResult(false, orgs);
    }
}
