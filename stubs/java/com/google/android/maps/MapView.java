package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Maps add-on (served by no registry): no tiles, a plain background with its
 * overlays drawn over it. It keeps a centre and a zoom and hands touches to its overlays.
 */
public class MapView extends View {
	GeoPoint center = new GeoPoint(0, 0);
	int zoom = 1;
	private final List<Overlay> overlays = new ArrayList<Overlay>();
	private final MapController controller = new MapController(this);

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setBackgroundColor(Color.rgb(170, 211, 223));
	}

	/**
	 * These three setters do nothing here, unlike the add-on.
	 */
	public void setBuiltInZoomControls(boolean on) {
	}

	public void setSatellite(boolean on) {
	}

	public void setTraffic(boolean on) {
	}

	public MapController getController() {
		return controller;
	}

	public List<Overlay> getOverlays() {
		return overlays;
	}

	public Projection getProjection() {
		// Linear in degrees with no Mercator stretch, unlike the add-on: zoom 1 gives 256*2/360,
		// about 1.42 px per degree.
		final double pixelsPerDegree = 256 * Math.pow(2, zoom) / 360;
		return new Projection() {
			public Point toPixels(GeoPoint in, Point out) {
				out.x = (int) Math.round(getWidth() / 2 + (in.getLongitudeE6() - center.getLongitudeE6()) / 1E6 * pixelsPerDegree);
				out.y = (int) Math.round(getHeight() / 2 - (in.getLatitudeE6() - center.getLatitudeE6()) / 1E6 * pixelsPerDegree);
				return out;
			}

			public GeoPoint fromPixels(int x, int y) {
				return new GeoPoint(center.getLatitudeE6() + (int) ((getHeight() / 2 - y) / pixelsPerDegree * 1E6),
						center.getLongitudeE6() + (int) ((x - getWidth() / 2) / pixelsPerDegree * 1E6));
			}
		};
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		for (Overlay o : overlays) {
			o.draw(canvas, this, false, getDrawingTime());
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		for (Overlay o : overlays) {
			if (o.onTouchEvent(event, this)) return true;
		}
		// Touches that no overlay takes are swallowed; the add-on's MapView pans on them.
		return true;
	}
}
