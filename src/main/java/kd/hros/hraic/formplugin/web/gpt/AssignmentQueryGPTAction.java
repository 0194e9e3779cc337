/*
 * Looks up employees' current assignment records by name for one AI action. The comma-separated
 * names parameter becomes a clean list, which is matched against the assignment entity under fixed
 * flag filters plus the current user's data permission filter for the hspm app. Each matching row
 * is flattened into an id/number/name/empnumber map. For this action the result carries data as a
 * JSON array string and count as its size; message is added only on empty input or failure.
 */
package kd.hros.hraic.formplugin.web.gpt;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.gpt.IGPTAction;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.hros.hraic.util.ObjectUtils;

/**
 * GPT Skill: Query entry assignment IDs by employee names.
 *
 * <p>Action: act_query_assignment
 * <p>Params: names (string, comma-separated employee names)
 * <p>Returns: data (JSON array of assignment id/number/name/empnumber), count
 *
 * <p>EN: AI skill that queries entry assignment IDs by employee names.
 * <p>JA: 従業員名から在籍IDを取得するAIスキル。
 */
public class AssignmentQueryGPTAction implements IGPTAction {

    private static final Log LOGGER = LogFactory.getLog(AssignmentQueryGPTAction.class);

    /**
     * For any other action name invokeAction returns an empty map with no data or count keys.
     */
    private static final String ACTION_QUERY_ASSIGNMENT = "act_query_assignment";

    private static final String PARAM_NAMES = "names";
    private static final String RESULT_DATA = "data";
    private static final String RESULT_COUNT = "count";
    private static final String RESULT_MESSAGE = "message";

    private static final String ENTITY_ASSIGNMENT = "hrpi_assignment";
    private static final String APP_ID = "hspm";
    /**
     * Dotted paths read fields of the linked employee; the loop below reads them back with the
     * same dotted keys, so a field added here needs a matching getString there.
     */
    private static final String SELECT_FIELDS = "id,number,employee.name,employee.empnumber";

    @Override
    public Map<String, String> invokeAction(String action, Map<String, String> params) {
        LOGGER.info("AssignmentQueryGPTAction begin, action:{}, params:{}", action, params);
        Map<String, String> result = new HashMap<>(4);

        if (!ACTION_QUERY_ASSIGNMENT.equals(action)) {
            return result;
        }

        String namesStr = params.get(PARAM_NAMES);
        if (ObjectUtils.isEmpty(namesStr)) {
            result.put(RESULT_DATA, "[]");
            result.put(RESULT_COUNT, "0");
            result.put(RESULT_MESSAGE, "names param is empty");
            return result;
        }

        // Split by comma, trim and drop empty names
        List<String> nameList = Arrays.stream(namesStr.split(","))
                .map(String::trim)
                .filter(s -> !s.isEmpty())
                .collect(Collectors.toList());

        // Reached when the input holds only separators or blanks, for example " , ," yields only
        // pieces that trim to nothing.
        if (nameList.isEmpty()) {
            result.put(RESULT_DATA, "[]");
            result.put(RESULT_COUNT, "0");
            result.put(RESULT_MESSAGE, "parsed name list is empty");
            return result;
        }

        LOGGER.info("AssignmentQueryGPTAction, nameList:{}", nameList);

        try {
            // Build data permission filter
            long userId = UserServiceHelper.getCurrentUserId();
            // Limits rows to those the current user may see in this app; when it is null, no
            // permission filter is added and the other filters alone decide the rows.
            QFilter dataPermFilter = PermissionServiceHelper.getDataPermission(userId, APP_ID, ENTITY_ASSIGNMENT);

            // Build query with permission filter
            QFilter nameFilter = new QFilter("employee.name", "in", nameList);
            // Every filter in the array must hold: isprimary, assignmentstatus,
            // primaryassignment.isprimary and enable must equal 1 and isdeleted must equal 0.
            QFilter primaryFilter = new QFilter("isprimary", "=", "1");
            QFilter statusFilter = new QFilter("assignmentstatus", "=", "1");
            QFilter deleteFilter = new QFilter("isdeleted", "=", "0");
            QFilter primaryAssignFilter = new QFilter("primaryassignment.isprimary", "=", "1"); // 现职
            QFilter enableFilter = new QFilter("enable", "=" ,"1"); // 在职卡片


            // Copied into an ArrayList because Arrays.asList is fixed-size and would reject the
            // optional permission filter added below.
            List<QFilter> filterList = new ArrayList<>(
                    Arrays.asList(nameFilter, primaryFilter, statusFilter, deleteFilter, primaryAssignFilter, enableFilter)
            );

            if (dataPermFilter != null) {
                filterList.add(dataPermFilter);
            }

            QFilter[] filters = filterList.toArray(new QFilter[0]);
            DynamicObjectCollection collection = QueryServiceHelper.query(
                    ENTITY_ASSIGNMENT, SELECT_FIELDS, filters);

            List<Map<String, Object>> dataList = new ArrayList<>(collection.size());
            // One map per matching row, so two employees sharing a name both appear and an
            // unmatched name adds nothing; count need not equal the number of names given.
            for (DynamicObject dy : collection) {
                Map<String, Object> item = new HashMap<>(4);
                item.put("id", dy.getLong("id"));
                item.put("number", dy.getString("number"));
                item.put("name", dy.getString("employee.name"));
                item.put("empnumber", dy.getString("employee.empnumber"));
                dataList.add(item);
            }

            result.put(RESULT_DATA, JSON.toJSONString(dataList));
            result.put(RESULT_COUNT, String.valueOf(dataList.size()));
            LOGGER.info("AssignmentQueryGPTAction end, result count:{}", dataList.size());

        } catch (Exception ex) {
            // Any failure in the permission lookup or the query becomes an empty result carrying
            // the exception message, not an exception to the caller.
            LOGGER.error("AssignmentQueryGPTAction error", ex);
            result.put(RESULT_DATA, "[]");
            result.put(RESULT_COUNT, "0");
            result.put(RESULT_MESSAGE, ex.getMessage());
        }

        return result;
    }
}
