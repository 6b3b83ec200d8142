/*
 * Answer filter options; getParam prefixes the value, so POSITIVE gives "filter=positive".
 */
package market.global.mind.options;

public enum AnswersFilter implements IParamOption {
	ALL("all"), POSITIVE("positive");
	
	AnswersFilter(String param) {
		this.param = param;
	}

	private final String param;
	
	@Override
	public String getParam() {
		return "filter=" + param;
	}
	
}
