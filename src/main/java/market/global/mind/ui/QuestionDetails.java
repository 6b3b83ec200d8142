/*
 * Shows one question's tags, date, caption and details, and lets the user block the question or
 * its author through a context menu. onCreate reads the "_ID" extra and, if the shared staticModel
 * has that id, fills the views from it at once. It then always asks ServerCommunication for the
 * question by id, passing this activity as the IServiceConsumer. serviceStarted, serviceResults
 * and serviceError then drive the spinner, the loading label and the tab bar's enabled state.
 * Before blocking or saving state, Utils.blockConsumer.provider is set back to the provider it
 * held when onCreate ran.
 */
package market.global.mind.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import market.global.mind.R;
import market.global.mind.Utils;
import market.global.mind.data.IServiceConsumer;
import market.global.mind.data.ServerCommunication;
import market.global.mind.data.StatusConsumer;
import market.global.mind.model.AbstractPageingProvider;
import market.global.mind.model.IModel;
import market.global.mind.model.Question;
import market.global.mind.options.ModelType;
import market.global.mind.ui.delegates.QuestionDetailsTabBarDelegate;

public class QuestionDetails extends Activity implements IServiceConsumer {	
	private QuestionDetailsTabBarDelegate tabBarDelegate;
		
	private ImageView quality;
	private TextView tags, date, question;
	private EditText details;
    private TextView loading;
    
	/**
	 * TagDetails sets this before starting the screen. It is used only to fill the views early,
	 * when its id equals the "_ID" extra; the server reply then overwrites the views.
	 */
	public static Question staticModel = null;
	/**
	 * Set from the intent in onCreate and overwritten by updateData with the id of each shown
	 * question; retrive always sends the current value.
	 */
	private String questionId = ""; 
	/**
	 * Null until updateData runs, either from staticModel or from the first server result.
	 */
	private Question model;
	
	/**
	 * Provider that Utils.blockConsumer held when this screen was created; onContextItemSelected
	 * and onSaveInstanceState write it back.
	 */
	private AbstractPageingProvider parentProvider;	
	
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Initializes static variables 
		Utils.init(getApplicationContext());

		// Show spinner 
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

		// Setup UI 
        setContentView(R.layout.question_details);
        
        // Captured once here, so later writes to the shared field do not change what this screen
        // restores.
        parentProvider = Utils.blockConsumer.provider;

		quality = (ImageView) findViewById(R.id.qualityQDiv);
		tags = (TextView) findViewById(R.id.tagsQDtv);
		date = (TextView) findViewById(R.id.dateQDtv);
		question = (TextView) findViewById(R.id.questionQDtv);
		details = (EditText) findViewById(R.id.detailsQDet);
		
        loading = (TextView) findViewById(R.id.LoadingQDtv);

		// Setup tab bar
		tabBarDelegate = new QuestionDetailsTabBarDelegate(this);
		
		// Get ID
		questionId = this.getIntent().getExtras().getString("_ID");
		
		// Retrieve data
		if (staticModel != null && questionId.equals(staticModel.getId())) 
			updateData(staticModel);

