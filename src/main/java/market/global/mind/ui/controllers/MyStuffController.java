/*
 * Runs the main screen for the user's own questions, answers and favourite tags. setContent picks
 * one of three modes and forces sort and filter to values that mode accepts. It then sets the
 * title, click handlers and menus, saves the choice in the shared stuff_ fields and hands it to
 * the MainListProvider. setSort and setFilter change one setting within the current mode and
 * reject values that belong to another mode. Only tag mode installs a long-press handler and a
 * context menu for unmarking a tag.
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
import market.global.mind.model.Answer;
import market.global.mind.model.MainListProvider;
import market.global.mind.model.Question;
import market.global.mind.model.Tag;
import market.global.mind.ui.AnswerDetails;
import market.global.mind.ui.QuestionDetails;
import market.global.mind.ui.TagDetails;
import market.global.mind.ui.delegates.MainListDelegate;
import market.global.mind.ui.delegates.MainMenuDelegate;

public class MyStuffController extends Controller {

	/**
	 * Tag under the last long press in tag mode; onContextItemSelected acts on it.
	 */
	private Tag  interesting;
	
	public MyStuffController(Activity activity) {

		super(activity);

		content = 0;
		sort = 0;
		filter = 0;
	}

	public void switchToController() {

		((Main) activity).getMainMenuDelegate().setContentResource(R.menu.content_mystuff);

		// Zero instance values fall back to the saved stuff_ values.
		content = content == 0 ? stuff_content : content;
		sort = sort == 0 ? stuff_sort : sort;
		filter = filter == 0 ? stuff_filter : filter;
		
		// With no saved content, read-only mode opens favourite tags and otherwise my questions.
		setContent(content == 0 ? Utils.isReadonly() ? R.id.myTagsCmi : R.id.myQuestionsCmi : content);
		
	}

	public void setContent(int content) {

		this.content = content;
		
		MainListDelegate md = ((Main) activity).getMainListDelegate();
		MainMenuDelegate mm = ((Main) activity).getMainMenuDelegate();
		
		switch (content) {
		
		case R.id.myQuestionsCmi:
			
		    // A sort kept from another mode is replaced, so dateSmi carried over from answers
		    // becomes questionDateSmi here.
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

		    // Any other filter becomes allQuestionsFmi.
		    switch (filter) {
		    
		    case R.id.newAnswersFmi:
		    case R.id.allQuestionsFmi:

		    	// OK
		    	break;
		   
		    default:
		    	
		    	filter = R.id.allQuestionsFmi;
		    	break;
		    	
		    }

		    activity.setTitle("My questions");
	    	
	    	// Questions get a click handler only, with no long-press handler and no context-menu
	    	// owner.
	    	md.setHandlers(
	    		new AdapterView.OnItemClickListener() {
	    	    
	    			public void onItemClick(AdapterView<?> arg0, View arg1,
	    					int arg2, long arg3) {          
	    				
	    				// A null item means the row is still loading, so the click does nothing.
	    				Question q = (Question) md.getAdapter().getItem(arg2);
	    				
	    				if (q != null) {
	    					Intent i = new Intent(activity.getApplicationContext(), QuestionDetails.class);
	    					// The question is passed through a static field along with its id
	    					// extra. The block consumer is pointed at this list's provider before
	    					// the screen starts.
	    					QuestionDetails.staticModel = q;
	    					i.putExtra("_ID", q.getId());
	    					Utils.blockConsumer.provider = ((Main) activity).getMainListDelegate().getAdapter().getProvider();
	    					activity.startActivity(i);
	    				}
	    			}
	    		},
	    		
	    		null, 
	    		null);
	    	
	    	mm.setSortResource(R.menu.sort_questions);
	    	mm.setFilterResource(R.menu.filter_questions);
			break;

		case R.id.myAnswersCmi:
			
		    switch (sort) {
		    
		    case R.id.ratingSmi:
		    case R.id.dateSmi:

		    	// OK
		    	break;
		   
		    default:
		    	
		    	sort = R.id.dateSmi;
		    	break;
		    	
		    }

		    // Answers have a single filter, set whatever the previous value was.
		    filter = R.id.answersAllFmi; 

		    activity.setTitle("My answers");
	    	
	    	md.setHandlers(
		    	
	    		new AdapterView.OnItemClickListener() {
	    	    
	    			public void onItemClick(AdapterView<?> arg0, View arg1,
	    					int arg2, long arg3) {          
	    				
	    				Answer a = (Answer) md.getAdapter().getItem(arg2);
	    				
	    				if (a != null) {
	    					Intent i = new Intent(activity.getApplicationContext(), AnswerDetails.class);
	    					i.putExtra("_ID", a.getId());
	    					activity.startActivity(i);
	    				}
	    			}
	    		},
	    		
	    		null, 
	    		null);
	    	
	    	mm.setSortResource(R.menu.sort_answers);
	    	mm.setFilterResource(R.menu.filter_answers);
			break;

		case R.id.myTagsCmi:
			
		    switch (sort) {
		    
		    case R.id.alphabeticalySmi:
		    case R.id.questionsSmi:

		    	// OK
		    	break;
		   
		    default:
		    	
		    	sort = R.id.alphabeticalySmi;
		    	break;
		    	
		    }

		    switch (filter) {
		    
		    case R.id.newQuestionsFmi:
		    case R.id.allTagsFmi:

		    	// OK
		    	break;
		   
		    default:
		    	
		    	filter = R.id.allTagsFmi;
		    	break;
		    	
		    }

		    activity.setTitle("Favorite tags");
	    	
	    	// Only tag mode passes a long-press handler and this controller as the context-menu
	    	// owner.
	    	md.setHandlers(
		    	
	    		new AdapterView.OnItemClickListener() {
	    	    
	    			public void onItemClick(AdapterView<?> arg0, View arg1,
	    					int arg2, long arg3) {          
	    				
	    				Tag t = (Tag) md.getAdapter().getItem(arg2);
	    				
	    				if (t != null) {
	    					Intent i = new Intent(activity.getApplicationContext(), TagDetails.class);
	    					i.putExtra("_ID", t.getId());
	    					i.putExtra("_TAG", t.getName());
	    					activity.startActivity(i);
	    				}
	    			}
	    		}, 
				
				new AdapterView.OnItemLongClickListener() {
		    		
					public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
							int arg2, long arg3) {
			        
						interesting = (Tag) ((Main) activity).getMainListDelegate().getAdapter().getItem(arg2);
						// For a real tag this returns false, so the long press opens the context
						// menu. A loading row returns true and consumes it.
						return interesting == null;
					}
				}, 
	    		
	    		this);
	    	
	    	mm.setSortResource(R.menu.sort_tags);
	    	// Tag mode passes 0 as the filter menu resource.
	    	mm.setFilterResource(0);
			break;
			
		default:
			
			// Unknown content throws before the stuff_ fields or the provider change.
			throw new GlobalMindException("unexpected my stuff content: " + content);
		}
		
		stuff_content = content;
		stuff_sort = sort;
		stuff_filter = filter;

		((MainListProvider) md.getAdapter().getProvider()).setContent(content, sort, filter);
	}

	public void setSort(int sort) {

		// The same value does nothing. Otherwise the new sort must belong to the current mode or a
		// GlobalMindException is thrown, as with ratingSmi while showing my questions. this.sort
		// is assigned before the check, but stuff_sort and the provider change only after the
		// check passes.
		if (this.sort != sort) {
			
			this.sort = sort;
			
			MainListDelegate md = ((Main) activity).getMainListDelegate();

			switch (sort) {
			
			case R.id.ratingSmi:
			case R.id.dateSmi:
				
				if (content != R.id.myAnswersCmi) {
					
					throw new GlobalMindException("answer sort for non-answer content");
				}
				
				break;
				
			case R.id.questionRatingSmi:
			case R.id.numberAnswersSmi:
			case R.id.bestAnswerSmi:
			case R.id.questionDateSmi:
				
				if (content != R.id.myQuestionsCmi) {
					
					throw new GlobalMindException("question sort for non-question content");
				}
				
				break;
				
			case R.id.alphabeticalySmi:
			case R.id.questionsSmi:
				
				if (content != R.id.myTagsCmi) {
					
					throw new GlobalMindException("tag sort for non-tag content");
				}
				
				break;
				
			default:
				
				throw new GlobalMindException("unexpected my stuff sort: " + sort);
			}
			
			stuff_sort = sort;
			
			((MainListProvider) md.getAdapter().getProvider()).setSort(sort);
		}
	}

	public void setFilter(int filter) {

		if (this.filter != filter) {
			
			this.filter = filter;
			
			MainListDelegate md = ((Main) activity).getMainListDelegate();
			
			// Filters are checked the same way, and allAnswersQDib is the only value accepted
			// while showing answers.
			switch (filter) {
			
			case R.id.allAnswersQDib:
				
				if (content != R.id.myAnswersCmi) {
					
					throw new GlobalMindException("answer filter for non-answer content");
				}
				
				break;
				
			case R.id.newAnswersFmi:
			case R.id.allQuestionsFmi:
				
				if (content != R.id.myQuestionsCmi) {
					
					throw new GlobalMindException("question filter for non-question content");
				}
				
				break;
				
			case R.id.newQuestionsFmi:
			case R.id.allTagsFmi:
				
				if (content != R.id.myTagsCmi) {
					
					throw new GlobalMindException("tags filter for non-tags content");
				}
				
				break;
				
			default:
				
				throw new GlobalMindException("unexpected my stuff filter: " + filter);
			}
			
			stuff_filter = filter;
			
			((MainListProvider) md.getAdapter().getProvider()).setFilter(filter);
		}
	}

	@Override
	public boolean onCreateContextMenu(ContextMenu menu, Object view,
			ContextMenu.ContextMenuInfo menuInfo) {

	    MenuInflater infl = activity.getMenuInflater();
	    infl.inflate(R.menu.mytag_context, menu);
	    return true;
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
	    
		switch (item.getItemId()) {
		
		case R.id.unmarkTagMTCmi:
	    
	    	// The consumer is installed before setInteresting(false) is called, and its statusOK
	    	// refreshes the list's provider.
	    	Utils.hackConsumer = new Utils.DefaultConsumer() {
			
	    		protected void statusOK() {

	    			((Main) activity).getMainListDelegate().getAdapter().getProvider().refresh();
	    		}
	    	};
			// interesting holds the tag from the last long press.
			interesting.setInteresting(false);
	    	return true;
	    	
	    default:
	    	
			return false;
	    }
	}
}
