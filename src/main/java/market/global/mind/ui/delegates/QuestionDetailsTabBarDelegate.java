/*
 * Runs the question-details screen's tab bar, where each tab button opens a sliding drawer
 * (answers, extras, new answer) or, for the block tab, shows a context menu. The constructor looks
 * up every view from the activity and wires the click, focus, list, drawer and send listeners. Tab
 * clicks are refused until setEnabled(true). The two answer tabs bind a new
 * QuestionDetailsAnswersAdapter that is given this delegate, and startLoading and stopLoading
 * drive the loading label and spinner. Server results for sending and joining arrive through
 * Utils.hackConsumer, which is set just before each request, and the long-press and block menus
 * share the field filtered.
 */
package market.global.mind.ui.delegates;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.location.Location;
import android.net.Uri;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SlidingDrawer;
import android.widget.TextView;

import market.global.mind.ILoadable;
import market.global.mind.R;
import market.global.mind.Utils;
import market.global.mind.data.GlobalMindException;
import market.global.mind.data.ServerCommunication;
import market.global.mind.model.Answer;
import market.global.mind.model.BaseModel;
import market.global.mind.model.Question;
import market.global.mind.model.QuestionAnswersProvider;
import market.global.mind.model.User;
import market.global.mind.ui.AnswerDetails;
import market.global.mind.ui.QuestionDetails;
import market.global.mind.ui.adapters.AbstractAdapter;
import market.global.mind.ui.adapters.QuestionDetailsAnswersAdapter;

public class QuestionDetailsTabBarDelegate extends TabBarDelegate implements ILoadable {

	/**
	 * Source of the views, the question model and its id, and the host that starts activities and
	 * shows dialogs.
	 */
	private QuestionDetails activity;
	/**
	 * While false, every tab click only shows "Question not loaded yet".
	 */
	private boolean enabled = false;
	
	/**
	 * Set by startLoading only when the list was empty as loading began; stopLoading then offers a
	 * Retry dialog on error instead of the default error.
	 */
	private boolean showRetry;
	/**
	 * Holds the long-pressed answer until onContextItemSelected uses it and clears it, or the
	 * block tab clears it.
	 */
	private Answer filtered;
	
	/**
	 * The drawer opened by the last drawer tab; it stays null until one is clicked, which is why
	 * onKeyDown checks it.
	 */
	private SlidingDrawer currentDrawer;
	private SlidingDrawer answersDrawer;
	private SlidingDrawer extrasDrawer;
	private SlidingDrawer newAnswerDrawer;
	private ListView answersList;
	
	private ImageButton allAnswers;
	private ImageButton bestAnswers;
	private ImageButton newAnswer;
	private ImageButton extras;
	private ImageButton block;
	
	private TextView loading;
	
