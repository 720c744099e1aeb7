// Stand-in for the Kingdee platform's DispatchServiceHelper: a service of another module is answered by its small
// replacement in stubs/, the class kd.<cloud>.<app>.service.<service>, whose public static method of that name and
// arity computes the answer from the store.
package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import kd.bos.exception.KDBizException;

public class DispatchServiceHelper {

	@SuppressWarnings("unchecked")
	public static <T> T invokeBizService(String cloud, String app, String service, String method, Object... args) {
		String className = "kd." + cloud + "." + app + ".service." + service;
		Object[] actual = args == null ? new Object[0] : args;
		try {
			for (Method m : Class.forName(className).getMethods()) {
				if (m.getName().equals(method) && Modifier.isStatic(m.getModifiers()) && m.getParameterCount() == actual.length) {
					return (T) m.invoke(null, actual);
				}
			}
		} catch (ClassNotFoundException | IllegalAccessException e) {
			throw new KDBizException("service not available: " + className + "." + method);
		} catch (InvocationTargetException e) {
			Throwable cause = e.getCause();
			throw cause instanceof RuntimeException ? (RuntimeException) cause : new IllegalStateException(cause);
		}
		throw new KDBizException("service not available: " + className + "." + method);
	}
}
