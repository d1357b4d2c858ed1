package com.brimemex.foundation;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

/**
 * Finds the fields and methods that key bindings may use, searching up the superclasses. The code of
 * a binding lives in the member's package, so a non-public member qualifies only when it need not be
 * public, and a private one never.
 */
public class _NSReflectionUtilities {

	private static boolean _qualifies(int modifiers, boolean mustBePublic, boolean isStatic) {
		// The static flag must match exactly. A private member never qualifies; a protected or
		// package-private one qualifies only when mustBePublic is false.
		return Modifier.isStatic(modifiers) == isStatic && (Modifier.isPublic(modifiers) || (!mustBePublic && !Modifier.isPrivate(modifiers)));
	}

	/**
	 * The first qualifying field of that name in the class or its superclasses, else null.
	 */
	public static Field _fieldForClass(Class<?> objectClass, String name, boolean mustBePublic, boolean isStatic) {
		// getDeclaredField sees only the class's own fields, hence the walk. Interfaces are not on
		// this chain, so their constants are never found.
		for (Class<?> clazz = objectClass; clazz != null; clazz = clazz.getSuperclass()) {
			try {
				Field field = clazz.getDeclaredField(name);
				// A field that doesn't qualify doesn't end the search, so a superclass field of
				// the same name can be answered instead.
				if (_qualifies(field.getModifiers(), mustBePublic, isStatic)) {
					return field;
				}
			}
			catch (NoSuchFieldException e) {
				// try the superclass
			}
		}
		return null;
	}

	/**
	 * The first qualifying method of that name and parameter types (null: none) in the class or its
	 * superclasses, else null.
	 */
	public static Method _methodForClass(Class<?> objectClass, String name, Class<?>[] parameterTypes, boolean mustBePublic, boolean isStatic) {
		for (Class<?> clazz = objectClass; clazz != null; clazz = clazz.getSuperclass()) {
			try {
				// Parameter types must match exactly, with no widening or boxing.
				Method method = clazz.getDeclaredMethod(name, parameterTypes);
				if (_qualifies(method.getModifiers(), mustBePublic, isStatic)) {
					return method;
				}
			}
			catch (NoSuchMethodException e) {
				// try the superclass
			}
		}
		return null;
	}

	/**
	 * The first qualifying method of that name with one parameter of any type, in the target class
	 * and, when searchSuperclasses, its superclasses; a miss is null, or an exception naming the
	 * class and key when raiseIfMissing.
	 */
	public static Method _methodWithOneArgumentOfUnknownType(Class<?> targetClass, String methodName, String key, boolean mustBePublic, boolean raiseIfMissing, Class<?> classForMessage, boolean searchSuperclasses, boolean isStatic) {
		// When searchSuperclasses is false, only the target class is searched.
		for (Class<?> clazz = targetClass; clazz != null; clazz = searchSuperclasses ? clazz.getSuperclass() : null) {
			// getDeclaredMethods answers in no fixed order, so among several one-argument
			// overloads, which one is picked is not fixed.
			for (Method method : clazz.getDeclaredMethods()) {
				if (method.getParameterCount() == 1 && method.getName().equals(methodName) && _qualifies(method.getModifiers(), mustBePublic, isStatic)) {
					return method;
				}
			}
		}
		if (raiseIfMissing) {
			// classForMessage must not be null when raiseIfMissing is true.
			throw new IllegalArgumentException("No method " + methodName + " with one argument for key '" + key + "' in class " + classForMessage.getName());
		}
		return null;
	}

	/**
	 * The answer of the static method when the target class is a requiredType and declares or
	 * inherits it, else the default value.
	 */
	public static boolean _staticBooleanMethodValue(String methodName, Class<?>[] parameterTypes, Object[] arguments, Class<?> targetClass, Class<?> requiredType, boolean defaultValue) {
		if (!requiredType.isAssignableFrom(targetClass)) {
			return defaultValue;
		}
		Method method = _methodForClass(targetClass, methodName, parameterTypes, false, true);
		if (method == null) {
			return defaultValue;
		}
		try {
			// Required because non-public static methods qualify too.
			method.setAccessible(true);
			// Called with a null target since the method is static; an exception it throws arrives
			// wrapped in InvocationTargetException.
			Object value = method.invoke(null, arguments);
			// A null or non-Boolean answer falls back to the default value.
			return value instanceof Boolean ? (Boolean) value : defaultValue;
		}
		catch (ReflectiveOperationException e) {
			throw NSForwardException._runtimeExceptionForThrowable(e);
		}
	}
}
