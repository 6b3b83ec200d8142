package market.global.mind.model;

import android.graphics.Color;

import java.text.ParseException;
import java.util.Date;

import market.global.mind.data.GlobalMindException;
import market.global.mind.data.ServerCommunication;

/**
 * Base class for various model classes
 */
public class BaseModel implements IModel {
	/**
	 * ARGB colors returned by getQualityColor, each with partial alpha.
	 */
	public static int HIGH_QUALITY = Color.argb(96, 0, 160, 0);
	public static int MEDIUM_QUALITY = Color.argb(128, 255, 255, 0);
	public static int LOW_QUALITY = Color.argb(96, 175, 0, 0);

	/**
	 * Sets property value based on his name
	 */
	@Override
	public void setProperty(String name, String value) throws Exception {
		// Subclasses delegate names they don't recognise, so an unknown property always fails.
		throw new GlobalMindException("Unknown property name: "+name);
	}
	
	/**
	 * Convenience method to convert string value to boolean based on likely true values
	 */
	protected boolean bool(String value) {
		// Only "y" or "true", in any case, count as true. Null gives false.
		return ("y".equalsIgnoreCase(value) || "true".equalsIgnoreCase(value));
	}
	
	/**
	 * Convenience method to convert string value to number
	 */
	protected int num(String value) {
		int val = 0;
		try {
			// Null or non-numeric input gives 0, indistinguishable from a real zero.
			val = Integer.parseInt(value);
		} catch (Exception e) { }
		return val;
	}
	
	/**
	 * Convenience method to convert string value to real number
	 */
	protected double real(String value) {
		double val = 0.0;
		try {
			val = Double.parseDouble(value);
		} catch (Exception e) { }
		return val;
	}

	/**
	 * Convenience method to convert string value to date
	 */
	protected Date date(String value) throws ParseException {
		Date val = null;
		try {
			// Parse failures return null instead of throwing, despite the declared ParseException.
			val = ServerCommunication.parseDate(value);
		} catch (Exception e) { }
		return val;
	}
	
	/**
	 * Block user/answer
	 * default implementation is no-op
	 */
	@Override
	public void block(boolean user) { }

}
