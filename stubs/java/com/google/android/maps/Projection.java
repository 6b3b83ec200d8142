package com.google.android.maps;

import android.graphics.Point;

/**
 * Stand-in for the Maps add-on (served by no registry): converts between GeoPoints and the
 * MapView's pixels, a plain equirectangular map of 256 pixels a world at zoom 0, centred on the
 * view's centre.
 */
public interface Projection {
	Point toPixels(GeoPoint in, Point out);

	GeoPoint fromPixels(int x, int y);
}
