/*
 * Stand-in for the Dravedor ERP framework (not served by any registry): its object container,
 * holding one instance per class, made with the class's no-argument constructor.
 */
package dravedor.erp.framework.core;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public abstract class ObjectContainer {
	
	private static final Map<Class<?>, Object> INSTANCES = new ConcurrentHashMap<Class<?>, Object>();
	
	public static <T> T getInstance(Class<T> type) {
		return type.cast(INSTANCES.computeIfAbsent(type, key -> {
			try {
				return key.getDeclaredConstructor().newInstance();
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException("无法创建" + key.getName(), e);
			}
		}));
	}
}
