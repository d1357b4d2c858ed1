package com.brimemex.foundation;

/**
 * Class helpers.
 */
public class _NSUtilities {

	/**
	 * The class of that name, or null when it can't be loaded.
	 */
	public static Class<?> classWithName(String className) {
		try {
			// forName also initializes the class, so its static initializers run here.
			return Class.forName(className);
		}
		catch (ClassNotFoundException | LinkageError e) {
			return null;
		}
	}

	/**
	 * The wrapper class of a primitive class, else the class itself.
	 */
	public static Class<?> classObjectForClass(Class<?> clazz) {
		if (!clazz.isPrimitive()) {
			return clazz;
		}
		// Only void is left by the last branch, and it maps to Void.
		return clazz == int.class ? Integer.class : clazz == long.class ? Long.class : clazz == double.class ? Double.class
				: clazz == float.class ? Float.class : clazz == short.class ? Short.class : clazz == byte.class ? Byte.class
				: clazz == boolean.class ? Boolean.class : clazz == char.class ? Character.class : Void.class;
	}

	public static boolean _isClassABoolean(Class<?> clazz) {
		return clazz == boolean.class || clazz == Boolean.class;
	}

	/**
	 * True for Number classes and the numeric primitives.
	 */
	public static boolean _isClassANumber(Class<?> clazz) {
		// Character is not a Number, so char is kept out here too.
		return Number.class.isAssignableFrom(clazz) || (clazz.isPrimitive() && clazz != boolean.class && clazz != char.class && clazz != void.class);
	}

	public static boolean _isClassANumberOrABoolean(Class<?> clazz) {
		return _isClassANumber(clazz) || _isClassABoolean(clazz);
	}
}
