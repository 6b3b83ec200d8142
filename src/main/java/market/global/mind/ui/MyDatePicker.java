/*
 * Shows a date picker seeded from the _Y, _M and _D intent extras. OK writes the chosen date back
 * into the same intent as the result; Cancel just finishes.
 */
package market.global.mind.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.DatePicker;

import market.global.mind.R;
import market.global.mind.Utils;

public class MyDatePicker extends Activity {
	  /** Called when the activity is first created. */

	    @Override
	    protected void onCreate(Bundle savedInstanceState) {
	    	super.onCreate(savedInstanceState);
	    	setContentView(R.layout.date);
	    	
	    	Utils.init(getApplicationContext());

	    	final DatePicker dp = (DatePicker)findViewById(R.id.datePicker);
	    	Button ok = (Button)findViewById(R.id.okDPb);
	    	Button cancel = (Button)findViewById(R.id.cancelDPb);

	    	final Intent i = getIntent();
	    	// Missing extras default to 1901, month index 1 and day 1; DatePicker months are
	    	// zero-based, so index 1 is February.
	    	int y = i.getIntExtra("_Y", 1901);
	    	int m = i.getIntExtra("_M", 1);
	    	int d = i.getIntExtra("_D", 1);
	    	
	    	dp.init(y, m, d, null);
	    	ok.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// The month goes back zero-based, as getMonth returns it, matching what init
					// expects on the next launch.
					i.putExtra("_Y", dp.getYear());
					i.putExtra("_M", dp.getMonth());
					i.putExtra("_D", dp.getDayOfMonth());
					// Cancel leaves the default RESULT_CANCELED.
					MyDatePicker.this.setResult(RESULT_OK, i);
					MyDatePicker.this.finish();
				}
			});
	    	cancel.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					MyDatePicker.this.finish();
				}
			});
	    }
}
