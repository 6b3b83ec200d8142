/*
 * Updated-only switch: ONLY_UPDATED produces "updated=y" and ALL produces "updated=n".
 */
package market.global.mind.options;

public enum QuestionsUpdated implements IParamOption {
	ONLY_UPDATED("y"),
	ALL("n");
	
	QuestionsUpdated(String param) {
		this.param = param;
	}

	private final String param;
	
	@Override
	public String getParam() {
		return "updated=" + param;
	}

}
