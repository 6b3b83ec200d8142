/*
 * Common type for every request option; getParam yields that option's text.
 */
package market.global.mind.options;

public interface IParamOption {
	public String getParam();
}
