/*
 * Owns the main ListView and its MainAdapter, and lets the active controller plug in its row
 * click, row long-click and context-menu behaviour through setHandlers. Context-menu callbacks
 * from the activity are forwarded to that controller.
 */
package market.global.mind.ui.delegates;

import android.app.Activity;
import android.util.Log;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.AdapterView;
import android.widget.ListView;

import market.global.mind.ILoadable;
import market.global.mind.R;
import market.global.mind.ui.adapters.MainAdapter;
import market.global.mind.ui.controllers.Controller;

public class MainListDelegate {

    /**
     * Controller that receives context-menu calls; null until setHandlers supplies one.
     */
    private Controller menuHandler;
    private Activity activity;
    private ListView list;
    private MainAdapter adapter;

    public MainListDelegate(Activity activity) {
    	Log.i("GlobalMind", "creating main list delegate");
    	this.activity = activity;
        list = (ListView)activity.findViewById(R.id.listMlv);
        // The activity must implement ILoadable, or this cast fails.
        adapter = new MainAdapter((ILoadable)activity);
        list.setAdapter(adapter);
    }
    
    public MainAdapter getAdapter() {
    	return adapter;
    }
    
    public boolean onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    	Log.i("GlobalMind", "creating main list context menu");
    	// Context menus for other views are left to the caller. The handler is not null-checked
    	// here because setHandlers registers the list only when a handler is given.
    	if (!v.equals(list)) return false;
		return menuHandler.onCreateContextMenu(menu, this, menuInfo);
    }

    public boolean onContextItemSelected(MenuItem item) {
    	// Returns false when no controller has been set yet.
    	if (menuHandler == null ) return false;
		return menuHandler.onContextItemSelected(item);
    }
    
    /**
     * Each call replaces the previous controller's listeners, so a tab switch fully swaps list
     * behaviour. Passing null for menuHandler unregisters the list, so no context menu appears.
     */
    public void setHandlers(AdapterView.OnItemClickListener onClick, AdapterView.OnItemLongClickListener onLongClick, Controller menuHandler) {
    	list.setOnItemClickListener(onClick);
        list.setOnItemLongClickListener(onLongClick);
        this.menuHandler = menuHandler;
        if (menuHandler != null) {
        	activity.registerForContextMenu(list);
        } else {
        	activity.unregisterForContextMenu(list);
        }
    }
    
    public void flash() {
    	// Fades the list from 70% to full opacity over one second.
    	AlphaAnimation fadeIn = new AlphaAnimation(0.7f, 1f);
        fadeIn.setDuration(1000);
        list.startAnimation(fadeIn);
    }
}
