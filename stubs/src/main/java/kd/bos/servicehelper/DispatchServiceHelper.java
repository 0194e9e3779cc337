/*
 * Stand-in for the host platform: calls a registered service object by its name and a method by name
 * and argument count. The report workbench service is registered at start.
 */
package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.hr.hrptmc.business.HRPTMCWorkBenchService;

public class DispatchServiceHelper {
    private static final Map<String, Object> SERVICES = new ConcurrentHashMap<>();

    static {
        register("IHRPTMCWorkBenchService", new HRPTMCWorkBenchService());
    }

    public static void register(String serviceName, Object service) {
        SERVICES.put(serviceName, service);
    }

    /**
     * Ignores cloudId and appId, which the platform uses to route the call, and invokes the first
     * public method with this name and argument count.
     */
    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... params) {
        Object service = SERVICES.get(serviceName);
        if (service == null) {
            throw new IllegalStateException("no service " + serviceName);
        }
        for (Method method : service.getClass().getMethods()) {
            if (method.getName().equals(methodName) && method.getParameterCount() == params.length) {
                try {
                    return method.invoke(service, params);
                } catch (InvocationTargetException e) {
                    throw new IllegalStateException(e.getCause());
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        throw new IllegalStateException("no method " + methodName + " on " + serviceName);
    }
}
