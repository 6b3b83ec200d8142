package com.google.android.maps;

import android.app.Activity;

/**
 * Stand-in for the Maps add-on (served by no registry): the activity that hosts a MapView.
 */
public abstract class MapActivity extends Activity {
	protected abstract boolean isRouteDisplayed();
}
