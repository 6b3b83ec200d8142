/*
 * Single user filter option; getParam on BLOCKED returns "filter=blocked".
 */
package market.global.mind.options;

public enum UsersFilter implements IParamOption {
	BLOCKED("blocked");
	
	UsersFilter(String param) {
		this.param = param;
	}

	private final String param;
	
	@Override
	public String getParam() {
		return "filter=" + param;
	}

}
