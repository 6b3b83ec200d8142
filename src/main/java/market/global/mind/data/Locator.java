package market.global.mind.data;

import android.content.Context;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

/**
 * Process-wide location source. The first getSharedInstance call builds it, seeds the location
 * from the last known GPS fix or else the network fix, and subscribes to the best enabled
 * provider. When a fix with accuracy under 1000 metres arrives, updates stop and a background
 * thread reverse-geocodes it into one address. getCurrentAddress returns null until an address is
 * resolved, and it starts a geocode whenever a location is known.
 */
public class Locator implements LocationListener {
	private static Locator sharedInstance = null;
	
	private Context context;
	private LocationManager lm;
	private Location currentLocation;
	/**
	 * Sentinel meaning that no address has been resolved yet; it is compared by reference.
	 */
	private static final Address checkAddress = new Address(Locale.getDefault());
	private Address currentAddress = checkAddress;
	
	private Locator(Context c) {
		// With a null context, no manager is created, and the cached singleton stays without one.
		if(c==null) return;
		context = c;
		lm = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);

		currentLocation = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		if(currentLocation==null) {
			currentLocation = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		}

		
		List<String> providers = lm.getProviders(true);
    	
		if(providers.size()!=0) {
			Criteria cr = new Criteria();
			cr.setAccuracy(Criteria.ACCURACY_COARSE);
			cr.setAltitudeRequired(false);
			cr.setBearingRequired(false);
			cr.setCostAllowed(true);
			cr.setPowerRequirement(Criteria.POWER_MEDIUM);
			cr.setSpeedRequired(false);
			
	    	// Asks for updates at least 500 ms and 1000 m apart.
	    	lm.requestLocationUpdates(lm.getBestProvider(cr, true), 500, 1000f, this);
		}
	}

	public static synchronized Locator getSharedInstance(Context c) {
		if(sharedInstance==null) {
			sharedInstance = new Locator(c);
		}
		return sharedInstance;
	}
	
	private void geocodeLocation() {
		Thread t = new Thread(new Runnable() {
			public void run() {
				Geocoder geoCoder = new Geocoder(context, Locale.getDefault()); 
				try {
					List<Address> addrList = geoCoder.getFromLocation(currentLocation.getLatitude(), currentLocation.getLongitude(), 1);
					synchronized(currentAddress) {
						// An empty lookup resets the address to the sentinel, so the next
						// getCurrentAddress call tries again.
						currentAddress = addrList.size()==0 ? checkAddress : addrList.get(0);
					}
				} catch (IOException e) { }
			}
		});
		t.start();
	}
	
	public void onLocationChanged(Location location) {
		currentLocation = location;
		// Fixes without an accuracy value, or with 1000 m or worse, keep the listener registered.
		if(currentLocation.hasAccuracy() && currentLocation.getAccuracy() < 1000) {
			lm.removeUpdates(this);
			geocodeLocation();
		}
	}

	public void onProviderDisabled(String provider) {}

	public void onProviderEnabled(String provider) {}

	public void onStatusChanged(String provider, int status, Bundle extras) {}
	
	public Location getCurrentLocation() {
		return currentLocation;
	}
	
	public Address getCurrentAddress() {
		synchronized(currentAddress) {
			if(currentLocation!=null && currentAddress==checkAddress) {
				geocodeLocation();
				return null;
			} else {
				return currentAddress;
			}
			
		}
	}
}
