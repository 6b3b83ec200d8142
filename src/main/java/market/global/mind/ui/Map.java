/*
 * Lets the user pick a point on a map and returns it to the caller when Back is pressed. The map
 * starts at coordinates passed in the intent or, failing that, at a geocoded default place.
 * Tapping or searching moves the marker. The single `point` field is shared by the overlay's
 * drawing and touch handling, the search button, the Clear menu and the Back handler; it is stored
 * in micro-degrees and converted back to degrees on return.
 */
package market.global.mind.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Point;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

import market.global.mind.R;
import market.global.mind.Utils;

public class Map extends MapActivity {

	private MapView mapView;
	private MapController mc;
	private GeoPoint point;
	private MapOverlay mapOverlay;

	private ImageButton search;
	private EditText text;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.map);
		
		Utils.init(getApplicationContext());

		search = (ImageButton)findViewById(R.id.searchButtonMapib);
		text = (EditText)findViewById(R.id.searchTextMapet);

		mapView = (MapView) findViewById(R.id.map);
		
		mapView.setBuiltInZoomControls(true);
		mapView.setSatellite(true);
		mapView.setTraffic(true);
		mapView.setDrawingCacheEnabled(false);
		
		mc = mapView.getController();
		
		boolean found = false;
		// -1 marks a missing extra, and both values must be present; a coordinate of exactly -1
		// counts as missing.
		double lat = getIntent().getDoubleExtra("_LAT", -1);
		double lng = getIntent().getDoubleExtra("_LNG", -1);
		if (lat != -1 && lng != -1)
			found = true;
		else {
			Geocoder geoCoder = new Geocoder(this, Locale.getDefault());
			try {
				// Asks for at most one match. An IOException or an empty result leaves `found`
				// false.
				List<Address> addresses = geoCoder.getFromLocationName("Skopje, Macedonia", 1);
				if (addresses.size() > 0) {
					lat = addresses.get(0).getLatitude(); 
					lng = addresses.get(0).getLongitude();
					found = true;
				}
			} catch (IOException e) {}
		}
		// When nothing is found, point stays null until a tap or a search sets it, so Back
		// returns no coordinates.
		if (found) {
			// Converts degrees to the integer micro-degrees GeoPoint uses, truncating; for example
			// 41.9981 becomes 41998100.
			point = new GeoPoint((int)(lat * 1E6), (int)(lng * 1E6));
			mc.animateTo(point);
			mc.setZoom(10);
		}

		mapOverlay = new MapOverlay();
		// Any existing overlays are removed, so only the marker overlay is drawn.
		List<Overlay> listOfOverlays =  mapView.getOverlays();
		listOfOverlays.clear();
		listOfOverlays.add(mapOverlay);

		mapView.invalidate();

		/* on search 
		 * move the marker to the found location
		 * and center the map on it
		 */
		search.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Geocoder geoCoder = new Geocoder(Map.this, Locale.getDefault());
				try {
					// Takes the first match only. On success the return skips the toast; no match
					// or an IOException falls through to "Location not found".
					List<Address> addresses = geoCoder.getFromLocationName(text.getText().toString(), 1);
					if (addresses.size() > 0) {
						double lat = addresses.get(0).getLatitude(); 
						double lng = addresses.get(0).getLongitude();
						point = new GeoPoint((int)(lat * 1E6), (int)(lng * 1E6));
						mc.animateTo(point);
						mc.setZoom(10);
						mapView.invalidate();
						return;
					}
				} catch (IOException e) { }
				Toast.makeText(Map.this, "Location not found", Toast.LENGTH_LONG).show();
			}
		});
		
		
	}

	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}

	/* inner class, that holds marker */
	class MapOverlay extends Overlay {
		@Override
	    public boolean draw(Canvas canvas, MapView mapView, 
	    boolean shadow, long when) {
	        super.draw(canvas, mapView, shadow);                   

	        if (point != null) {
		        Point screenPts = new Point();
		        mapView.getProjection().toPixels(point, screenPts);
	
		        //---add a location marker---
		        Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.pin);            
		        canvas.drawBitmap(bmp, screenPts.x, screenPts.y - 34, null);
	        }
	        return true;
	    }
		
		@Override
		public boolean onTouchEvent(MotionEvent e, MapView mapView) {
			if(e.getAction() == MotionEvent.ACTION_DOWN) {
				// Every ACTION_DOWN moves the marker, including the start of a drag. Returning
				// false leaves the gesture to the map for panning and zooming.
				point = mapView.getProjection().fromPixels((int)e.getX(), (int)e.getY());
			}
			return false;
		}
		
	}

	/* building menu */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Only one item exists, so onOptionsItemSelected clears the marker whatever item arrives.
		menu.add("Clear");
		return super.onCreateOptionsMenu(menu);
	}

	/* item selected event */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		point = null;
		mapView.invalidate();
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * back button returns the selected location, if any
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Keys other than Back return false and are not consumed here.
        boolean retVal = false;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
        	if (point == null) {
        		// With no point, the result is OK but carries no data.
        		setResult(Activity.RESULT_OK);
        	} else {
        		// Reuses the launching intent, so the caller gets back its own extras with _LAT
        		// and _LNG overwritten in degrees.
        		Intent i = getIntent();
	        	
        		i.putExtra("_LAT", point.getLatitudeE6() / 1E6);
        		i.putExtra("_LNG", point.getLongitudeE6() / 1E6);
        		setResult(Activity.RESULT_OK, i);
        	}
        	finish();
        	retVal = true;
        }
        return retVal;
	}
}
