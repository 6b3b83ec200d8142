/*
 * Wraps a ready-made string and returns it from getParam unchanged, with no prefix added.
 */
package market.global.mind.options;

public class SimpleParamOption implements IParamOption {
	
	public SimpleParamOption(String param) {
		this.param = param;
	}

	private final String param;
	
	@Override
	public String getParam() {
		return param;
	}
	
}
