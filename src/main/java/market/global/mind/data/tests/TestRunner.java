/*
 * Instrumentation runner whose suite holds only DataTest, loading classes through this runner's
 * own class loader.
 */
package market.global.mind.data.tests;

import android.test.InstrumentationTestRunner;
import android.test.InstrumentationTestSuite;

import junit.framework.TestSuite;

public class TestRunner extends InstrumentationTestRunner {
	@Override
	public TestSuite getAllTests() {
		InstrumentationTestSuite suite = new InstrumentationTestSuite(this);
		suite.addTestSuite(DataTest.class);
		return suite;
	}

	@Override
	public ClassLoader getLoader() {
		return TestRunner.class.getClassLoader();
	}
}
