/*
 * Runs the app's own JUnit 3 suite from TestRunner against a freshly started backend and requires
 * all nine of its tests to pass. Failures and errors are gathered into the assertion message.
 */
package market.global.mind.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import junit.framework.TestFailure;
import junit.framework.TestResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

import market.global.mind.TestBackend;
import market.global.mind.data.tests.TestRunner;

/** The app's own server checks (TestRunner's suite, DataTest) pass against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DataTestSuiteTest {
	@Test
	public void dataTestPassesAgainstTheStandIn() throws Exception {
		TestBackend.start();
		TestResult result;
		try {
			result = new TestRunner().runTests();
		} finally {
			// Runs in finally so ServerCommunication leaves testing mode even when runTests
			// throws.
			ServerCommunication.setTesting(false);
		}
		StringBuilder failures = new StringBuilder();
		for (TestFailure f : Collections.list(result.failures())) failures.append(f).append('\n');
		for (TestFailure f : Collections.list(result.errors())) failures.append(f).append('\n');
		assertEquals(9, result.runCount());
		assertTrue(failures.toString(), result.wasSuccessful());
	}
}
