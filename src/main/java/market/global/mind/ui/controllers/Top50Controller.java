/*
 * Drives the main list for the best-of tab, where content picks a time window (day, 7 days, 30
 * days, all time) and every row is a question. switchToController sets the content and sort
 * submenus, restores the saved top_* values and calls setContent. setContent titles the screen,
 * installs the list handlers, checks the sort and pushes content, sort and filter to the list's
 * MainListProvider. A long click stores the pressed question in filtered, and the block context
 * items then act on it.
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
import market.global.mind.ui.QuestionDetails;
import market.global.mind.ui.delegates.MainListDelegate;
import market.global.mind.ui.delegates.MainMenuDelegate;

public class Top50Controller extends Controller {
	
	/**
	 * Question last long-pressed; set by the long-click handler and read when a block item is
	 * picked.
	 */
	private IModel filtered;

	/**
	 * The block consumer's provider is assigned before the item is checked, so it changes even
	 * when false is returned for a non-block item.
	 */
	public boolean onContextItemSelected(MenuItem item) {
		Utils.blockConsumer.provider = ((Main)activity).getMainListDelegate().getAdapter().getProvider();
		if (item.getItemId() == R.id.blockQuestionBQmi) {
			filtered.block(false);
		} else if (item.getItemId() == R.id.blockUserBQmi) {
			filtered.block(true);
		} else {
			return false;
		}
		return true;
	}

	/**
	 * Always shows the block menu, since every row on this tab is a question.
	 */
	public boolean onCreateContextMenu(ContextMenu menu, Object identifier, ContextMenu.ContextMenuInfo menuInfo) {
		menu.setHeaderTitle("Filter inappropriate content");
		menu.setHeaderIcon(R.drawable.block_header);
		activity.getMenuInflater().inflate(R.menu.block_question, menu);
		return true;
	}

	public Top50Controller(Activity activity) {
		super(activity);
		// Zero means not yet chosen, so switchToController falls back to the saved top_* values.
		content = filter = sort = 0;
	}

	public void switchToController() {
		MainMenuDelegate mm = ((Main)activity).getMainMenuDelegate();
		mm.setContentResource(R.menu.content_top);
		mm.setSortResource(R.menu.sort_questions);
		mm.setFilterResource(0);
		
		content = content == 0 ? top_content : content;
		sort = sort == 0 ? top_sort : sort;
		// Falls back to rating when neither this controller nor the saved state holds a sort, as
		// on first open.
		sort = sort == 0 ? R.id.questionRatingSmi : sort;
		filter = R.id.allQuestionsFmi;
		// With no saved content either, the 30-day window is shown first.
		setContent(content == 0 ? R.id.monthCmi : content);
	}
	
	public void setContent(int content) {
		this.content = content;
		
		MainListDelegate md = ((Main)activity).getMainListDelegate();
		switch (content) {
		case R.id.todayCmi:
			activity.setTitle("Best of the day");
			break;
		case R.id.weekCmi:
			activity.setTitle("Best of 7 days");
			break;
		case R.id.monthCmi:
			activity.setTitle("Best of 30 days");
			break;
		case R.id.allCmi:
			activity.setTitle("Best of all time");
			break;
		default:
			// Thrown before the handlers, sort or saved state change.
			throw new GlobalMindException("unexpected top 50 content: " + content);
		}
		md.setHandlers(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Question q = (Question)md.getAdapter().getItem(position);		
				if (q == null) return;
				Intent i = new Intent(activity.getApplicationContext(), QuestionDetails.class);
				QuestionDetails.staticModel = q;
	        	i.putExtra("_ID", q.getId());
	        	Utils.blockConsumer.provider = ((Main)activity).getMainListDelegate().getAdapter().getProvider();
	        	activity.startActivity(i);
			}
		}, new AdapterView.OnItemLongClickListener() {				
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				filtered = (IModel)((Main)activity).getMainListDelegate().getAdapter().getItem(position);
				// A null item consumes the long click, so the block menu opens only with a stored
				// question.
				return filtered == null;
			}
		}, this);
		// Only rating, answer count and best answer are accepted; any other sort becomes
		// questionRatingSmi.
		switch (sort) {
		case R.id.questionRatingSmi: break;
		case R.id.numberAnswersSmi: break;
		case R.id.bestAnswerSmi: break;
		default: sort = R.id.questionRatingSmi; break;
		}
		filter = R.id.allQuestionsFmi;
		// Saved so the next switch onto this tab restores this window and sort.
		top_content = content;
		top_sort = sort;
		top_filter = filter;
		((MainListProvider)md.getAdapter().getProvider()).setContent(content, sort, filter);
	}

	public void setFilter(int filter) {
		// Always throws; the filter submenu resource is 0 for this tab.
		throw new GlobalMindException("unexpected top 50 filter: " + filter);
	}

	public void setSort(int sort) {
		// An unchanged sort is skipped; a new one is saved and sent to the provider without
		// reapplying content.
		if (this.sort != sort) {
			top_sort = sort;
			this.sort = sort;
			MainListDelegate md = ((Main)activity).getMainListDelegate();
			((MainListProvider)md.getAdapter().getProvider()).setSort(sort);
		}
	}
}
