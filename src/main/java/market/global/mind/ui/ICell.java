package market.global.mind.ui;

import market.global.mind.model.IModel;

/**
 * Basic UI element displayed in listBox.
 */
public interface ICell {
	/**
	 * Fills the cell from a model. AnswerCell casts the model to Answer.
	 */
	public void setData(IModel data);
}
