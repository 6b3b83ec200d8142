/*
 * Shows one list row holding a name and a question count, inflated from the tag_cell layout. It is
 * filled either from a Tag model or from plain text, such as the "Loading ..." placeholder, and an
 * adapter may refill the same instance when it reuses the row.
 */
package market.global.mind.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import market.global.mind.R;
import market.global.mind.model.IModel;
import market.global.mind.model.Tag;

public class TextCell extends FrameLayout implements ICell {

	TextView name;
	TextView questions;
	
	/**
	 * Builds the layout empty through the text constructor, then fills it from the model.
	 */
	public TextCell(Context context, IModel  model) {

        this(context, "", "");
        setData(model);
    }

	public TextCell(Context context, String text, String nrQuestions) {

        super(context);
        
        LayoutInflater li = (LayoutInflater) 
        	context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		View myView = li.inflate(R.layout.tag_cell, null);
        addView(myView);
        
        name = (TextView) findViewById(R.id.nameTCtv);
        questions = (TextView) findViewById(R.id.questionsTCtv);
        
        setData(text);
        questions.setText(nrQuestions);
    }
    
	public void setData(IModel  model) {
    	
		if (model != null) {
			
			// Any model that is not a Tag fails this cast, while a null model leaves the row
			// unchanged.
			Tag data = (Tag) model;
			
			name.setText(data.getName());
			questions.setText(""+data.getCounter());
			// Colour and typeface are set on every call because a reused row may still carry bold
			// or dark-blue styling from an earlier item.
			name.setTextColor(Color.BLACK);
			name.setTypeface(null, data.isInteresting() ? Typeface.BOLD : Typeface.NORMAL);
			
			if ("A-GLOBAL-MIND".equals(data.getName())) {
				
				name.setTypeface(null, Typeface.BOLD);
				name.setTextColor(Color.argb(0xff, 0x0, 0x0, 0xa0));
			}
		}
	}

	public void setData(String text) {
		
		if (text != null) {
			
			name.setTextColor(Color.BLACK);
			name.setTypeface(null, Typeface.NORMAL);
			name.setText(text);
			// Text rows have no count, so the cell clears any count left from earlier data.
			questions.setText("");
		}
	}
}
