/*
 * Checks the instance pool of the cached class loader. A freed program instance is the one handed
 * out next, with its fields reset. While that instance is held, a further request yields a
 * different object.
 */
package mvx.os;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import mvx.app.pgm.CSETLDA;

import org.junit.Test;

/** The program instances of the jobs come from a pool of the class loader. */
public class MvxCachedClassLoaderTest {

	@Test
	public void aFreedProgramIsHandedOutAgainCleared() throws Exception {
		MvxCachedClassLoader cl = MvxCachedClassLoader.getInstance();
		CSETLDA a = (CSETLDA) cl.getInstance("mvx.app.pgm.CSETLDA");
		// Non-default values, so that the assertions below can show the reset.
		a.PXCONO = 100;
		a.PXUSID.moveLeftPad("POOLUSER");
		cl.freeInstance("mvx.app.pgm.CSETLDA", a);
		CSETLDA b = (CSETLDA) cl.getInstance("mvx.app.pgm.CSETLDA");
		assertSame(a, b);
		assertEquals(0, b.PXCONO);
		assertTrue(b.PXUSID.isBlank());
		assertNotSame(b, cl.getInstance("mvx.app.pgm.CSETLDA"));
	}
}
