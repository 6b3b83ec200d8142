/*
 * Unlike the real runner, this extends nothing, including Instrumentation.
 */
package android.test;

import junit.framework.TestResult;
import junit.framework.TestSuite;

/**
 * Stand-in for the instrumentation library's InstrumentationTestRunner: runTests runs the suite of
 * getAllTests() as plain JUnit 3 tests on the calling thread and returns the result.
 */
public class InstrumentationTestRunner {
	public TestSuite getAllTests() {
		return new TestSuite();
	}

	public ClassLoader getLoader() {
		return getClass().getClassLoader();
	}

	public TestResult runTests() {
		TestResult result = new TestResult();
		getAllTests().run(result);
		return result;
	}
}
