package android.test;

import junit.framework.TestSuite;

/**
 * Stand-in for the instrumentation library's InstrumentationTestSuite: a plain JUnit 3 suite that
 * belongs to a runner.
 */
public class InstrumentationTestSuite extends TestSuite {
	/**
	 * The runner is ignored; nothing is stored.
	 */
	public InstrumentationTestSuite(InstrumentationTestRunner runner) {
	}
}
