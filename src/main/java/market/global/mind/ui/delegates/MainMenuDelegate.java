/*
 * Builds the options menu for the main screen and routes its choices to the current tab's
 * controller. Controllers set the content, sort and filter menu resources when they become active.
 * prepareMenu rebuilds the whole menu from those resources, adding a submenu for each non-zero
 * one. onOptionsItemSelected sends content, filter and sort ids to the matching setter on the
 * controller from MainTabBarDelegate, and opens the about dialog and the settings screen itself.
 */
package market.global.mind.ui.delegates;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;

import market.global.mind.Main;
import market.global.mind.R;
import market.global.mind.ui.Settings;

public class MainMenuDelegate {
	
	private Activity activity;
	/**
	 * Submenus from the last prepareMenu call, null where the matching resource was 0; used to
	 * recognise taps on the submenu headers.
	 */
	private SubMenu content, sort, filter;
	/**
	 * Menu resource ids chosen by the active controller; 0 means that submenu is left out.
	 */
	private int contentResource, sortResource, filterResource;

	public MainMenuDelegate(Activity activity) {
		this.activity = activity;
	}

	public void setContentResource(int contentResource) {
		this.contentResource = contentResource;
	}

	public void setSortResource(int sortResource) {
		this.sortResource = sortResource;
	}

	public void setFilterResource(int filterResource) {
		this.filterResource = filterResource;
	}

	public void prepareMenu(Menu menu) {
		// Clearing first lets the menu be rebuilt on every call without duplicated items, so
		// resource changes from a tab switch show up.
		menu.clear();
		MenuInflater inflater = activity.getMenuInflater();
		inflater.inflate(R.menu.main, menu);
		if (contentResource != 0) {
			content = menu.addSubMenu("Content");
			content.setIcon(R.drawable.filter);
			inflater.inflate(contentResource, content);
		} else {
			content = null;
		}
		if (sortResource != 0) {
			sort = menu.addSubMenu("Sort");
			sort.setIcon(android.R.drawable.ic_menu_sort_by_size);
			inflater.inflate(sortResource, sort);
			// With the best-of content menu active, the fourth sort item is hidden; for that tab,
			// Top50Controller.setContent accepts only three sorts.
			if (contentResource == R.menu.content_top) {
				sort.getItem(3).setVisible(false);
			}
		} else {
			sort = null;
		}
		if (filterResource != 0) {
			filter = menu.addSubMenu("Filter");
			filter.setIcon(android.R.drawable.ic_menu_view);
			inflater.inflate(filterResource, filter);
		} else {
			filter = null;
		}
	}
	
	public void initMenu(Menu menu) {
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		// A tap on a submenu header only opens the submenu, so it is consumed here before the id
		// switch.
		if ((content != null && item == content.getItem()) || (sort != null && item == sort.getItem()) || (filter != null && item == filter.getItem())) {
			return true;
		}
		switch (item.getItemId()) {
		case R.id.myQuestionsCmi:
		case R.id.myAnswersCmi:
		case R.id.myTagsCmi:
		case R.id.tagSearchCmi:
		case R.id.questionSearchCmi:
		case R.id.unanswerdCmi:
		case R.id.undecidedCmi:
		case R.id.decidedCmi:
		case R.id.todayCmi:
		case R.id.weekCmi:
		case R.id.monthCmi:
		case R.id.allCmi:
			((Main)activity).getMainTabBarDelegate().getCurrentController().setContent(item.getItemId()); break;
		case R.id.answersAllFmi:
		case R.id.newAnswersFmi:
		case R.id.allQuestionsFmi:
		case R.id.newQuestionsFmi:
		case R.id.allTagsFmi:
			((Main)activity).getMainTabBarDelegate().getCurrentController().setFilter(item.getItemId()); break;
		case R.id.ratingSmi:
		case R.id.dateSmi:
		case R.id.questionRatingSmi:
		case R.id.numberAnswersSmi:
		case R.id.bestAnswerSmi:
		case R.id.questionDateSmi:
		case R.id.alphabeticalySmi: 
		case R.id.questionsSmi:
			((Main)activity).getMainTabBarDelegate().getCurrentController().setSort(item.getItemId()); break;
		case R.id.aboutMenuItem:
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setTitle("Legal note");
			builder.setMessage("" +
					"The A-GLOBAL-MIND application is an intellectual property of the AGM Team.\n" +
					"All the informations posted, will be publicly available.\n" +
					"By posting any information, you agree that you have the right permissions to" +
					" make the information publicly available.\n" +
					"We do not take any responsibility for any damage made either by sharing or" +
					" consuming informations.\n" +
					"\n" +
					"Special thanks to DRYICONS for their free icon sets (http://dryicons.com/free-icons/)\n");
			AlertDialog errorDialog = builder.create();
			errorDialog.show();
			break;
		case R.id.preferencesMenuItem:
			Intent i = new Intent(activity, Settings.class);
        	// The result comes back through the activity's onActivityResult.
        	activity.startActivityForResult(i, Main.REQUEST_SETTINGS);
        	break;
		// Unknown ids return false so the activity can handle them.
		default: return false;
		}
		return true;
	}
}
