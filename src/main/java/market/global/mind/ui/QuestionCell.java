/*
 * A list row for a question: it inflates the row layout, keeps references to its child views, and
 * setData fills them from the model. A null model leaves the row unchanged.
 */
package market.global.mind.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import market.global.mind.R;
import market.global.mind.model.IModel;
import market.global.mind.model.Question;

public class QuestionCell extends FrameLayout implements ICell{

	protected ImageView quality;
	protected TextView tags;
	protected TextView date;
	protected TextView question;
	protected TextView popularity;
	protected ImageView gallery;
	protected ImageView location;
	
	public QuestionCell(Context context, IModel model) {
		super(context);
		LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent and added as the only child, so this FrameLayout wraps the row
        // layout.
        View v = li.inflate(R.layout.question_cell, null);
		addView(v);
		
		quality = (ImageView)findViewById(R.id.qualityQCv);
		tags = (TextView)findViewById(R.id.tagsQCtv);
		date = (TextView)findViewById(R.id.dateQCtv);
		question = (TextView)findViewById(R.id.questionQCtv);
		popularity = (TextView)findViewById(R.id.popularityQCtv);
		gallery = (ImageView)findViewById(R.id.galleryQCiv);
		location = (ImageView)findViewById(R.id.locationQCiv);
		
		setData(model);
	}

	@Override
	public void setData(IModel model) {
		if (model != null) {
			// The model must be a Question; any other IModel throws ClassCastException.
			Question data = (Question)model;
			quality.setColorFilter(data.getQualityColor(), PorterDuff.Mode.SRC_ATOP);
			// A tag equal to "A-GLOBAL-MIND" replaces the quality tint with a fixed translucent
			// blue (alpha 96 of 255).
			for (String t : data.getTags()) {
				if ("A-GLOBAL-MIND".equals(t))
					quality.setColorFilter(Color.argb(96, 0, 0, 160), PorterDuff.Mode.SRC_ATOP);
			}
			tags.setText(data.getTagsString());
			date.setText(data.getDateString());
			question.setText(data.getCaption());
			// Updated questions show in bold.
			question.setTypeface(null, data.isUpdated() ? Typeface.BOLD : Typeface.NORMAL);
			popularity.setText("" + data.getAnswers_size());
			// INVISIBLE rather than GONE keeps the icons' space, so rows stay aligned whether or
			// not an icon shows.
			gallery.setVisibility(data.hasImage() ? VISIBLE : INVISIBLE);
			location.setVisibility(data.hasLocation() ? VISIBLE : INVISIBLE);
		}
	}
}
