/*
 * Checks the debug text NSTargetInvocation.Utility builds from a class, a method name and
 * arguments, and two transformers that turn the nullness of their input into a Boolean and refuse
 * reverse transformation.
 */
package com.brimemex.foundation;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

public class NSTargetInvocationTest {

	@Test
	public void debugStringWithAndWithoutArguments() {
		assertEquals("java.lang.String#length()", NSTargetInvocation.Utility.debugString(String.class, "length"));
		// Arguments are joined with a comma and a space, and a null argument prints as null.
		assertEquals("java.lang.String#substring(1, null)", NSTargetInvocation.Utility.debugString(String.class, "substring", 1, null));
	}

	@Test
	public void nullTransformersReflectNullness() {
		NSValueTransformer isNull = new NSIsNullTransformer();
		NSValueTransformer isNotNull = new NSIsNotNullTransformer();
		assertEquals(Boolean.TRUE, isNull.transformedValue(null));
		assertEquals(Boolean.FALSE, isNull.transformedValue(Boolean.TRUE));
		assertEquals(Boolean.FALSE, isNotNull.transformedValue(null));
		assertEquals(Boolean.TRUE, isNotNull.transformedValue(Boolean.FALSE));
		assertFalse(isNull.allowsReverseTransformation() || isNotNull.allowsReverseTransformation());
	}
}
