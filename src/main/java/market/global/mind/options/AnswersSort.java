/*
 * Answer sort orders; getParam gives "sort=" plus the value, so DATE yields "sort=date".
 */
package market.global.mind.options;

public enum AnswersSort implements IParamOption {
	RATING("rating"),
	DATE("date");

	AnswersSort(String param) {
		this.param = param;
	}

	private final String param;

	@Override
	public String getParam() {
		return "sort=" + param;
	}

}
