/* Stand-in for the host platform: runs an operation on stored records; "delete" removes them. */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Store;

public class OperationServiceHelper {
    public static OperationResult executeOperate(String operationKey, String entityNumber, Object[] ids, OperateOption option) {
        OperationResult result = new OperationResult();
        // Only delete runs here, and the option is ignored; the platform runs any operation the
        // entity defines.
        if (!"delete".equals(operationKey)) {
            result.setSuccess(false);
            result.setMessage("unsupported operation " + operationKey);
            return result;
        }
        for (Object id : ids) {
            if (Store.delete(entityNumber, id)) {
                result.getSuccessPkIds().add(id);
            }
        }
        result.setSuccess(true);
        return result;
    }
}
