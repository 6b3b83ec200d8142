/*
 * Edits the user's nickname and saves it on the server. A filter strips commas as the user types.
 * OK checks the length, installs a StatusConsumer in Utils.hackConsumer, and sends the name
 * through ServerCommunication. The consumer's callbacks save the name and close the screen, or
 * show the server's message. StatusConsumer.currentActivity points at this screen only between
 * onResume and onPause.
 */
package market.global.mind.ui;

import android.app.Activity;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

import market.global.mind.R;
import market.global.mind.Utils;
import market.global.mind.data.ServerCommunication;
import market.global.mind.data.StatusConsumer;

public class Nickname extends Activity {

	private EditText nickname;
	private Button ok;
	private Button cancel;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Utils.init(getApplicationContext());
		// Must be requested before setContentView; it enables the spinner that the error path
		// turns off.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		
		setContentView(R.layout.nickname);
		nickname = (EditText)findViewById(R.id.nickname);
		// strips commas from the typed text
		InputFilter filter = new InputFilter() { 
		    public CharSequence filter(CharSequence source, int start, int end, 
		                               Spanned dest, int dstart, int dend) { 
		        // Builds the accepted text without commas; for example, typing "a,b" yields "ab".
		        String s = "";
		        for (int i = start; i < end; i++) {
					char c = source.charAt(i);
					if (c != ',')
						s += c;
				}
		        return s;
		    } 
		};
		// The comma filter goes first, so existing filters such as length limits see text that is
		// already comma-free.
		InputFilter[] oldFilters = nickname.getFilters();
		InputFilter[] newFilters = new InputFilter[oldFilters.length + 1];
		for (int i = 0; i < oldFilters.length; i++)
			newFilters[i + 1] = oldFilters[i];
		newFilters[0] = filter;
		nickname.setFilters(newFilters);
		
		nickname.setText(Utils.getNickname());
		
		ok = (Button)findViewById(R.id.dobroNn);
		cancel = (Button)findViewById(R.id.losoNn);
		
		ok.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Only lengths 1 and 2 are rejected; an empty field and three or more characters
				// go to the server.
				if (nickname.length() == 1 || nickname.length() == 2) {
					Utils.errorMessage.setText("Nickname should be at least 3 characters long");
					Utils.errorMessage.show();
				} else {
					// Replaced on each OK press; its callbacks read the nickname field when they
					// fire, not when they are created.
					Utils.hackConsumer = new StatusConsumer() {
						
						@Override
						public void serviceError(Exception e, long id) {
							String msg = e.getMessage();
							// Messages wrapped in two-character markers are shown without them,
							// for example "((Taken))" becomes "Taken"; any other message goes to
							// the default handling.
							boolean isCustomMessage = msg != null && msg.startsWith("((");
							
							if (isCustomMessage) {
								msg = msg.substring(2, msg.length() - 2);
								
								// Null while this screen is paused, so the spinner is only turned
								// off on a visible activity.
								if (currentActivity != null)
									currentActivity.setProgressBarIndeterminateVisibility(false);
								
								Utils.errorMessage.setText(msg);
								Utils.errorMessage.show();
							}	
							else
								super.serviceError(e, id);
						}
						
						@Override
						protected void statusOK() {
							// Stored locally only after the server accepts it, using the field's
							// text at that moment.
							Utils.setNickname(nickname.getText().toString());
							Nickname.this.setResult(Activity.RESULT_OK);
							Nickname.this.finish();
						}
					};
					ServerCommunication.setNickname(nickname.getText().toString());
				}
			}
		});
		
		cancel.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				setResult(Activity.RESULT_CANCELED);
				finish();
			}
		});
	}

	@Override
	protected void onResume() {
		StatusConsumer.currentActivity = this;
		Utils.init(getApplicationContext());
		
		super.onResume();
	}

	@Override
	protected void onPause() {
		StatusConsumer.currentActivity = null;
		
		super.onPause();
	}
	

}
