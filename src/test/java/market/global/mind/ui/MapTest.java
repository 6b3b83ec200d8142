/*
 * Tests the Map picker with HostGeocoder installed as a Robolectric shadow, so place lookups only
 * find the places setUp registers, and tearDown clears them. Each test builds Map and acts on the
 * search field, the map view or the options menu. It then presses back through back(), which
 * requires the screen to finish with RESULT_OK and returns the result Intent carrying _LAT and
 * _LNG.
 */
package market.global.mind.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.EditText;

import com.google.android.maps.MapView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import market.global.mind.HostGeocoder;
import market.global.mind.R;
import market.global.mind.TestBackend;

/** The map picker. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostGeocoder.class)
public class MapTest {
	@Before
	public void setUp() {
		TestBackend.freshApp();
		// Skopje is where the marker starts when no coordinates are passed, as the first back in
		// the first test shows.
		HostGeocoder.place("Skopje", "Macedonia", 41.99, 21.43);
		HostGeocoder.place("Ohrid", "Macedonia", 41.11, 20.80);
	}

	@After
	public void tearDown() {
		// PLACES is static, so without this the places would carry over into the next test.
		HostGeocoder.PLACES.clear();
	}

	private static Intent back(Map map) {
		// Back must be consumed and must finish the screen with OK; a cleared marker gives a null
		// result Intent.
		assertTrue(map.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertTrue(map.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(map).getResultCode());
		return shadowOf(map).getResultIntent();
	}

	@Test
	public void theMarkerStartsAtTheDefaultPlaceMovesBySearchAndTapAndComesBack() {
		Map map = Robolectric.buildActivity(Map.class).setup().get();
		Intent start = back(map);
		assertEquals(41.99, start.getDoubleExtra("_LAT", 0), 1e-6);
		assertEquals(21.43, start.getDoubleExtra("_LNG", 0), 1e-6);

		map = Robolectric.buildActivity(Map.class, new Intent().putExtra("_LAT", 41.99).putExtra("_LNG", 21.43)).setup().get();
		((EditText) map.findViewById(R.id.searchTextMapet)).setText("Atlantis");
		map.findViewById(R.id.searchButtonMapib).performClick();
		assertEquals("Location not found", ShadowToast.getTextOfLatestToast());
		((EditText) map.findViewById(R.id.searchTextMapet)).setText("Ohrid");
		map.findViewById(R.id.searchButtonMapib).performClick();
		MapView view = map.findViewById(R.id.map);
		long now = SystemClock.uptimeMillis();
		// A tap 50 pixels right of centre, after the search has centred on Ohrid, moves the marker
		// east: latitude stays 41.11 and longitude grows past 20.80.
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, view.getWidth() / 2 + 50, view.getHeight() / 2, 0));
		Intent moved = back(map);
		assertEquals(41.11, moved.getDoubleExtra("_LAT", 0), 1e-6);
		assertTrue(moved.getDoubleExtra("_LNG", 0) > 20.80);
	}

	@Test
	public void withoutTheDefaultPlaceATapStillPlacesTheMarker() {
		// With no places registered, even the default place can't be found, but a tap must still
		// set a marker.
		HostGeocoder.PLACES.clear();
		Map map = Robolectric.buildActivity(Map.class).setup().get();
		MapView view = map.findViewById(R.id.map);
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, view.getWidth() / 2, view.getHeight() / 2, 0));
		assertNotNull(back(map));
	}

	@Test
	public void clearRemovesTheMarker() {
		Map map = Robolectric.buildActivity(Map.class, new Intent().putExtra("_LAT", 41.99).putExtra("_LNG", 21.43)).setup().get();
		// An options item without an id clears the marker, and back then returns no Intent.
		map.onOptionsItemSelected(new RoboMenuItem());
		assertNull(back(map));
	}
}
