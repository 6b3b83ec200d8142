/*
 * Holds one question as parsed from server name/value pairs, each fed through setProperty, and
 * forwards actions on it (loading answers or details, joining, leaving, blocking) to
 * ServerCommunication keyed by its id. Location and address objects are created lazily by the
 * first coordinate or place property that arrives, so hasLocation reports whether any non-empty
 * coordinate was seen. Display helpers turn tags and dates into text, caching the tag and date
 * strings after first use.
 */
package market.global.mind.model;

import android.location.Address;
import android.location.Location;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import market.global.mind.Utils;
import market.global.mind.data.IServiceConsumer;
import market.global.mind.data.ServerCommunication;

public class Question extends BaseModel {
	private String id = "";
	private String caption = "";
	private String details = "";
	private User author = new User();
	private Date date = null;
	private int answers_size = 0;
	private boolean updated = false;
	private Date expirationDate = null;
	private String[] tags = null;
	private Address availability;
	private Location location;
	private String imageURL;
	private int quality;
	private ArrayList<User> users = new ArrayList<User>();
	private String mime;
	private boolean admin = false;

	@Override
	public void setProperty(String name, String value) throws Exception {
		if (name.equals("id")) {
			this.id = value;
		} else if (name.equals("caption")) {
			this.caption = value;
		} else if (name.equals("details")) {
			this.details = value;
		} else if (name.equals("author")) {
			// author and author_id arrive as separate entries and fill the one User created with
			// the object, in either order.
			this.author.setUsername(value);
		} else if (name.equals("author_id")) {
			this.author.setId(value);
		} else if (name.equals("date")) {
			this.date = date(value);
		} else if (name.equals("answers_size")) {
			this.answers_size = num(value);
		} else if (name.equals("updated")) {
			this.updated = bool(value);
		} else if (name.equals("expiration_date")) {
			this.expirationDate = date(value);
		} else if (name.equals("tags")) {
			// Splits on commas with no trimming, so "a, b" yields "a" and " b".
			this.tags = value.split(",");
		} else if (name.equals("image")) {
			// Only the raw value is passed on; ServerCommunication.imageURL builds the stored URL,
			// after which hasImage reports true.
			this.imageURL = ServerCommunication.imageURL(value);
		} else if (name.equals("longitude")) {
			// An empty coordinate is skipped, so it neither creates the Location nor sets a zero;
			// latitude and longitude share one lazily created Location.
			if (!"".equals(value)) {
				if (location == null) {
					location = new Location("gps");
				}
				location.setLongitude(real(value));
			}
		} else if (name.equals("latitude")) {
			if (!"".equals(value)) {
				if (location == null) {
					location = new Location("gps");
				}
				location.setLatitude(real(value));
			}
		} else if (name.equals("city")) {
			// City and country fill one shared Address, created with the device's default locale
			// by whichever of them arrives first.
			if (availability == null) {
				availability = new Address(Locale.getDefault());
			}
			availability.setLocality(value);
		} else if (name.equals("country")) {
			if (availability == null) {
				availability = new Address(Locale.getDefault());
			}
			availability.setCountryName(value);
		} else if (name.equals("quality")) {
			quality = num(value);
		} else if (name.equals("user")) {
			// Expects "id,username"; without a username part the name is empty. Anything after
			// the second part is ignored, and repeated "user" entries accumulate.
			String[] parts = value.split(",");
			User user = new User();
			user.setId(parts[0]);
			user.setUsername(parts.length > 1 ? parts[1] : "");
			this.users.add(user);
		} else if (name.equals("admin")) {
			admin = bool(value);
		} else {
			// Names not handled above are passed on to the BaseModel handler.
			super.setProperty(name, value);
		}
	}

	@Override
	public String toString() {
		return this.caption + " (" + this.details + ")" + " - " + this.author + " "
				+ ServerCommunication.formatDate(this.date) + " " + this.answers_size;
	}

	public String getCaption() {
		return caption;
	}

	public void setCaption(String caption) {
		this.caption = caption;
	}

	public String getDetails() {
		return details;
	}

