package android.test;

import junit.framework.TestCase;

/**
 * Stand-in for the instrumentation library's AndroidTestCase (the registry's android-test jar only
 * throws "Stub!"): a plain JUnit 3 TestCase.
 */
public abstract class AndroidTestCase extends TestCase {
}
