/*
 * Unchecked exception with a message and an optional underlying cause.
 */
package market.global.mind.data;

public class GlobalMindException extends RuntimeException {

	public GlobalMindException(String message, Throwable cause) {
		super(message,cause);
        
    }
    public GlobalMindException(String message) {
    	super(message);

    }
}
