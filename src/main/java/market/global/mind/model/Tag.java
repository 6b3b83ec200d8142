/*
 * Holds one tag as a list reply gives it. It is filled by ServerCommunication.parse through
 * setProperty and keeps the user's favorite flag in step with the server.
 */
package market.global.mind.model;

import market.global.mind.data.ServerCommunication;

/**
 * A tag with the number of its questions. Interesting tags are the user's favorite tags.
 */
public class Tag extends BaseModel {
	private String id = "";
	private String name = "";
	private int counter = 0;
	private boolean interesting = false;

	@Override
	public void setProperty(String name, String value) throws Exception {
		// Each XML property name maps to one field; any other name is passed to BaseModel.
		if (name.equals("id")) id = value;
		else if (name.equals("name")) this.name = value;
		else if (name.equals("counter")) counter = num(value);
		else if (name.equals("interesting")) interesting = bool(value);
		else super.setProperty(name, value);
	}

	@Override
	public String toString() {
		return name;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getCounter() {
		return counter;
	}

	public boolean isInteresting() {
		return interesting;
	}

	/**
	 * Marks or unmarks this tag as a favorite on the server. The reply goes to Utils.hackConsumer.
	 */
	public void setInteresting(boolean interesting) {
		// The local flag changes before the server answers, and the tag is sent by name, not by
		// id.
		this.interesting = interesting;
		ServerCommunication.setInteresting(name, interesting);
	}
}
