/*
 * Serves as a GPT action handler that turns knowledge-base text into links that open business
 * forms. invokeAction dispatches on the action name: parse_knowledge_content parses pipe-delimited
 * chunks into a form list the user may open, filter_result trims that list and an optional menu
 * list to the number of sidebar slots, and create_form_link or auto_open_form renders one
 * bizAction link per slot. The steps keep no state between calls. The form list travels as a JSON
 * array of FormParamDTO in the params and result maps, and getMenuCount supplies the slot count to
 * both the filter step and the link step.
 */
package kd.hros.hraic.gptplugin.web;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.gpt.IGPTAction;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hros.hraic.gpt.form.FormParamDTO;

import org.apache.commons.lang3.math.NumberUtils;

/**
 * 打开单据action<br/>
 * 返回结果格式:<br/>
 * {<br/>
 *     "form_link1": "bizAction://currentPage?...",<br/>
 *     "form_link2": "bizAction://currentPage?...",<br/>
 * }
 *
 */
public class OpenFormAction implements IGPTAction {

    private static final Log LOG = LogFactory.getLog(OpenFormAction.class);

    @Override
    public Map<String, String> invokeAction(String action, Map<String, String> params) {
        LOG.info("OpenFormAction begin.action:{},params:{}", action, params);
        Map<String, String> result;
        // auto_open_form and create_form_link share one path and differ only in the auto-open
        // flag; an unknown action returns an empty map instead of failing.
        switch (action) {
            case "auto_open_form":
            case "create_form_link":
                result = createFormLink(params, action);
                break;
            case "parse_knowledge_content":
                result = parseKnowledgeContent(params);
                break;
            case "filter_result":
                result = filterResult(params);
                break;
            default:
                result = new HashMap<>(0);
                break;
        }

        LOG.info("OpenFormAction end.action:{},result:{},", action, result);
        return result;
    }

    /**
     * 过滤上一个Action返回的结果, 导航数量不超过侧边栏数量<br/>
     * 返回结果格式: <br/>
     *  bill_form_json: 过滤后的单据表单列表 <br/>
     *  filter_menu_json: 过滤后的菜单列表
     */
    private Map<String, String> filterResult(Map<String, String> params) {
        Map<String, String> resultMap = new HashMap<>(4);
        int menuCount = getMenuCount(params);
        String billFormJsonStr = params.get("bill_form_in");
        String inputFormName =  params.get("form_name");
        List<FormParamDTO> billFormList = new ArrayList<>(0);
        List<Object> filterMenuList = new ArrayList<>(0);
        if (StringUtils.isNotEmpty(billFormJsonStr)) {
            billFormList = JSONArray.parseArray(billFormJsonStr, FormParamDTO.class);
        }

        // 找到用户输入的表单名称所对应的表单，寻找到的话直接返回
        for (FormParamDTO formParamDTO : billFormList) {
            String formName = formParamDTO.getFormName();
            // An exact name match wins outright: only that form is returned, the menu list stays
            // empty and menu_count is not applied. With no form_name this branch never fires.
            if (StringUtils.isNotEmpty(inputFormName) && inputFormName.equals(formName)) {
                List<FormParamDTO> newbillFormList = new ArrayList<>(10);
                newbillFormList.add(formParamDTO);
                resultMap.put("bill_form_json", SerializationUtils.toJsonString(newbillFormList));
                resultMap.put("filter_menu_json", SerializationUtils.toJsonString(filterMenuList));
                return resultMap;
            }
        }

        // Forms take slots first. Example: menu_count 3 with 4 forms keeps the first 3 forms and
        // no menus; menu_count 5 with 2 forms leaves 3 slots, so a 6-item menu_in is cut to its
        // first 3 entries.
        if (billFormList.size() > menuCount) {
            billFormList = billFormList.subList(0, menuCount);
        }else {
            String filterMenuJsonStr = params.get("menu_in");
            if (StringUtils.isNotEmpty(filterMenuJsonStr)) {
                // Menu entries are parsed as untyped JSON and passed through unchanged, so their
                // shape is up to the caller.
                filterMenuList = JSONArray.parseArray(filterMenuJsonStr);
                menuCount -= billFormList.size();
                if (filterMenuList.size() > menuCount) {
                    filterMenuList = filterMenuList.subList(0, menuCount);
                }
            }
        }
        resultMap.put("bill_form_json", SerializationUtils.toJsonString(billFormList));
        resultMap.put("filter_menu_json", SerializationUtils.toJsonString(filterMenuList));
        return resultMap;
    }

    /**
     * 获取前端窗口可用的最大导航数
     */
    private int getMenuCount(Map<String, String> params) {
        String menuCount = params.get("menu_count");
        // Missing, non-numeric or non-positive values fall back to 3; for example "4" gives 4,
        // while "0" or "abc" gives 3.
        return NumberUtils.isCreatable(menuCount) && Integer.parseInt(menuCount) > 0 ?
                Integer.parseInt(menuCount) : 3;
    }

