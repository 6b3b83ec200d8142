/*
 * Runs the startup screen: it fades in a title, then either shows a username form or fetches the
 * stored user's info, and on success fades out and opens Main. onCreate prepares shared helpers,
 * optionally schedules a notification alarm, wires the widgets and builds the fade animations.
 * onResume starts the intro, Continue sends the username through LoginProvider, and the provider
 * reports back through stopLoading. Four shared Animation objects are reused across these chains.
 * Each listener removes itself when it fires, so a later use of the same animation does not rerun
 * an old chain.
 */
package market.global.mind.ui;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import market.global.mind.ILoadable;
import market.global.mind.Main;
import market.global.mind.R;
import market.global.mind.Utils;
import market.global.mind.data.Locator;
import market.global.mind.model.LoginProvider;
import market.global.mind.service.AlarmListener;

public class Login extends Activity implements ILoadable {
	
	/**
	 * Set when Info is opened, so the next onResume skips the intro once; it is kept in the saved
	 * state bundle.
	 */
	private boolean fromInfo = false; 
	private ImageView cont;
	private ImageView info;
	private EditText username;
	private View loginForm;
	private View title;
	private LoginProvider provider;
	private Animation in;
	private Animation out;
	private Animation down;
	private Animation up;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Restored before anything else so onResume, which runs after onCreate, sees the saved
		// value.
		fromInfo = savedInstanceState == null ? false : savedInstanceState.getBoolean("FROM_INFO", false);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);
		
		Utils.init(getApplicationContext());
		Locator.getSharedInstance(getApplicationContext());
		// A positive value schedules a one-shot alarm; zero or less schedules nothing.
		long minutes = Utils.getNotificationTime();
		
		if (minutes > 0) {
			AlarmManager alarmManager = (AlarmManager)getApplicationContext().getSystemService(Context.ALARM_SERVICE);  
			Intent i = new Intent(getApplicationContext(), AlarmListener.class);  
			// The same intent and request code give the same PendingIntent, and AlarmManager.set
			// replaces an alarm with an equal PendingIntent, so each launch reschedules one alarm
			// rather than adding another.
			PendingIntent pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, i, 0);
			// RTC uses wall-clock time and does not wake the device; for example 30 minutes gives
			// 30 * 60 * 1000 = 1,800,000 ms ahead, computed in long arithmetic.
			alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + minutes * 60 * 1000, pendingIntent);
		}
			
		title = findViewById(R.id.titleLiv);
		loginForm = findViewById(R.id.loginLll);
		
		username = (EditText) findViewById(R.id.usernameLet);
		info = (ImageView) findViewById(R.id.infoLiv);
		cont = (ImageView) findViewById(R.id.continueLiv);
		
		username.setOnFocusChangeListener(new OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				v.setBackgroundResource(hasFocus ? R.drawable.edit_focus : R.drawable.edit);
			}
		});
		info.setOnFocusChangeListener(new OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				((ImageView)v).setImageResource(hasFocus ? R.drawable.info_focus : R.drawable.info);
			}
		});
		info.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Set before leaving so that returning from Info does not replay the fade and
				// slide intro.
				fromInfo = true;
				Intent i = new Intent(v.getContext(), Info.class);
				startActivity(i);
			}
		});
		cont.setOnFocusChangeListener(new OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				((ImageView)v).setImageResource(hasFocus ? R.drawable.cont_focus : R.drawable.cont);
			}
		});
		cont.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Blocks repeated taps from starting the chain twice; showLogin makes the button
				// clickable again.
				cont.setClickable(false);
				out.setAnimationListener(new Animation.AnimationListener() {
					@Override public void onAnimationStart(Animation animation) { }
					@Override public void onAnimationRepeat(Animation animation) { }
					@Override public void onAnimationEnd(Animation animation) {
						// One `out` instance runs on three views, so the listener is cleared on
						// the first end and the chain runs once.
						animation.setAnimationListener(null);
						// An AlphaAnimation does not keep its end state here, so the views are
						// hidden explicitly or they would reappear at full opacity.
						loginForm.setVisibility(View.INVISIBLE);
						cont.setVisibility(View.INVISIBLE);
						info.setVisibility(View.INVISIBLE);
						
						down.setAnimationListener(new Animation.AnimationListener() {
							@Override public void onAnimationStart(Animation animation) {}
							@Override public void onAnimationRepeat(Animation animation) {}
							@Override public void onAnimationEnd(Animation animation) {
								animation.setAnimationListener(null);
								// A translation only moves the drawing, so the title's layout is
								// replaced with a centered one to keep it where `down` left it
								// before logging in.
								RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
										LayoutParams.WRAP_CONTENT,
										LayoutParams.WRAP_CONTENT);
								lp.addRule(RelativeLayout.CENTER_IN_PARENT);
								title.setLayoutParams(lp);
								// The outcome comes back through stopLoading.
								provider.login(username.getText().toString());
							}
						});
						title.startAnimation(down);
					}
				});
				loginForm.startAnimation(out);
				cont.startAnimation(out);
				info.startAnimation(out);
			}
		});
		
		in = new AlphaAnimation(0f, 1f);
		in.setDuration(700);
		out = new AlphaAnimation(1f, 0f);
		out.setDuration(700);
		
		// Passes this activity as the ILoadable that receives startLoading and stopLoading.
		provider = new LoginProvider(this);
	}
	
	/**
	 * Fades the title out, then opens Main and finishes, so Back from Main does not return here.
	 */
	private void start() {
		out.setAnimationListener(new Animation.AnimationListener() {
			@Override public void onAnimationStart(Animation animation) { }
			@Override public void onAnimationRepeat(Animation animation) { }
			@Override 
			public void onAnimationEnd(Animation animation) {
				animation.setAnimationListener(null);
				title.setVisibility(View.INVISIBLE);
				
				Intent i = new Intent(getBaseContext(), Main.class);
				startActivity(i);
				Login.this.finish();
			}
		});
		title.startAnimation(out);
	}
	
	/**
	 * Slides the title up, then pins it to the top and fades the form in.
	 */
	private void showLogin() {
		up.setAnimationListener(new Animation.AnimationListener() {
			@Override public void onAnimationStart(Animation animation) { }
			@Override public void onAnimationRepeat(Animation animation) { }
			@Override 
			public void onAnimationEnd(Animation animation) {
				animation.setAnimationListener(null);
				RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
						LayoutParams.WRAP_CONTENT,
						LayoutParams.WRAP_CONTENT);
				lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
				// The 20-pixel top margin matches the end point of `up` (20 - title top), so the
				// title does not jump when the animation ends.
				lp.setMargins(0, 20, 0, 0);
				title.setLayoutParams(lp);

				loginForm.startAnimation(in);
				cont.startAnimation(in);
				info.startAnimation(in);

				loginForm.setVisibility(View.VISIBLE);
				cont.setVisibility(View.VISIBLE);
				info.setVisibility(View.VISIBLE);
				cont.setClickable(true);
			}
		});
		title.startAnimation(up);
	}
	
	/**
	 * With prompt true this is the error path from stopLoading; with false it plays the intro and
	 * then decides between the form and a user-info fetch.
	 */
	private void showLoginIfNeeded(boolean prompt) {
		if (prompt) {
			// Where a login is needed, OK shows the form and Retry resends the current username.
			// Otherwise OK only closes the dialog and Retry fetches the user info again.
			if (Utils.shouldLogin()) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle("Connection error");
				builder.setMessage("Check your network settings, or hit Retry to try again");
				builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						showLogin();
						dialog.cancel();
					}
				}).setNegativeButton("Retry", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						provider.login(username.getText().toString());
					}
				});
				AlertDialog errorDialog = builder.create();
				errorDialog.show();
			} else {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle("Connection error");
				builder.setMessage("Check your network settings, or hit Retry to try again");
				builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				}).setNegativeButton("Retry", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						provider.getUserInfo();
					}
				});
				AlertDialog errorDialog = builder.create();
				errorDialog.show();
			}
		} else {
			in.setAnimationListener(new Animation.AnimationListener() {
				@Override public void onAnimationStart(Animation animation) { }
				@Override public void onAnimationRepeat(Animation animation) { }
				@Override public void onAnimationEnd(Animation animation) {
					animation.setAnimationListener(null);
					if (up == null) {
						// Built only once, after the first fade-in ends, when the title's top is
						// known from layout. For example, top 300 gives `up` a move of -280 to
						// reach y = 20, and `down` a move of +280 back.
						up = new TranslateAnimation(0, 0, 0, 20 - title.getTop());
						up.setDuration(700);
						down = new TranslateAnimation(0, 0, 0, title.getTop() - 20);
						down.setDuration(700);
					}
					
					if (Utils.shouldLogin())
						showLogin();
					else
						provider.getUserInfo();
				}
			});
			title.startAnimation(in);
		}
	}

	@Override
	protected void onResume() {
		Utils.init(getApplicationContext());
		super.onResume();
		// The skip applies to one resume only, because the flag is cleared right after.
		if (!fromInfo)
			showLoginIfNeeded(false);
		fromInfo = false;
	}

	@Override
	public void startLoading() {
		
	}

	@Override
	public void stopLoading(Exception runtimeExcept) {
		// A non-null exception shows a connection-error dialog. Null means success: a read-only
		// notice may be shown, and then the exit fade starts.
		if (runtimeExcept != null)
			showLoginIfNeeded(true);
		else {
			if (Utils.isReadonly()) {
				Utils.errorMessage.setText("READONLY mode, check your E-mail for a confirmation link");
				Utils.errorMessage.show();
			}
			start();
		}
	}
	
    @Override
    protected void onSaveInstanceState(Bundle outState) {
    	// Saved so the skip flag survives a recreation while Info is in front.
    	outState.putBoolean("FROM_INFO", fromInfo);
    	super.onSaveInstanceState(outState);
    }
}
