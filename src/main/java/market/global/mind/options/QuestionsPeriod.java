/*
 * Chooses the time window of a question list; each constant adds one period parameter to a
 * retrieve request.
 */
package market.global.mind.options;

/**
 * Renders as "period=day", "period=week", "period=month" or "period=all".
 */
public enum QuestionsPeriod implements IParamOption {
	DAY("day"),
	WEEK("week"),
	MONTH("month"),
	ALL("all");

	QuestionsPeriod(String param) {
		this.param = param;
	}

	private final String param;

	@Override
	public String getParam() {
		return "period=" + param;
	}

}