	public void setDetails(String details) {
		this.details = details;
	}

	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		this.date = date;
	}

	public int getAnswers_size() {
		return answers_size;
	}

	public void setAnswers_size(int answers_size) {
		this.answers_size = answers_size;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public boolean isUpdated() {
		return updated;
	}

	public void setUpdated(boolean updated) {
		this.updated = updated;
	}

	/**
	 * Asks the server for this question's answers, passing lastUpdated and the consumer given by
	 * the caller.
	 */
	public void getAnswers(long lastUpdated, IServiceConsumer service) {
		ServerCommunication.getAnswers(lastUpdated, service, ServerCommunication.id(this.id));
	}

	/**
	 * Overload of the details getter that instead requests the full question from the server under
	 * this id.
	 */
	public void getDetails(long lastUpdated, IServiceConsumer service) {
		ServerCommunication.getQuestion(lastUpdated, service, ServerCommunication.id(this.id));
	}

	public Date getExpirationDate() {
		return expirationDate;
	}

	public void setExpirationDate(Date expireDate) {
		this.expirationDate = expireDate;
	}

	public String[] getTags() {
		return tags;
	}

	public void setTags(String[] tags) {
		this.tags = tags;
	}

	public int getQualityColor() {
		// Only 0 maps to low and 1 to medium; every other value, including 2 or negatives, maps to
		// the high constant.
		return quality == 0 ? LOW_QUALITY : (quality == 1 ? MEDIUM_QUALITY : HIGH_QUALITY);
	}

	private String tagsString = null;

	public CharSequence getTagsString() {
		// Built once, on the first call made while tags are set, and kept afterwards; with no tags
		// it returns null. For tags {"a","b","c"} the result is "a|b|c".
		if (tagsString == null && tags != null) {
			tagsString = "";
			int i = 0;
			// Appends all but the last tag with a separator, then the last without one; for an
			// empty array i stays 0 and nothing is added.
			for (; i < tags.length - 1; i++) {
				tagsString += tags[i] + "|";
			}
			tagsString += tags.length > 0 ? tags[i] : "";
		}
		return tagsString;
	}

	private String dateString = null;

	public CharSequence getDateString() {
		// Formatted only on the first call that finds a date, then reused; null while no date is
		// set.
		if (dateString == null && date != null) {
			dateString = Utils.formatDate(date);
		}
		return dateString;
	}

	public boolean hasImage() {
		return imageURL != null;
	}

	public boolean hasLocation() {
		return location != null;
	}

	@Override
	public void block(boolean forUser) {
		// true blocks the question's author by user id; false blocks just this question.
		if (forUser) {
			ServerCommunication.blockUser(this.author.getId());
		} else {
			ServerCommunication.blockQuestion(this.id);
		}
	}

	public Address getAvailability() {
		return availability;
	}

	public void setAvailability(Address availability) {
		this.availability = availability;
	}

	public Location getLocation() {
		return location;
	}

	public void setLocation(Location location) {
		this.location = location;
	}

	public String getImageURL() {
		return imageURL;
	}

	public void setImageURL(String imageURL) {
		this.imageURL = imageURL;
	}

	public CharSequence getExpirationDateString() {
		// Unlike the date text, this is formatted anew on every call, with a fixed fallback when
		// no expiration is set.
		if (expirationDate != null) {
			return Utils.formatDate(expirationDate);
		} else {
			return "No expiration date";
		}
	}

	public List<User> getUsers() {
		return users;
	}

	public boolean isMine() {
		// True when the current user's id, from Utils.getUserId, equals the id of any user added
		// through "user" properties.
		for (User u : users) {
			if (Utils.getUserId().equals(u.getId())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * join and unjoin only send this question's id to the server; the local users list is left as
	 * it is.
	 */
	public void unjoin() {
		ServerCommunication.unjoin(id);
	}

	public void join(boolean anonymous) {
		ServerCommunication.join(id, anonymous);
	}

	public String getMime() {
		return mime;
	}

	public void setMime(String mime) {
		this.mime = mime;
	}

	public boolean isAdmin() {
		return admin;
	}

	public void setAdmin(boolean admin) {
		this.admin = admin;
	}
}
