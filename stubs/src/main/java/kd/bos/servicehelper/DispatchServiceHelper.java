package kd.bos.servicehelper;

import java.lang.reflect.Method;

/**
 * Stand-in for the hosting platform's service dispatcher: calls a method of the service class
 * kd.{cloud}.{app}.{service} that the host provides.
 */
public class DispatchServiceHelper {
    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... params) {
        try {
            Class<?> service = Class.forName("kd." + cloudId + "." + appId + "." + serviceName);
            for (Method method : service.getMethods()) {
                if (method.getName().equals(methodName) && method.getParameterCount() == params.length) {
                    return method.invoke(service.getDeclaredConstructor().newInstance(), params);
                }
            }
            throw new IllegalArgumentException(serviceName + " has no method " + methodName);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(serviceName + "." + methodName + " failed", e);
        }
    }
}
