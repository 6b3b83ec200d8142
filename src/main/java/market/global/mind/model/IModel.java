package market.global.mind.model;

/**
 * Common model object interface
 */
public interface IModel {
	/**
	 * Sets value to the model property based on the name of property
	 */
	void setProperty(String name, String value) throws Exception;
	
	/**
	 * Takes some action regarding object. In case of answer, this method blocks answer.
	 * 
	 * @param parent if set to true, action will be related to the parent object (author or user)
	 */
	void block(boolean parent);
}
