/*
 * Tag sort orders: ALPHABETICALY sends "sort=name" and QUESTIONS_COUNT sends "sort=counter".
 */
package market.global.mind.options;

public enum TagsSort implements IParamOption {
	ALPHABETICALY("name"),
	QUESTIONS_COUNT("counter");
	
	TagsSort(String param){
		this.param = param;
	}
	
	private final String param;
	
	@Override
	public String getParam() {
		return "sort=" + param;
	}

}