		// Fetched even after staticModel filled the views, so the cached copy is replaced by the
		// server's reply.
		retrive();
	}
	
	private void retrive() {
		// Ticket 0 and a single id criterion; the replies come back through this activity's
		// IServiceConsumer methods.
		ServerCommunication.retrieve(0, this, ModelType.QUESTION, ServerCommunication.id(questionId));		
	}
	
	private void updateData(Question data) {
		questionId = data.getId();
		model = data;
        quality.setColorFilter(data.getQualityColor(), PorterDuff.Mode.SRC_ATOP);
        // Any question tagged A-GLOBAL-MIND gets a translucent blue tint (alpha 96 of 255) instead
        // of its quality colour; repeated matches set the same filter.
        for (String t : data.getTags())
        	if ("A-GLOBAL-MIND".equals(t))
		       quality.setColorFilter(Color.argb(96, 0, 0, 160), PorterDuff.Mode.SRC_ATOP);
        tags.setText(data.getTagsString());
        date.setText(data.getDateString());
        question.setText(data.getCaption());
        // Bold marks a question whose isUpdated flag is set.
        question.setTypeface(null, data.isUpdated() ? Typeface.BOLD : Typeface.NORMAL);
        // Null and empty details are handled alike: the box is emptied with its cursor hidden, and
        // the label shows "No description" in its place.
        if (data.getDetails() != null && !"".equals(data.getDetails())) { 
        	details.setCursorVisible(true);
        	details.setText(data.getDetails());
        	loading.setVisibility(View.GONE);
        } else {
        	details.setText("");
            details.setCursorVisible(false);
        	loading.setText("No description");
        	loading.setVisibility(View.VISIBLE);
    	}
	}

	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		// Show context menu
		menu.setHeaderTitle("Filter inappropriate content");
		menu.setHeaderIcon(R.drawable.block_header);
		getMenuInflater().inflate(R.menu.block_question, menu);
		
		super.onCreateContextMenu(menu, v, menuInfo);
	}
	
	/**
	 * If the tab bar delegate holds a filtered item, the choice is passed to it and this screen
	 * stays open. Otherwise it applies to this screen's own question.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Process context menu
		if (tabBarDelegate.getFiltered() != null) 
			tabBarDelegate.onContextItemSelected(item);
		else {
			// Restored before block is called, so the shared consumer points at the provider
			// captured in onCreate.
			Utils.blockConsumer.provider = parentProvider;
			if (item.getItemId() == R.id.blockQuestionBQmi) 
				model.block(false);
			 else if (item.getItemId() == R.id.blockUserBQmi) 
				model.block(true);

			// Closes the screen for any item, including one that matches neither id.
			finish();
		}

		return super.onContextItemSelected(item);
	}
	
	/******************************************************
	 *  Manage hardware buttons
	 ******************************************************/
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The tab bar delegate sees each key first; a true result consumes it.
		if (tabBarDelegate.onKeyDown(keyCode, event)) 
			return true;

		return super.onKeyDown(keyCode, event);
	}

	/**********************************************************************
	 *  Implement IServiceConsumer interface
	 **********************************************************************/
	@Override
	public boolean isBlocking() {
		return false;
	}

	/**
	 * Stops the spinner, shows "No description" and opens a dialog. Its Retry button calls retrive
	 * again, while OK only closes it.
	 */
	@Override
	public void serviceError(Exception e, long ticket) {
    	setProgressBarIndeterminateVisibility(false);
    	
    	loading.setText("No description");
        loading.setVisibility(View.VISIBLE);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		 
		builder.setTitle("Connection error");
		builder.setMessage("Check your network settings, or hit Retry to try again");
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
		 public void onClick(DialogInterface dialog, int id) { 
		 	dialog.cancel();
		 }
		}).setNegativeButton("Retry", new DialogInterface.OnClickListener() {
		 public void onClick(DialogInterface dialog, int id) {
			 retrive();
		 }
		});
		 
		AlertDialog errorDialog = builder.create();
		errorDialog.show();		
		 
		// Walks the cause chain so wrapped exceptions are logged as well as the outer one.
		for (Exception ex = e; ex != null; ex = (Exception) ex.getCause()) 
			Log.e("GlobalMind", "Communication error: " + ex);
	}

	@Override
	public void serviceResults(List<IModel> results, boolean hasMore, long ticket) {
		// Null or any count other than one goes through serviceError with the same ticket, so the
		// user gets the same dialog and Retry.
		if (results == null || results.size() != 1) {
			serviceError(new RuntimeException("Expected exactly 1 result instead of: " + results), ticket);
			return;
		}

	    setProgressBarIndeterminateVisibility(false);
	    
	    updateData((Question)results.get(0));
	    
	    // Re-enabled only once data is shown; serviceStarted disabled it.
	    tabBarDelegate.setEnabled(true);
	}

	@Override
	public void serviceStarted(long ticket) {
	    setProgressBarIndeterminateVisibility(true);
    
	    loading.setText("Loading...");
	    loading.setVisibility(View.VISIBLE);
	    
	    // Kept disabled while a request runs.
	    tabBarDelegate.setEnabled(false);
	}
	
	/*********************************************************************************
	 * 	Getters & Setters
	 *********************************************************************************/
	public Question getModel() {
		return model;
	}
	
	public String getQuestionId() {
		return questionId;
	}	

	/*********************************************************************************
	 * 	Lifecycle methods
	 *********************************************************************************/
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Writes the captured provider back into the shared field before the state is saved.
		Utils.blockConsumer.provider = parentProvider;
		 
		super.onSaveInstanceState(outState);		
	}

	@Override
	protected void onPause() {
		// Cleared on pause and set again in onResume, so StatusConsumer.currentActivity holds this
		// screen only while it is in the foreground.
		StatusConsumer.currentActivity = null;
    	
    	super.onPause();
	}

	
	@Override
	protected void onResume() {
		StatusConsumer.currentActivity = this;
		
		// Runs on every resume, not only in onCreate.
		Utils.init(getApplicationContext());

		super.onResume();
	}
}
