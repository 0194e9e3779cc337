/*
 * Handles two GPT actions for form wtabm_vaapplyself and its leave types in app wtss.
 * act_wtc_vacation builds a bizAction link that opens that form. act_wtc_vacation_type looks up
 * wtbd_vacationtype records with status C and enable 1 whose name matches applytype, limited to
 * orgs where the current user holds the permission. Each call is independent, the result map
 * carries its payload under the data key, and any other action returns an empty map.
 */
package kd.hros.hraic.gptplugin.web;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.gpt.IGPTAction;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class WTCGPTBillAction implements IGPTAction {

    private static final Log LOG = LogFactory.getLog(WTCGPTBillAction.class);
    private static final String ACT_WTC_VACATION = "act_wtc_vacation";
    private static final String ACT_WTC_VACATION_TYPE = "act_wtc_vacation_type";
    private static final String ACT_WTC_VACATION_SUBMIT = "act_wtc_vacation_submit";
    private static final String APPID = "wtss";
    private static final String PAGE_WTBD_VACATIONTYPE = "wtbd_vacationtype";
    private static final String PAGE_WTABM_VAAPPLYSELF = "wtabm_vaapplyself";
    /**
     * %1s and %2s are %s with a minimum width of 1, so the gaiParams JSON and the title are
     * inserted as they are.
     */
    private static final String URL = "bizAction://currentPage?gaiShow=0&selectedProcessNumber=processNumber&gaiAction=showBillForm&gaiParams=%1s&title=%2s&iconType=web&method=bizAction";
    private static final String LEGAL = "legal";
    private static final String SOURCEKEY = "sourceKey";
    private static final String SOURCE_HRAIC = "HRAIC";
    private static final String TYPE_NAME = "applytype";

    @Override
    public Map<String, String> invokeAction(String action, Map<String, String> params) {
        LOG.info("[WTCGPTBillAction],action:{}, params:{}", action, params);
        Map<String, String> resultMap = new HashMap<>(16);
        // Any action other than the two cases below leaves resultMap empty.
        switch (action){
            case ACT_WTC_VACATION:
                resultMap = dealBillApply(params);
                break;
            case ACT_WTC_VACATION_TYPE:
                resultMap = queryBaseData(params);
                break;
            default:
                break;
        }

        return resultMap;
    }

    private Map<String, String> dealBillApply(Map<String, String> params) {
        String legal = params.get(LEGAL);
        Map<String, String> resultMap = new HashMap<>(16);
        Map<String, Object> billOpenParams = new HashMap<>(16);
        String title = ResManager.loadKDString("打开休假申请单", "WTCGPTBillAction_1", "hros-hraic-formplugin");

        // Caller params are copied into the open parameters only when legal is exactly the string
        // "true"; otherwise only the fixed keys below are sent.
        if (Boolean.TRUE.toString().equals(legal)) {
            billOpenParams.putAll(params);
        }
        // The fixed keys are put after the copy, so sourceKey, billFormId and appId always
        // override caller params that use the same names.
        billOpenParams.put(SOURCEKEY, SOURCE_HRAIC);
        billOpenParams.put("billFormId", PAGE_WTABM_VAAPPLYSELF);
        billOpenParams.put("appId", APPID);

        // The title is the localized string loaded above, and the link is returned under data.
        String url = String.format(URL, JSON.toJSONString(billOpenParams), title);
        resultMap.put("data", url);
        return resultMap;
    }

    /**
     * 基础数据查询, 按 applytype 名称查询有权限的休假类型
     */
    private Map<String, String> queryBaseData(Map<String, String> params) {
        Map<String, String> result = new HashMap<>(16);
        List<Map<String, Object>> queryRes = new ArrayList<>(10);
        QFilter qFilter = new QFilter("status", "=", "C").and("enable", "=", "1");

        String typeName = params.get(TYPE_NAME);
        // A blank applytype returns a map with no data key at all, unlike the null-permission
        // case, which returns data as an empty JSON array.
        if (StringUtils.isBlank(typeName)) {
            // 表单项没有填
            return result;
        }
        qFilter.and("name", "like", "%" + typeName + "%");

        long userId = RequestContext.get().getCurrUserId();
        // Fetches the orgs in which the current user holds the given permission item on the
        // leave-type form; the result also reports whether that covers all orgs.
        HasPermOrgResult hasPermOrgResult = PermissionServiceHelper.getAllPermOrgs(userId, "26", APPID, PAGE_WTBD_VACATIONTYPE, "47150e89000000ac");
        if (LOG.isDebugEnabled()) {
            LOG.debug("[query hasPermOrgResult]，hasPermOrgResult：{}", hasPermOrgResult);
        }
        // If the permission lookup returns null, no query runs and data is serialized as an empty
        // array.
        if (hasPermOrgResult != null) {
            List<Long> hasPermOrgs = hasPermOrgResult.getHasPermOrgs();
            if (!hasPermOrgResult.hasAllOrgPerm()) {
                // Narrows the query to the permitted org ids when the user does not hold all-org
                // permission; no permitted org finds nothing.
                QFilter orgQFilter = new QFilter("org",  "in", hasPermOrgs);
                qFilter = qFilter.and(orgQFilter);
            }

            HRBaseServiceHelper queryHelper = new HRBaseServiceHelper(PAGE_WTBD_VACATIONTYPE);
            String props = "id,number,name";
            DynamicObject[] baseDataDys = queryHelper.query(props, new QFilter[]{qFilter});

            if (LOG.isDebugEnabled()) {
                LOG.debug("[query has perm basedata]，formId：{}, baseDataDys.length：{}", PAGE_WTBD_VACATIONTYPE, baseDataDys.length);
            }
            // Each record becomes a map of id, number and name, and the list is serialized as a
            // JSON array under data.
            queryRes = Arrays.stream(baseDataDys).map(dy -> {
                Map<String, Object> vaType = new HashMap<>(16);
                vaType.put("id", dy.getLong("id"));
                vaType.put("number", dy.getString("number"));
                vaType.put("name", dy.getString("name"));
                return vaType;
            }).collect(Collectors.toList());
        }
        result.put("data", JSON.toJSONString(queryRes));
        return result;
    }
}
