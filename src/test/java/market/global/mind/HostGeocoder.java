/*
 * Stands in for Geocoder under Robolectric. Tests add Address entries to the shared static PLACES
 * list, and the shadow answers lookups by name or by coordinates from that list.
 */
package market.global.mind;

import android.location.Address;
import android.location.Geocoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Test shadow: the host's geocoder, answering from the places a test gives it: by "locality,
 * country" or locality, and nearest first within a degree.
 */
@Implements(Geocoder.class)
public class HostGeocoder {
	public static final List<Address> PLACES = new ArrayList<Address>();
	/** The thread of the latest lookup by coordinates. */
	public static Thread lookedUpOn;

	public static Address place(String locality, String country, double latitude, double longitude) {
		Address a = new Address(Locale.getDefault());
		a.setLocality(locality);
		a.setCountryName(country);
		a.setLatitude(latitude);
		a.setLongitude(longitude);
		PLACES.add(a);
		return a;
	}

	@Implementation
	protected List<Address> getFromLocationName(String name, int max) {
		List<Address> found = new ArrayList<Address>();
		for (Address a : PLACES) {
			// Case is ignored: "town" or "Town, Land" both match a place with that locality and
			// country, and results keep insertion order.
			if (name.equalsIgnoreCase(a.getLocality()) || name.equalsIgnoreCase(a.getLocality() + ", " + a.getCountryName())) found.add(a);
		}
		return found.subList(0, Math.min(max, found.size()));
	}

	@Implementation
	protected List<Address> getFromLocation(double latitude, double longitude, int max) {
		lookedUpOn = Thread.currentThread();
		List<Address> found = new ArrayList<Address>();
		for (Address a : PLACES) {
			// A square of one degree each way, then sorted by flat distance. From (42, 21.5),
			// places at (41.99, 21.43) and (41.1, 20.8) both pass, at about 0.07 and 1.14, and the
			// nearer comes first.
			if (Math.abs(a.getLatitude() - latitude) < 1 && Math.abs(a.getLongitude() - longitude) < 1) found.add(a);
		}
		found.sort((a, b) -> Double.compare(Math.hypot(a.getLatitude() - latitude, a.getLongitude() - longitude),
				Math.hypot(b.getLatitude() - latitude, b.getLongitude() - longitude)));
		// max caps the count, and a max of 0 returns an empty list.
		return found.subList(0, Math.min(max, found.size()));
	}
}