	public QuestionDetailsTabBarDelegate(final QuestionDetails activity) {
		this.activity = activity;
		
		answersDrawer = (SlidingDrawer) activity.findViewById(R.id.drawerAnswersQDsd);
		extrasDrawer = (SlidingDrawer) activity.findViewById(R.id.drawerExtrasQDsd);
		newAnswerDrawer = (SlidingDrawer) activity.findViewById(R.id.drawerNewAnswerQDsd);
		answersList = (ListView) answersDrawer.findViewById(R.id.answersListQDlv);
		
		allAnswers = (ImageButton) activity.findViewById(R.id.allAnswersQDib);
		bestAnswers = (ImageButton) activity.findViewById(R.id.bestAnswersQDib);
		newAnswer = (ImageButton) activity.findViewById(R.id.newAnswerQDib);
		extras = (ImageButton) activity.findViewById(R.id.extrasQDib);
		block = (ImageButton) activity.findViewById(R.id.blockQDib);
		loading = (TextView) activity.findViewById(R.id.LoadingQDALtv);
		
		// All five tabs share the base class's listeners, which call onTabClick and recolor the
		// buttons.
		allAnswers.setOnClickListener(tabClick);
		bestAnswers.setOnClickListener(tabClick);
		newAnswer.setOnClickListener(tabClick);
		extras.setOnClickListener(tabClick);
		block.setOnClickListener(tabClick);
		
		allAnswers.setOnFocusChangeListener(tabFocus);
		bestAnswers.setOnFocusChangeListener(tabFocus);
		newAnswer.setOnFocusChangeListener(tabFocus);
		extras.setOnFocusChangeListener(tabFocus);
		block.setOnFocusChangeListener(tabFocus);
		
		// The block tab's menu is opened explicitly by onTabClick through showContextMenu.
		activity.registerForContextMenu(block);
		
		answersList.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Starts AnswerDetails with the answer id under "_ID"; a null item is ignored.
				final Answer answer = (Answer) answersList.getAdapter().getItem(position); 
				if(answer != null){
					Intent intent = new Intent(activity.getApplicationContext(), AnswerDetails.class); 
					intent.putExtra("_ID", answer.getId());
					activity.startActivity(intent);
				}
			}
		});
		
		answersList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				// A null item returns true, which consumes the long press so no menu opens; a real
				// answer returns false, so the registered context menu appears and
				// onContextItemSelected acts on it.
				filtered = (Answer) answersList.getAdapter().getItem(position);
				return filtered == null;
			}
		});
		
		activity.registerForContextMenu(answersList);
		
		final EditText aCaption = (EditText) activity.findViewById(R.id.answerNAet);
		final EditText aDesc = (EditText) activity.findViewById(R.id.detailsNAet);
		final CheckBox aAnonymous = (CheckBox) activity.findViewById(R.id.anonymousNAcb);
		final Button aSend = (Button) activity.findViewById(R.id.sendNAb);
		
		aSend.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// A tag "A-GLOBAL-MIND" on the question forbids answers, and this check runs
				// before the caption check.
				for(String tag : activity.getModel().getTags())
					if("A-GLOBAL-MIND".equals(tag)){
						Utils.errorMessage.setText("You can not write answers for this question");
						Utils.errorMessage.show();
						return;
					}
				// Only the caption is required; the description may be empty.
				if(aCaption.getText().length() == 0){
					Utils.errorMessage.setText("Please enter your short answer");
					Utils.errorMessage.show();
					aCaption.requestFocusFromTouch();
				}
				else{
					// Blocks repeated sends; it is clickable again once the server answers.
					aSend.setClickable(false);
					InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(aCaption.getWindowToken(), 0);
					imm.hideSoftInputFromWindow(aDesc.getWindowToken(), 0);
					Answer answer = new Answer();
					answer.setCaption(aCaption.getText().toString());
					answer.setContent(aDesc.getText().toString());
					// Installed before the post so that statusOK closes the open drawer and
					// re-enables sending; a failure re-enables it too.
					Utils.hackConsumer = new Utils.DefaultConsumer(){
						protected void statusOK() {
							currentDrawer.animateClose();
							aSend.setClickable(true);
						}
						public void serviceError(Exception e, long requestId) {
							aSend.setClickable(true);
							super.serviceError(e, requestId);
						}
					};
					// The result reaches the hackConsumer installed above.
					ServerCommunication.postAnswer(activity.getQuestionId(), answer, aAnonymous.isChecked());
				}
			}
		});
		
		// However the drawer closes (back key, successful send or drag), the form is cleared so
		// the next open starts empty.
		newAnswerDrawer.setOnDrawerCloseListener(new SlidingDrawer.OnDrawerCloseListener() {
			public void onDrawerClosed() {
				aCaption.setText("");
				aDesc.setText("");
				aAnonymous.setChecked(false);
			}
		});
		newAnswerDrawer.setOnDrawerOpenListener(new SlidingDrawer.OnDrawerOpenListener() {
			public void onDrawerOpened() {
				aCaption.requestFocusFromTouch();
			}
		});
		
		
		final TextView eExpDate = (TextView) activity.findViewById(R.id.exparationDateQEtv);
		final Button eAvailability = (Button) activity.findViewById(R.id.availabilityQEb);
		final ImageButton eImage = (ImageButton) activity.findViewById(R.id.imageQEib);
		final ImageButton eLocation = (ImageButton) activity.findViewById(R.id.locationQEib);
		final ListView eUsers = (ListView) activity.findViewById(R.id.usersQElv);
		final CheckBox eAnonymous = (CheckBox) activity.findViewById(R.id.anonymousQEcb);
		final Button eJoin = (Button) activity.findViewById(R.id.joinQEb);
		
		// The extras content is rebuilt from the current model on each open, so users added by
		// join or removed by disjoin show up next time; nothing changes if the model is null.
		extrasDrawer.setOnDrawerOpenListener(new SlidingDrawer.OnDrawerOpenListener() {
			public void onDrawerOpened() {
				final Question model = activity.getModel();
				if(model != null){
					eExpDate.setText(model.getExpirationDateString());
					
					// A null availability or an empty country name counts as worldwide.
					if(model.getAvailability() == null || "".equals(model.getAvailability().getCountryName())){
						eAvailability.setText("Worldwide");
						eAvailability.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								Utils.errorMessage.setText("No specific location is set");
								Utils.errorMessage.show();						
							}
						});
					}
					else{
						// Example: locality "Paris" and country "France" give "Paris, France"; a
						// null or empty locality gives just "France".
						String av = "";
						if(model.getAvailability().getLocality() != null && !"".equals(model.getAvailability().getLocality()))
							av = model.getAvailability().getLocality() + ", ";
						av+=model.getAvailability().getCountryName();
						eAvailability.setText(av);
						eAvailability.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								String qr = "";
								if(model.getAvailability().getLocality() != null && !"".equals(model.getAvailability().getLocality()))
									qr = model.getAvailability().getLocality() + ", ";
								qr +=  model.getAvailability().getCountryName();
								Intent mapsIntent = new Intent(Intent.ACTION_VIEW);
								// The same text becomes a map search at zoom 10, e.g.
								// "geo:0,0?q=Paris, France&z=10".
								mapsIntent.setData(Uri.parse("geo:0,0?q=" + qr + "&z=10"));
								activity.startActivity(mapsIntent);
							}
						});
					}
					
					final String imageURL = model.getImageURL();
					// The button is tinted with HIGH_QUALITY only when there is an image to open;
					// otherwise its tint is cleared.
					if(imageURL == null || imageURL.equals("")){
						eImage.setColorFilter(null);
						eImage.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								Utils.errorMessage.setText("No image attached");
								Utils.errorMessage.show();						
							}
						});
					}
					else{
						eImage.setColorFilter(BaseModel.HIGH_QUALITY, PorterDuff.Mode.SRC_ATOP);
						eImage.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								Intent intent = new Intent(Intent.ACTION_VIEW);
								intent.setData(Uri.parse(imageURL));
								activity.startActivity(intent);
							}
						});
					}
					
					final Location loc = model.getLocation();
					if(loc == null){
						eLocation.setColorFilter(null);
						eLocation.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								Utils.errorMessage.setText("No location attached");
								Utils.errorMessage.show();						
							}
						});
					}
					else{
						eLocation.setColorFilter(BaseModel.HIGH_QUALITY, PorterDuff.Mode.SRC_ATOP);
						eLocation.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								Intent mapsIntent = new Intent(Intent.ACTION_VIEW);
								// Example: latitude 48.85 and longitude 2.35 give
								// "geo:48.85,2.35?z=10".
								String geo = "geo:" + loc.getLatitude() + "," + loc.getLongitude() + "?z=10";
								mapsIntent.setData(Uri.parse(geo));
								activity.startActivity(mapsIntent);
							}
						});
					}
					// Re-bound on every open so the list reflects the model's current users.
					eUsers.setAdapter(new ArrayAdapter(eUsers.getContext(), R.layout.text_view, model.getUsers()));
					
					View.OnClickListener jcl = new View.OnClickListener(){
						public void onClick(View v) {
							// On success the local user is appended, named "anonymous" if the box
							// is checked, and the drawer closes.
							Utils.hackConsumer = new Utils.DefaultConsumer(){
								protected void statusOK() {
									User u = new User(); 
									u.setId(Utils.getUserId());
									u.setUsername(eAnonymous.isChecked()?"anonymous":Utils.getUsername());
									model.getUsers().add(u);
									extrasDrawer.animateClose();
								}
								
							};
							model.join(eAnonymous.isChecked());
						}
					};
					
					View.OnClickListener djcl = new View.OnClickListener(){
						public void onClick(View v) {
							Utils.hackConsumer = new Utils.DefaultConsumer(){
								protected void statusOK() {
									User u = new User(); 
									u.setId(Utils.getUserId());
									u.setUsername(Utils.getUsername());
									// Removal goes by User equality, by id, so an anonymous join
									// is removed too.
									model.getUsers().remove(u);
									extrasDrawer.animateClose();
								}
								
							};
							model.unjoin();
						}
					};
					
					// isMine decides whether the button offers Disjoin or Join.
					if(model.isMine()){
						eJoin.setText("Disjoin");
						eJoin.setOnClickListener(djcl);
					}
					else{
						eJoin.setText("Join");
						eJoin.setOnClickListener(jcl);
					}
				}
			}
		});
	}
	
	
	/**
	 * Null when no long-pressed answer is pending.
	 */
	public Answer getFiltered() {
		return filtered;
	}
	
	/**
	 * Both answer tabs build a fresh adapter so the list reloads; allAnswers passes false and
	 * bestAnswers passes true to setQuestionId. The block tab returns without opening a drawer,
	 * and any other view throws.
	 */
	protected void onTabClick(View tab) {
		if(!enabled){
			Utils.errorMessage.setText("Question not loaded yet");
			Utils.errorMessage.show();
		}
		else{
			if(tab == allAnswers){
				final QuestionDetailsAnswersAdapter adapter = new QuestionDetailsAnswersAdapter(this);
				answersList.setAdapter(adapter);
				((QuestionAnswersProvider)adapter.getProvider()).setQuestionId(activity.getQuestionId(), false);
				currentDrawer = answersDrawer;
			}
			else if(tab == bestAnswers){
				final QuestionDetailsAnswersAdapter adapter = new QuestionDetailsAnswersAdapter(this);
				answersList.setAdapter(adapter);
				((QuestionAnswersProvider)adapter.getProvider()).setQuestionId(activity.getQuestionId(), true);
				currentDrawer = answersDrawer;
			}
			else if(tab == newAnswer){
				currentDrawer = newAnswerDrawer;
			}
			else if(tab == extras){
				currentDrawer = extrasDrawer;
			}
			else
				if(tab == block){
					// The block tab's menu acts on the question, not on an answer long-pressed
					// earlier.
					filtered = null;
					block.showContextMenu();
					return;
				}
				else
					throw new GlobalMindException("unknown question details tab selected: " + tab);
			
			// Reached only by the four drawer tabs, so currentDrawer is set here.
			currentDrawer.animateOpen();
		}
	}
	
	/**
	 * Back closes an open drawer and returns true to consume the key; false leaves the key to the
	 * activity.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_BACK && currentDrawer != null && currentDrawer.isOpened()){
			currentDrawer.animateClose();
			return true;
		}
		return false;
	}
	
	@Override
	protected int getFocusColor() {
		return focusTabColor;
	}

	/**
	 * Color 0 is fully transparent, so the selection tint leaves a selected tab's image unchanged.
	 */
	@Override
	protected int getSelectionColor() {
		return 0;
	}

	
	/**
	 * Gates onTabClick.
	 */
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
	
	/**
	 * Points Utils.blockConsumer at the provider of the list's current adapter before blocking.
	 * The menu item blockQuestionBQmi calls block(false) and any other item calls block(true); the
	 * pending answer is then cleared.
	 */
	public void onContextItemSelected(MenuItem item) {
		Utils.blockConsumer.provider = ((QuestionDetailsAnswersAdapter)answersList.getAdapter()).getProvider();
		if(item.getItemId() == R.id.blockQuestionBQmi)
			filtered.block(false);
		else
			filtered.block(true);
		filtered = null;
	}
	
	/**
	 * Interface implementation
	 */

	public void stopLoading(final Exception e) {
		// The label and spinner are hidden first; each branch below re-shows the label only when
		// needed.
		loading.setVisibility(View.GONE);
		activity.setProgressBarIndeterminateVisibility(false);
		if(e != null){
			if(showRetry){
				loading.setText("No answers");
				loading.setVisibility(View.VISIBLE);
				final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				builder.setTitle("Connection error");
				builder.setMessage("Check your network settings, or hit Retry to try again");
				builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				}).setNegativeButton("Retry", new DialogInterface.OnClickListener() {
					// Retry refreshes the provider of whatever adapter the list holds now.
					public void onClick(DialogInterface dialog, int which) {
						((AbstractAdapter)answersList.getAdapter()).getProvider().refresh();
					}
				});
				final AlertDialog errorDialog = builder.create();
				errorDialog.show();
			}
			else{
				Utils.showDeffaultError();
			}
			// Walks the cause chain, logging each level until getCause returns null.
			Exception subex = e;
			while(subex != null){
				Log.e("GlobalMind", "Communication error: " + subex);
				subex = (Exception) subex.getCause();
			}
		}
		else{
			// A successful empty result shows "No answers"; otherwise the list fades from 70% to
			// full opacity over one second.
			if(answersList.getAdapter().getCount() == 0){
				loading.setText("No answers");
				loading.setVisibility(View.VISIBLE);
			}
			else
				flash();
		}
	}

	/**
	 * The label appears only for an empty list, so reloading a filled list keeps its entries
	 * visible under the spinner alone.
	 */
	public void startLoading() {
		activity.setProgressBarIndeterminateVisibility(true);
		showRetry = false;
		if(answersList.getAdapter().getCount() == 0){
			showRetry = true;
			loading.setText("Loading...");
			loading.setVisibility(View.VISIBLE);
		}
	}
	
	 public void flash(){
		 AlphaAnimation fadeIn = new AlphaAnimation(.7F, 1F);
		 fadeIn.setDuration(1000);
		 answersList.startAnimation(fadeIn);		 
	 }

}
