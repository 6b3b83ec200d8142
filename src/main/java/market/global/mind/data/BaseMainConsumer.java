/*
 * Base class for consumers that report themselves as non-blocking.
 */
package market.global.mind.data;

public abstract class BaseMainConsumer implements IServiceConsumer {
	public boolean isBlocking() {
		return false;
	}
}
