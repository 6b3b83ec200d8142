/*
 * Holds one account as parsed from a user element. Equality and hashing use only the id, so lists
 * and sets match the same account under different names.
 */
package market.global.mind.model;

import market.global.mind.data.ServerCommunication;

/**
 * A user of the network: the signed-in account, a question's author or joined user, or a blocked
 * user. Two users are equal when their ids are equal, whatever name a list shows for them.
 */
public class User extends BaseModel {
	private String id = "";
	private String username = "";
	private boolean demo = false;

	@Override
	public void setProperty(String name, String value) throws Exception {
		if (name.equals("id")) id = value;
		else if (name.equals("username")) username = value;
		else if (name.equals("demo")) demo = bool(value);
		else super.setProperty(name, value);
	}

	/**
	 * Removes this user from the current user's blocked users.
	 */
	public void unblock() {
		// Reports to Utils.blockConsumer, not to the caller.
		ServerCommunication.unblockUser(id);
	}

	@Override
	public String toString() {
		return username;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof User)) return false;
		User u = (User) o;
		// String.valueOf turns a null id into "null", so two users with null ids are equal and no
		// NullPointerException arises.
		return String.valueOf(id).equals(String.valueOf(u.id));
	}

	@Override
	public int hashCode() {
		// Hashes the same string that equals compares, so equal users always get equal hash codes.
		return String.valueOf(id).hashCode();
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	/**
	 * True while the account is READONLY: its e-mail is not confirmed yet, or it has none.
	 */
	public boolean isDemo() {
		return demo;
	}
}
