package com.google.android.maps;

/**
 * Stand-in for the Maps add-on (served by no registry): moves its MapView's centre and zoom.
 */
public class MapController {
	private final MapView view;

	MapController(MapView view) {
		this.view = view;
	}

	/**
	 * Jumps at once, whereas the add-on animates the move.
	 */
	public void animateTo(GeoPoint point) {
		view.center = point;
		view.invalidate();
	}

	public int setZoom(int zoom) {
		view.zoom = Math.max(1, Math.min(21, zoom));
		view.invalidate();
		return view.zoom;
	}
}
