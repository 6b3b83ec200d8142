/*
 * Question sort orders whose getParam returns "sort=" plus the server key, so NUM_OF_ANSWERS gives
 * "sort=number_of_answers".
 */
package market.global.mind.options;

public enum QuestionsSort implements IParamOption {
	QUESTION_RATING("rate"),
	NUM_OF_ANSWERS("number_of_answers"),
	BEST_ANSWER_RATING("best_answer_rate"),
	DATE("date");

	QuestionsSort(String param) {
		this.param = param;
	}

	private final String param;

	@Override
	public String getParam() {
		return "sort=" + param;
	}

}