    /**
     * 解析知识库片段, 生成有权限打开的单据表单列表
     */
    private Map<String, String> parseKnowledgeContent(Map<String, String> params) {
        Map<String, String> resultMap = new HashMap<>(2);
        List<FormParamDTO> billFormList = new ArrayList<>(10);
        String knowledgeContentJson = params.get("knowledge_content");
        // knowledge_content is read as a JSON array of objects, each expected to carry its text
        // under the chunk key.
        List<Map<String, Object>> knowledgeContentList = (List<Map<String, Object>>)SerializationUtils.fromJsonString(knowledgeContentJson, ArrayList.class);
        for (Map<String, Object> chunkMap : knowledgeContentList) {
            Object chunk = chunkMap.get("chunk");
            if (HRObjectUtils.isEmpty(chunk)){
                continue;
            }
            String chunkStr = chunk.toString();
            // 表单名称|意图|问题|描述|appid|formid|perm|title|remark
            String[] chunks = chunkStr.split("\\|", -1);
            // Chunks with fewer than nine pipe-separated fields are ignored, because every field
            // below is read by its fixed position.
            if (chunks.length < 9) {
                continue;
            }
            String formName = chunks[0];
            String intention = chunks[1];
            String questions = chunks[2];
            String description = chunks[3];
            String appId = chunks[4];
            String formId = chunks[5];
            String perm = chunks[6];
            String title = chunks[7];
            String remark = chunks[8] == null ? "" : chunks[8];

            // appId, formId and title are all needed to build and show a link, so a chunk missing
            // any of them is dropped silently.
            if (StringUtils.isEmpty(appId) || StringUtils.isEmpty(formId) || StringUtils.isEmpty(title)) {
                continue;
            }
            // 校验当前用户是否有权限打开该菜单节点
            if (!checkPerm(appId, formId, perm)) {
                continue;
            }

            // Only chunks that pass the permission check become entries, and they keep their input
            // order.
            FormParamDTO formParamDTO = new FormParamDTO(formName, intention, questions, description, formId, null, appId, title, false, remark);
            billFormList.add(formParamDTO);
        }
        resultMap.put("bill_form_json", SerializationUtils.toJsonString(billFormList));
        return resultMap;
    }

    /**
     * Returns whether the current request user may open the form. Super users pass without a
     * check. The perm value "view" selects one permission item and any other value selects the
     * other. A permission call that throws is logged and counted as denied, so one bad entry
     * cannot break the whole list.
     */
    private boolean checkPerm(String appId, String formId, String perm) {
        long currUserId = RequestContext.get().getCurrUserId();

        boolean isSuperUser = PermissionServiceHelper.isSuperUser(currUserId);
        if (isSuperUser) {
            return true;
        }
        String permItem =  "view".equals(perm) ? "47150e89000000ac" : "47156aff000000ac";
        try {
            return PermissionServiceHelper.checkPermission(currUserId, appId, formId, permItem);
        } catch (Exception e) {
            LOG.error("checkPerm error", e);
            return false;
        }
    }

    /**
     * Emits exactly menuCount entries, form_link1 through form_linkN: real links for the first
     * forms up to that count, then hidden placeholders. Example: menuCount 3 with one form gives
     * one visible link and two hide=true links, so the front end always receives the same set of
     * keys.
     */
    private Map<String, String> createFormLink(Map<String, String> params, String action) {
        Map<String, String> result = new HashMap<>(4);
        String billFormJsonStr = params.get("bill_form_json");
        int menuCount = getMenuCount(params);
        List<FormParamDTO> billFormDTOList = JSONArray.parseArray(billFormJsonStr, FormParamDTO.class);

        int index;
        for (index = 1; index <= billFormDTOList.size() && index <= menuCount; index++) {
            FormParamDTO billFormDTO = billFormDTOList.get(index - 1);
            // auto_open_form 时自动打开表单
            billFormDTO.setAutoOpen("auto_open_form".equals(action));
            String gaiParams = getGaiParams(billFormDTO);
            // The placeholders %1$s to %4$s take gaiParams, the open flag, the title and the
            // remark; the flag is true only for auto_open_form.
            result.put("form_link"+index, String.format("bizAction://currentPage?gaiShow=0&selectedProcessNumber=processNumber&gaiAction=showBillForm&gaiParams=%1$s&open=%2$s&title=%3$s&remark=%4$s&iconType=web&method=bizAction", gaiParams,
                    billFormDTO.isAutoOpen(), billFormDTO.getTitle(), billFormDTO.getRemark()));
        }

        // 不足导航数的位置补充隐藏的占位链接
        for (; index <= menuCount; index++) {
            result.put("form_link"+index, "bizAction://currentPage?gaiShow=0&selectedProcessNumber=processNumber&gaiAction=showBillForm&gaiParams= {\"appId\":\"\",\"billFormId\":\" \",\"billPkId\":\" \",\"menuId\":\"\"}&title=&iconType=web&method=bizAction&hide=true");
        }

        return result;
    }

    /**
     * Serializes the open-form parameters with sourceKey fixed to HRAIC. By default fastjson omits
     * null map values, so a form without billPkId or menuId produces JSON without those keys.
     */
    private String getGaiParams(FormParamDTO billFormDTO) {
        Map<String, String> openFormMap = new HashMap<>(8);
        openFormMap.put("sourceKey", "HRAIC");
        openFormMap.put("billFormId", billFormDTO.getBillFormId());
        openFormMap.put("billPkId", billFormDTO.getBillPkId());
        openFormMap.put("appId", billFormDTO.getAppId());
        openFormMap.put("menuId", billFormDTO.getMenuId());
        return JSON.toJSONString(openFormMap);
    }

}
