/*
 * Serves as the base for tab bars built from ImageButtons: subclasses give onTabClick and the
 * focus and selection tints, and attach the shared tabClick and tabFocus listeners to each tab. A
 * click runs onTabClick, takes focus and moves the selection tint from the previous tab, recorded
 * in currentTab, to the clicked one. When a tab loses focus, it goes back to the selection tint if
 * it is current and to no tint otherwise.
 */
package market.global.mind.ui.delegates;

import android.graphics.Color;
import android.view.View;
import android.widget.ImageButton;

public abstract class TabBarDelegate {


	protected View currentTab;

	
	/**
	 * This is only for TabBar usage
	 */
	public final static int focusTabColor = Color.argb(48, 255, 255, 255);
	public final static int selectedTabColor = Color.argb(21, 0, 255, 0);
	
	protected View.OnClickListener tabClick = new View.OnClickListener() {
		public void onClick(View v) {
			onTabClick(v);
			// Focus is requested before the tint update, so the selection tint set below replaces
			// any focus tint the focus listener applies.
			v.requestFocusFromTouch();
			if(currentTab != null)
				((ImageButton)currentTab).setColorFilter(null);
			((ImageButton)v).setColorFilter(getSelectionColor(), android.graphics.PorterDuff.Mode.SRC_ATOP);
			currentTab = v;
		}
	};
	
	protected abstract void onTabClick(View v);
	
	protected View.OnFocusChangeListener tabFocus = new View.OnFocusChangeListener() {
		public void onFocusChange(View v, boolean hasFocus) {
			if(hasFocus)
			{
				((ImageButton)v).setColorFilter(getFocusColor(), android.graphics.PorterDuff.Mode.SRC_ATOP);
			}
			else{
				if(v.equals(currentTab)){
					((ImageButton)v).setColorFilter(getSelectionColor(), android.graphics.PorterDuff.Mode.SRC_ATOP);
				}
				else{
					((ImageButton)v).setColorFilter(null);
				}
			}
		}
	};
	
	protected abstract int getFocusColor();
	protected abstract int getSelectionColor();
}
