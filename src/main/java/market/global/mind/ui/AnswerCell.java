/*
 * List row that shows one answer. The constructor inflates the answer_cell layout into this frame,
 * keeps its views and fills them through setData, which can be called again to show another answer
 * in the same row.
 */
package market.global.mind.ui;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import market.global.mind.R;
import market.global.mind.model.Answer;
import market.global.mind.model.IModel;

public class AnswerCell extends FrameLayout implements ICell {

	private TextView date;
	private TextView user;
	private TextView answer;
	private ImageView quality;
	private TextView votes;

	public AnswerCell(Context context, IModel model) {
		super(context);
		LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View myView = li.inflate(R.layout.answer_cell, null);
		addView(myView);

		this.quality = (ImageView) findViewById(R.id.qualityACv);
		this.user = (TextView) findViewById(R.id.userACtv);
		this.date = (TextView) findViewById(R.id.dateACtv);
		this.answer = (TextView) findViewById(R.id.answerACtv);
		this.votes = (TextView) findViewById(R.id.votesACtv);

		setData(model);
	}

	@Override
	public void setData(IModel model) {
		// A null model leaves the views as they are; any other model must be an Answer or the cast
		// throws.
		if (model != null) {
			Answer data = (Answer) model;
			// SRC_ATOP tints the opaque pixels of the quality icon with the answer's quality
			// colour.
			quality.setColorFilter(data.getQualityColor(), PorterDuff.Mode.SRC_ATOP);
			user.setText(data.getAuthor().getUsername());
			date.setText(data.getDateString());
			answer.setText(data.getCaption());
			// Unread answers are shown in bold, read ones in normal weight.
			answer.setTypeface(null, data.isRead() ? Typeface.NORMAL : Typeface.BOLD);
			votes.setText(data.getVotesString());
		}
	}
}
