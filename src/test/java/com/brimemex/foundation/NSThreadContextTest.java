/*
 * Checks that the default thread context belongs to its thread: the same instance comes back on
 * one thread, and values set by key or key path are not visible on another thread. Reset clears
 * them.
 */
package com.brimemex.foundation;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

public class NSThreadContextTest {

	@Test
	public void eachThreadSeesOnlyItsOwnValues() throws InterruptedException {
		NSThreadContext context = NSThreadContext.defaultContext();
		try {
			context.takeValueForKey(new NSMutableDictionary<>(), "request");
			// The key path writes into the dictionary stored under "request", so that dictionary
			// has to be set first.
			context.takeValueForKeyPath("GET", "request.method");
			assertEquals("GET", context.valueForKeyPath("request.method"));
			assertSame(context, NSThreadContext.defaultContext());
			Object[] seen = new Object[2];
			Thread thread = new Thread(() -> {
				NSThreadContext other = NSThreadContext.defaultContext();
				seen[0] = other.valueForKey("request");
				other.takeValueForKey("theirs", "mine");
				seen[1] = other.valueForKey("mine");
			});
			thread.start();
			thread.join();
			assertNull(seen[0]);
			assertEquals("theirs", seen[1]);
			assertNull(context.valueForKey("mine"));
			assertEquals("GET", ((NSDictionary<?, ?>) context.removeObjectForKey("request")).objectForKey("method"));
			assertNull(context.valueForKey("request"));
			context.setObjectForKey("v", "k");
			context.reset();
			assertNull(context.objectForKey("k"));
		} finally {
			// Resetting again in finally keeps values left by a failed assertion from reaching
			// other tests that run on this thread.
			context.reset();
		}
	}
}
