/*
 * Lets the user enter up to three tags and returns them as _TAG1, _TAG2 and _TAG3 with RESULT_OK.
 * An input filter keeps only the capital letters A to Z. On OK, empty fields are shifted out so
 * the filled tags come first. Any tag of one or two letters stops the result and shows a message.
 */
package market.global.mind.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import market.global.mind.R;
import market.global.mind.Utils;

//Prelistuva label ili tag......
public class Tags extends Activity {
	private EditText tag1, tag2, tag3;
	private Button ok, cancel;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tags);

		// Setup UI 
		Utils.init(getApplicationContext());

		//Tags relis
		tag1 = (EditText) findViewById(R.id.tag1Tet);
		tag2 = (EditText) findViewById(R.id.tag2Tet);
		tag3 = (EditText) findViewById(R.id.tag3Tet);
		
		//Filterira tagsi koi imaat broj od caps
		InputFilter filter = new InputFilter() { 
	        // Returns only the A to Z characters of the inserted range, dropping lowercase
	        // letters, digits and spaces; pasting "Ab1C" inserts "AC".
	        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) { 
	                String s = ""; 
	                
	                for (int i = start; i < end; i++) { 
	                        char c = source.charAt(i); 
	                        if (c >= 'A' && c <= 'Z') s += c; 
	                } 
	                
	                return s; 
	        } 
	    }; 
	    // The new filter goes first, ahead of tag1's existing filters. The same array is then set
	    // on all three fields, so tag2 and tag3 get tag1's filters.
	    InputFilter[] oldFilters = tag1.getFilters();
	    InputFilter[] newFilters = new InputFilter[oldFilters.length + 1];
	    for (int i = 0; i < oldFilters.length; ++i)
	        newFilters[i + 1] = oldFilters[i];
	    newFilters[0] = filter;
	    tag1.setFilters(newFilters);
	    tag2.setFilters(newFilters);
	    tag3.setFilters(newFilters);
	    
		//Tags butni
		ok = (Button) findViewById(R.id.okTb);
		cancel = (Button) findViewById(R.id.cancelTb);
		
		//Ok
		ok.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				Intent i = Tags.this.getIntent();

				String t1 = tag1.getText().toString();
				String t2 = tag2.getText().toString();
				// The two shifts below move filled tags forward. With t1 and t2 empty and t3
				// "ABC", the first shift makes t2 "ABC", and the second makes t1 "ABC" and leaves
				// t2 and t3 empty.
				String t3 = tag3.getText().toString();

				//Snima tagsi standardizirani
				if (t2.length()==0) {
					t2 = t3;
					t3 = "";
				}
				
				if (t1.length()==0) {
					t1 = t2;
					t2 = t3;
					t3 = "";
				}
				
				// Empty tags pass; only lengths 1 and 2 fail, so OK with all fields empty returns
				// three empty strings.
				boolean OKe = true;
				
				//Tags of 1 or 2 letters are not allowed
				if (t1.length() == 1 || t1.length() == 2) { 
					OKe = false;
					tag1.requestFocusFromTouch();
				}
				if (t2.length() == 1 || t2.length() == 2) { 
					OKe = false;
					tag2.requestFocusFromTouch();
				}
				if (t3.length() == 1 || t3.length() == 2) { 
					OKe = false;
					tag3.requestFocusFromTouch();
				}
				
				if (!OKe) {
					Utils.errorMessage.setText("Minimum tag length is 3");
					Utils.errorMessage.show();
				} else {
					//Returns task result
					i.putExtra("_TAG1", t1);
					i.putExtra("_TAG2", t2);
					i.putExtra("_TAG3", t3);
		
					Tags.this.setResult(RESULT_OK, i);
					Tags.this.finish();
				}
			}
		});
		
		//Anulira
		cancel.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				// Finishes without setResult, so the caller gets RESULT_CANCELED.
				Tags.this.finish();
			}
		});
	}

}
