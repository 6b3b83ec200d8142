package market.global.mind.options;

/**
 * The values of the type parameter, passed to the back end.
 */
public enum ModelType implements IParamOption {
	QUESTIONS("questions"),
	QUESTION("question"),
	ANSWERS("answers"),
	ANSWER("answer_details"),
	TAGS("tags"),
	INFO("info"),
	USERS("user");

	private ModelType(String param) {
		this.param = param;
	}

	private final String param;

	@Override
	public String getParam() {
		// Returned bare, with no "type=" prefix. ANSWER sends "answer_details".
		return param;
	}
}
