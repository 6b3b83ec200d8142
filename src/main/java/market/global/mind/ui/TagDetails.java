/*
 * Lists the questions under one tag, taken from the "_TAG" extra; the tag is also the title and is
 * set on the TagDetailsProvider behind the adapter. As an ILoadable, startLoading and stopLoading
 * drive the spinner and the "Loading..." or "No questions" label. A failed load also shows an
 * error dialog whose Retry refreshes the provider. A tap opens QuestionDetails, passing the
 * question in staticModel and the provider in Utils.blockConsumer. A long press keeps the row in
 * filtered for the block context menu. The provider is refreshed on every resume except the first.
 */
package market.global.mind.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import market.global.mind.ILoadable;
import market.global.mind.R;
import market.global.mind.Utils;
import market.global.mind.data.StatusConsumer;
import market.global.mind.model.IModel;
import market.global.mind.model.Question;
import market.global.mind.model.TagDetailsProvider;
import market.global.mind.ui.adapters.AbstractAdapter;
import market.global.mind.ui.adapters.TagDetailsAdapter;

public class TagDetails extends Activity implements ILoadable {
	private AbstractAdapter adapter;
	/**
	 * Replaced on each long press; the block menu acts on it.
	 */
	private IModel filtered;
	private ListView list;
	private TextView loading;
	/**
	 * showRetry is true only when a load began on an empty list. refresh stays false until the
	 * first onResume.
	 */
	private boolean showRetry, refresh;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Show spinner 
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

		// Setup UI 
		setContentView(R.layout.tag_details);
		
		// Initializes static variables 
		Utils.init(getApplicationContext());

		list = (ListView) findViewById(R.id.listTDlv);
		loading = (TextView) findViewById(R.id.LoadingTDtv);

		//Registrira opcii
		registerForContextMenu(list);

		//Pritisnite opcii
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Question q = (Question) adapter.getItem(position);
				
				// A null item is ignored.
				if (q != null) {					
					Intent i = new Intent(getApplicationContext(), QuestionDetails.class);
					// Lets QuestionDetails fill its views before its own fetch returns.
					QuestionDetails.staticModel = q;
					i.putExtra("_ID", q.getId());
					// Set before the start, because QuestionDetails captures this field in
					// onCreate.
					Utils.blockConsumer.provider = adapter.getProvider();
        
					TagDetails.this.startActivity(i);
				}
			}
		});
		//Dolgo pritisnite opcii
		list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				filtered = (IModel) adapter.getItem(position);
				
				// A null item returns true, which consumes the long press, so no context menu
				// opens for that row.
				return filtered == null;
			}
			
		});
		
		// Setup lista contenot 
		adapter = new TagDetailsAdapter(TagDetails.this);
		
		list.setAdapter(adapter);
		
		//Dobiva podatoci postaveni od efektivniot barter
		String tag = this.getIntent().getStringExtra("_TAG");

		//Setira podatoci
		((TagDetailsProvider)adapter.getProvider()).setTagName(tag);
		refresh = false;
		
		setTitle(tag);
	}
	
	//Sozdava opcii meni

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		// Show context menu
		menu.setHeaderTitle("Filter inappropriate content");
		menu.setHeaderIcon(R.drawable.block_header);
		getMenuInflater().inflate(R.menu.block_question, menu);
		
		super.onCreateContextMenu(menu, v, menuInfo);
	}
	
	//Object Filtrirani
	@Override
	public boolean onContextItemSelected(MenuItem item) {

		// Process context menu
		Utils.blockConsumer.provider = adapter.getProvider();
		if (item.getItemId() == R.id.blockQuestionBQmi) 
			filtered.block(false);
		 else if (item.getItemId() == R.id.blockUserBQmi) 
			filtered.block(true);

		return super.onContextItemSelected(item);
	}


	/**********************************************************************
	 *  Implement ILoadable interface
	 **********************************************************************/
	//Prospesuvanje i spremanje so progressbar
	@Override
	public void stopLoading(Exception e) {
	    // Hidden first; the branches below show it again when needed.
	    loading.setVisibility(View.GONE);
	    setProgressBarIndeterminateVisibility(false);

	    // Handle error
	    if (e != null) {
	       // If rows were already on screen when the load began, the failure gets only the default
	       // error. An empty list gets the "No questions" label and a Retry dialog.
	       if (showRetry) {
		    	loading.setText("No questions");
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
	    			 adapter.getProvider().refresh();
	    		 }
	    		});
	    		 
	    		AlertDialog errorDialog = builder.create();
	    		errorDialog.show();		
	       } else 
		    	Utils.showDeffaultError();
		
		     for (Exception ex = e; ex != null; ex = (Exception) ex.getCause()) 
	    		Log.e("GlobalMind", "Communication error: " + ex);
		     
		     return;
	    } 
		
		// A successful load with no rows shows "No questions"; otherwise the list flashes.
		if (adapter.getCount() == 0) {
	    	loading.setText("No questions");
	        loading.setVisibility(View.VISIBLE);
	    } else 
		    flash();
	}

	@Override
	public void startLoading() {
	    setProgressBarIndeterminateVisibility(true);

	    // Reset on every start, so it reflects only whether this load began on an empty list.
	    showRetry = false;

	    if (adapter.getCount() == 0) {
	    	showRetry = true;
	    	loading.setText("Loading...");
	        loading.setVisibility(View.VISIBLE);
	    }
	}

	
	public void flash() {
		// Alpha goes from 0.7 up to 1 over 1000 ms: a short flash after the list
		// reloads.
		AlphaAnimation fadeIn = new AlphaAnimation(.7f, 1f);
		fadeIn.setDuration(1000);
    
		list.startAnimation(fadeIn);
	}
	
	
	@Override
	protected void onPause() {
		// Cleared on pause and set in onResume, as in QuestionDetails.
		StatusConsumer.currentActivity = null;
    	super.onPause();

    	
	}

	@Override
	protected void onResume() {
		StatusConsumer.currentActivity = this;
		
		Utils.init(getApplicationContext());

		super.onResume();
    	
		// The first resume follows onCreate and only sets the flag; each later resume, such as
		// returning from QuestionDetails, reloads the list.
		if (refresh) adapter.getProvider().refresh(); else refresh = true;
	}
}
