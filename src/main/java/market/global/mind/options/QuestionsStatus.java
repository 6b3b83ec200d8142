/*
 * Question status filters; getParam yields "status=" plus the key, so NOT_DECIDED produces
 * "status=not_decided".
 */
package market.global.mind.options;

public enum QuestionsStatus implements IParamOption {
	NOT_ANSWERED("not_answered"),
	NOT_DECIDED("not_decided"),
	DECIDED("decided"),
	ALL("all");
	
	QuestionsStatus(String param) {
		this.param = param;
	}

	private final String param;
	
	@Override
	public String getParam() {
		return "status=" + param;
	}

}
