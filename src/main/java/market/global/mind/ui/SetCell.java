/*
 * A list row for Settings: a FrameLayout holding the set_cell layout, whose two text views, glavno
 * and sporedno, show a title and a description given through setData.
 */
package market.global.mind.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import market.global.mind.R;

public class SetCell extends FrameLayout {
	private TextView title, desc;

	public SetCell(Context context) {
		super(context);
	    
		LayoutInflater inflater = (LayoutInflater)context.getSystemService
			      (Context.LAYOUT_INFLATER_SERVICE);
		View myView = inflater.inflate(R.layout.set_cell, null);
		
		addView(myView);
		
		// findViewById searches the child just added, so these lookups must follow addView.
		title = (TextView) findViewById(R.id.glavno);
		desc = (TextView) findViewById(R.id.sporedno);
	}
	
	//Prispejuva potrebni informacii vo celijata za da se postavat vo kelijte
	public void setData(String title, String desc) {
		this.title.setText(title);
		this.desc.setText(desc);
	}
}
