/*
 * Runs the four-tab bar of the main screen. It maps each tab button to its controller, shows the
 * search bar only on the search tab, and makes the chosen controller take over the list and menus
 * through switchToController. The selected tab is saved as an index 0 to 3 under "TAB" and
 * restored in init by simulating a click on the matching button. All four controllers are created
 * once in the constructor, so each keeps its own content and sort between tab switches.
 */
package market.global.mind.ui.delegates;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.EditText;
import android.widget.ImageButton;

import market.global.mind.Main;
import market.global.mind.R;
import market.global.mind.data.GlobalMindException;
import market.global.mind.ui.controllers.AnswerStatusController;
import market.global.mind.ui.controllers.Controller;
import market.global.mind.ui.controllers.MyStuffController;
import market.global.mind.ui.controllers.SearchController;
import market.global.mind.ui.controllers.Top50Controller;

public class MainTabBarDelegate extends TabBarDelegate {
	
	private Main activity;
	private ImageButton myStuff, top50, answerStatus, search, searchButton;
	private View searchBar;
	private EditText searchText;
	/**
	 * Controller of the selected tab; null until the first tab click, which init uses to tell a
	 * fresh start from a resume.
	 */
	private Controller currentController;
	private MyStuffController myStuffController;
	private Top50Controller top50Controller;
	private AnswerStatusController answerStatusController;
	private SearchController searchController;
	
	/**
	 * The search button sits in the search bar, which is visible only on the search tab, so a
	 * search from any other controller is treated as an error.
	 */
	private View.OnClickListener doSearch = new View.OnClickListener() {
		public void onClick(View v) {
			if (currentController != searchController) {
				throw new GlobalMindException("unexpected search on conteroller: " + String.valueOf(currentController));
			}
			searchController.search(searchText.getText().toString());
		}
	}; 
	
	@Override
	protected void onTabClick(View tab) {
		// Clicking the tab that is already selected does nothing, so its controller is not reset.
		if (tab != currentTab) {
			// Any tab change clears the query and hides the bar; only the search branch shows it
			// again.
			searchText.setText("");
			searchBar.setVisibility(View.GONE);
			if (tab.equals(myStuff)) {
				currentController = myStuffController;
			} else if (tab.equals(top50)) {
				currentController = top50Controller;
			} else if (tab.equals(answerStatus)) {
				currentController = answerStatusController;
			} else {
				searchBar.setVisibility(View.VISIBLE);
    			// Slides the bar down 60 pixels into place over half a second.
    			TranslateAnimation anim = new TranslateAnimation(0f, 0f, -60f, 0f);
    			anim.setDuration(500);
    			searchBar.startAnimation(anim);
				currentController = searchController;
			}
			currentController.switchToController();
		}
	}
	
	public MainTabBarDelegate(Activity activity) {
		this.activity = (Main)activity;
		myStuff = (ImageButton)activity.findViewById(R.id.myStuffMib);
		top50 = (ImageButton)activity.findViewById(R.id.top50Mib);
		answerStatus = (ImageButton)activity.findViewById(R.id.answerStatusMib);
		search = (ImageButton)activity.findViewById(R.id.searchMib);
		searchBar = activity.findViewById(R.id.searchBarMll);
		searchText = (EditText)activity.findViewById(R.id.searchTextMet);
		searchButton = (ImageButton)activity.findViewById(R.id.searchButtonMib);
		searchButton.setOnClickListener(doSearch);
		myStuff.setOnClickListener(tabClick);
		top50.setOnClickListener(tabClick);
		answerStatus.setOnClickListener(tabClick);
		search.setOnClickListener(tabClick);
		myStuff.setOnFocusChangeListener(tabFocus);
		top50.setOnFocusChangeListener(tabFocus);
		answerStatus.setOnFocusChangeListener(tabFocus);
		search.setOnFocusChangeListener(tabFocus);
		// One controller per tab, built up front so each keeps its own state across switches.
		myStuffController = new MyStuffController(activity);
		top50Controller = new Top50Controller(activity);
		answerStatusController = new AnswerStatusController(activity);
		searchController = new SearchController(activity);
	}
	
	public void init(Bundle state) {
		// If a controller is already active and no new question is being written, the current list
		// is just refreshed; otherwise the saved tab is selected again, which runs
		// switchToController.
		if (currentController != null && !activity.getNewQuestionDelegate().isActive()) {
			activity.getMainListDelegate().getAdapter().getProvider().refresh();
		} else {
			int tab;
			if (state == null) {
				tab = 0;
			} else {
				// getInt returns 0 for a missing key, which falls back to the first tab.
				tab = state.getInt("TAB");
			}
			// performClick runs the button's click listener as a user tap would; for example,
			// saved index 1 selects the best-of tab.
			switch (tab) {
			case 1: top50.performClick(); break;
			case 2: answerStatus.performClick(); break;
			case 3: search.performClick(); break;
			default: myStuff.performClick(); break;
			}
		}
	}
	
	public Controller getCurrentController() {
		return currentController;
	}

	@Override
	protected int getFocusColor() {
		return focusTabColor;
	}

	@Override
	protected int getSelectionColor() {
		return selectedTabColor;
	}

	public void onSaveInstanceState(Bundle outState) {
		// The index must match the switch in init; 0 is written when no tab matches.
		int tab = 0;
		if (currentTab == myStuff) {
			tab = 0;
		} else if (currentTab == top50) {
			tab = 1;
		} else if (currentTab == answerStatus) {
			tab = 2;
		} else if (currentTab == search) {
			tab = 3;
		}
		outState.putInt("TAB", tab);
	}
}
