/*
 * Drives the main list while the search tab is active, switching between a tag search and a
 * question search. switchToController restores the last content, sort and filter from the shared
 * search_* fields and then calls setContent. setContent checks the sort against the chosen
 * content, installs click and long-click handlers on the list, picks the sort submenu and pushes
 * content, sort and filter to the list's MainListProvider. A long click stores the pressed item in
 * interesting or filtered, and the context-menu callbacks then act on that stored item, so the
 * long click must come first.
 */
package market.global.mind.ui.controllers;

import android.app.Activity;
import android.content.Intent;
import android.view.ContextMenu;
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
import market.global.mind.model.Tag;
import market.global.mind.ui.QuestionDetails;
import market.global.mind.ui.TagDetails;
import market.global.mind.ui.delegates.MainListDelegate;
import market.global.mind.ui.delegates.MainMenuDelegate;

public class SearchController extends Controller {
	
	/**
	 * Question item last long-pressed in question search; read by the block actions in
	 * onContextItemSelected.
	 */
	private IModel filtered;
	/**
	 * Tag item last long-pressed in tag search; any context item picked while tag search is shown
	 * marks it interesting.
	 */
	private Tag interesting;

	/**
	 * Dispatches on the current content as well as the item. In tag search every item id marks the
	 * stored tag interesting; in question search only the two block items act, and any other id
	 * returns false.
	 */
	public boolean onContextItemSelected(MenuItem item) {
		if (content == R.id.tagSearchCmi) {
			interesting.setInteresting(true);
		} else if (content == R.id.questionSearchCmi) {
			// Points the shared block consumer at this list's provider before blocking, the same
			// assignment the question click handler makes.
			Utils.blockConsumer.provider = ((Main)activity).getMainListDelegate().getAdapter().getProvider();
			if (item.getItemId() == R.id.blockQuestionBQmi) {
				filtered.block(false);
			} else if (item.getItemId() == R.id.blockUserBQmi) {
				filtered.block(true);
			} else {
				return false;
			}
		} else {
			return false;	
		}
		return true;
	}

	/**
	 * Builds the long-press menu to match the current content; for any other content nothing is
	 * added and false is returned.
	 */
	public boolean onCreateContextMenu(ContextMenu menu, Object identifier, ContextMenu.ContextMenuInfo menuInfo) {
		if (content == R.id.tagSearchCmi) {
			activity.getMenuInflater().inflate(R.menu.tag_context, menu);
		} else if (content == R.id.questionSearchCmi) {
			menu.setHeaderTitle("Filter inappropriate content");
			menu.setHeaderIcon(R.drawable.block_header);
			activity.getMenuInflater().inflate(R.menu.block_question, menu);
		} else {
			return false;
		}
		return true;
	}

	public SearchController(Activity activity) {
		super(activity);
		
		// Zero means not yet chosen, so switchToController falls back to the saved search_*
		// values.
		content = filter = sort = 0;
	}

	public void switchToController() {
		MainMenuDelegate mm = ((Main)activity).getMainMenuDelegate();
		
		// Each field keeps its own value if set, otherwise takes the saved one; if both are zero,
		// content still becomes tag search below.
		content = content == 0 ? search_content : content;
		sort = sort == 0 ? search_sort : sort;
		filter = filter == 0 ? search_filter : filter;
		
		// Resource 0 leaves out the Filter submenu, since setContent fixes the filter for each
		// content.
		mm.setFilterResource(0);
		mm.setContentResource(R.menu.content_search);
		setContent(content == 0 ? R.id.tagSearchCmi : content);
	}
	
	public void setContent(int content) {
		this.content = content;
		
		MainListDelegate md = ((Main)activity).getMainListDelegate();
		MainMenuDelegate mm = ((Main)activity).getMainMenuDelegate();
		switch (content) {
		case R.id.tagSearchCmi:
			// Tag search accepts only the alphabetical and question-count sorts; any other value,
			// for example questionDateSmi carried over from question search, becomes questionsSmi.
			switch (sort) {
			case R.id.alphabeticalySmi: break;
			case R.id.questionsSmi: break;
			default: sort = R.id.questionsSmi; break;
			}
			filter = R.id.allTagsFmi;
			activity.setTitle("Search for tags");
			md.setHandlers(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					Tag t = (Tag)md.getAdapter().getItem(position);		
					if (t == null) return;
					Intent i = new Intent(activity.getApplicationContext(), TagDetails.class);
					i.putExtra("_ID", t.getId());
					i.putExtra("_TAG", t.getName());
					activity.startActivity(i);
				}
			}, new AdapterView.OnItemLongClickListener() {				
				public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
					interesting = (Tag)((Main)activity).getMainListDelegate().getAdapter().getItem(position);
					// Returning true for a null item consumes the long click, so no context menu
					// opens without a stored item.
					return interesting == null;
				}
			}, this);
			mm.setSortResource(R.menu.sort_tags);
			break;
		case R.id.questionSearchCmi:
			// Question search accepts four sorts; anything else, such as questionsSmi carried over
			// from tag search, becomes questionDateSmi.
			switch (sort) {
			case R.id.questionRatingSmi: break;
			case R.id.numberAnswersSmi: break;
			case R.id.bestAnswerSmi: break;
			case R.id.questionDateSmi: break;
			default: sort = R.id.questionDateSmi; break;
			}
			filter = R.id.allQuestionsFmi;
			activity.setTitle("Search for questions");
			md.setHandlers(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					Question q = (Question)md.getAdapter().getItem(position);		
					if (q == null) return;
					Intent i = new Intent(activity.getApplicationContext(), QuestionDetails.class);
					// The tapped question is handed over through a static field as well as its id
					// in the intent.
					QuestionDetails.staticModel = q;
		        	i.putExtra("_ID", q.getId());
		        	Utils.blockConsumer.provider = ((Main)activity).getMainListDelegate().getAdapter().getProvider();
		        	activity.startActivity(i);
				}
			}, new AdapterView.OnItemLongClickListener() {				
				public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
					filtered = (IModel)((Main)activity).getMainListDelegate().getAdapter().getItem(position);
					return filtered == null;
				}
			}, this);
			mm.setSortResource(R.menu.sort_questions);
			break;
		default:
			// Any other id aborts before the saved values or the provider are touched.
			throw new GlobalMindException("unexpected search content: " + content);
		}
		// Saved so the next switchToController onto this tab restores the same view.
		search_content = content;
		search_sort = sort;
		search_filter = filter;
		((MainListProvider)md.getAdapter().getProvider()).setContent(content, sort, filter);
	}

	/**
	 * Always throws; no Filter submenu is built for this tab.
	 */
	public void setFilter(int filter) {
		throw new GlobalMindException("unexpected filter: " + filter);
	}

	public void setSort(int sort) {
		// Reselecting the current sort does nothing; a new sort is saved for the next switch to
		// this tab and sent to the provider on its own.
		if (this.sort != sort) {
			search_sort = sort;
			this.sort = sort;
			MainListDelegate md = ((Main)activity).getMainListDelegate();
			((MainListProvider)md.getAdapter().getProvider()).setSort(sort);
		}
	}
	
	public void search(String text) {
		((MainListProvider)((Main)activity).getMainListDelegate().getAdapter().getProvider()).setSearch(text);
	}
}
