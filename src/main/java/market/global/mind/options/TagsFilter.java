/*
 * Tag filter using the "updated=" key: NEW_QUESTIONS gives "updated=y", ALL gives "updated=n".
 */
package market.global.mind.options;

public enum TagsFilter implements IParamOption {
	NEW_QUESTIONS("y"),
	ALL("n");
	
	TagsFilter(String param){
		this.param = param;
	}
	
	private final String param;
	
	@Override
	public String getParam() {
		return "updated=" + param;
	}

}
