/*
 * Drives the main screen when it lists questions by answer state. It picks the content and sort,
 * sets the menus, installs the list handlers and passes the choice to the MainListProvider.
 * Choices are copied into the shared stat_ fields, so a later switchToController on a new instance
 * restores them. A long press remembers a question so the block context menu can act on it.
 */
package market.global.mind.ui.controllers;

import android.app.Activity;
import android.content.Intent;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;

import market.global.mind.Main;
import market.global.mind.R;
import market.global.mind.Utils;
import market.global.mind.data.GlobalMindException;
import market.global.mind.model.IModel;
import market.global.mind.model.MainListProvider;
import market.global.mind.model.Question;
import market.global.mind.ui.QuestionDetails;
import market.global.mind.ui.delegates.MainListDelegate;
import market.global.mind.ui.delegates.MainMenuDelegate;

public class AnswerStatusController extends Controller {

	private IModel  filtered;
	
	public AnswerStatusController(Activity activity) {

		super(activity);

		content = 0;
		sort = 0;
		filter = 0;
	}

	public void switchToController() {

		MainMenuDelegate mm = ((Main) activity).getMainMenuDelegate();
		mm.setContentResource(R.menu.content_status);
		mm.setSortResource(R.menu.sort_questions);
		mm.setFilterResource(0);
		
		// A non-zero instance value wins, and zero falls back to the saved stat_ value. Sort then
		// falls back to questionDateSmi, so a first use with stat_sort 0 gets questionDateSmi.
		content = content == 0 ? stat_content : content;
		sort = sort == 0 ? stat_sort : sort;
		sort = sort == 0 ? R.id.questionDateSmi : sort;
		filter = R.id.allQuestionsFmi;
		
		setContent(content == 0 ? R.id.unanswerdCmi : content);
		
	}

	public void setContent(int content) {

		this.content = content;
		
		MainListDelegate md = ((Main) activity).getMainListDelegate();
		
		// An unknown content id throws before handlers or the provider are touched, though
		// this.content already holds that id.
		switch (content) {
		
		case R.id.unanswerdCmi:

			activity.setTitle("Unanswered questions");
			break;

		case R.id.undecidedCmi:
			
			activity.setTitle("Undecided questions");
			break;

		case R.id.decidedCmi:
		
			activity.setTitle("Answered questions");
			break;
			
		default:
			
			throw new GlobalMindException("unexpected top 50 content: " + content);
		}
		
    	md.setHandlers(
    		new AdapterView.OnItemClickListener() {
    	    
    			public void onItemClick(AdapterView<?> arg0, View arg1,
    					int arg2, long arg3) {          
    				
    				// The item can be null while its page loads, and such clicks are ignored.
    				Question q = (Question) md.getAdapter().getItem(arg2);
    				
    				if (q != null) {
    					Intent i = new Intent(activity.getApplicationContext(), QuestionDetails.class);
    					// The question is passed through a static field along with its id extra.
    					// The block consumer gets this list's provider before the activity starts.
    					QuestionDetails.staticModel = q;
    					i.putExtra("_ID", q.getId());
    					Utils.blockConsumer.provider = ((Main) activity).getMainListDelegate().getAdapter().getProvider();
    					activity.startActivity(i);
    				}
    			}
    		},

    		new AdapterView.OnItemLongClickListener() {
	    		
				public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
						int arg2, long arg3) {
		        
					filtered = (IModel) ((Main) activity).getMainListDelegate().getAdapter().getItem(arg2);
					// For a loaded item this returns false, so the long press is not consumed and
					// the context menu opens. A loading row returns true and no menu appears.
					return filtered == null;
				}
			}, 
			
			this);

	    // A sort that is not a question sort falls back to questionDateSmi.
	    switch (sort) {
	    
	    case R.id.questionRatingSmi:
	    case R.id.numberAnswersSmi:
	    case R.id.bestAnswerSmi:
	    case R.id.questionDateSmi:

	    	// OK
	    	break;
	   
	    default:
	    	
	    	sort = R.id.questionDateSmi;
	    	break;
	    	
	    }

	    filter = R.id.allQuestionsFmi;

		stat_content = content;
		stat_sort = sort;
		stat_filter = filter;

		((MainListProvider) md.getAdapter().getProvider()).setContent(content, sort, filter);
	}

	public void setSort(int sort) {

		if (this.sort != sort) {
			
			stat_sort = sort;
			this.sort = sort;
			
			MainListDelegate md = ((Main) activity).getMainListDelegate();
			((MainListProvider) md.getAdapter().getProvider()).setSort(sort);
		}
	}

	/**
	 * Every filter selection is rejected with a GlobalMindException.
	 */
	public void setFilter(int filter) {

		throw new GlobalMindException("unexpected filter: " + filter);
		
	}

	@Override
	public boolean onCreateContextMenu(ContextMenu menu, Object view,
			ContextMenu.ContextMenuInfo menuInfo) {

		menu.setHeaderTitle("Filter inappropriate content");
		menu.setHeaderIcon(R.drawable.block_header);
		
		MenuInflater menuInflater = activity.getMenuInflater();
	    menuInflater.inflate(R.menu.block_question, menu);
	    return true;
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
	    
		// The block consumer gets the current list's provider before either block call runs.
		Utils.blockConsumer.provider = ((Main) activity).getMainListDelegate().getAdapter().getProvider();
	    
		switch (item.getItemId()) {
		
		case R.id.blockQuestionBQmi:
	    
			// filtered is the item from the last long press. block(false) is used for the question
			// item and block(true) for the user item.
			filtered.block(false);
	    	return true;

	    case R.id.blockUserBQmi:
	    	
	    	filtered.block(true);
	    	return true;
	    	
	    default:
			return false;
	    }
	}
}
