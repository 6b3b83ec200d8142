/*
 * Base for the main-screen controllers, each of which handles the content, sort and filter menu
 * choices and a context menu. The static fields keep the last choice for each controller kind
 * across instances. The instance fields hold the current choice, where 0 means nothing is chosen
 * yet.
 */
package market.global.mind.ui.controllers;

import android.app.Activity;
import android.view.ContextMenu;
import android.view.MenuItem;

public abstract class Controller {
	
	protected Activity activity;
	protected static int top_content;
	protected static int top_sort;
	protected static int top_filter;
	protected static int stat_content;
	protected static int stat_sort;
	protected static int stat_filter;
	protected static int stuff_content;
	protected static int stuff_sort;
	protected static int stuff_filter;
	protected static int search_content;
	protected static int search_sort;
	protected static int search_filter;
	protected int content = 0;
	protected int sort = 0;
	protected int filter = 0;
	
	public Controller(Activity activity) {

		this.activity = activity;
	}

	public abstract void switchToController();

	public abstract void setContent(int item);
	public abstract void setSort(int item);
	public abstract void setFilter(int item);
	
	public abstract boolean onCreateContextMenu(ContextMenu menu, Object view, ContextMenu.ContextMenuInfo menuInfo);
	public abstract boolean onContextItemSelected(MenuItem item);
}
