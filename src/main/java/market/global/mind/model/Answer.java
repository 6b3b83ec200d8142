/*
 * Holds one answer built from server name/value pairs: setProperty maps each wire name onto a
 * field, converting numbers, flags and dates through the BaseModel helpers, and passes unknown
 * names to the base, which throws. Getters turn votes, the date and the quality level into display
 * values. block and vote send actions about this answer or its author through ServerCommunication.
 */
package market.global.mind.model;

import java.util.Date;

import market.global.mind.Utils;
import market.global.mind.data.ServerCommunication;

/**
 * Representation of a single answer on answer model list
 */
public class Answer extends BaseModel {
	private String id = "";
	private String content = "";
	private String caption = "";
	/**
	 * Created up front because "author" and "author_id" arrive as separate properties, each
	 * filling one field of the same User.
	 */
	private User author = new User();
	private int positiveVotes = 0; 
	private int negativeVotes = 0; 
	private int quality = 0;
	private boolean read = true;
	private boolean canVote = true;
	private Date date = null;
	/**
	 * Lazily formatted copy of date, filled on the first getDateString call.
	 */
	private String dateString;

	@Override
	public void setProperty(String name, String value) throws Exception {
		// Malformed numbers become 0 through num, and unparsable dates become null through date,
		// so only an unknown name makes this method throw.
		if (name.equals("id")) id = value;
		else if (name.equals("content")) content = value;
		else if (name.equals("caption")) caption = value;
		else if (name.equals("author")) author.setUsername(value);
		else if (name.equals("author_id")) author.setId(value);
		else if (name.equals("positive_votes")) positiveVotes = num(value);
		else if (name.equals("negative_votes")) negativeVotes = num(value);
		else if (name.equals("quality")) quality = num(value);
		else if (name.equals("was_read")) read = bool(value);
		else if (name.equals("can_vote")) canVote = bool(value);
		else if (name.equals("date")) date = date(value);
		else super.setProperty(name, value);
	}

	@Override
	public String toString() {
		return content;
	}

	public String getContent() {
		return content;
	}
	
	public void setContent(String content) {
		this.content = content;
	}
	
	public Date getDate() {
		return date;
	}
	
	/**
	 * Returns information about number of positive/negative votes 
	 */
	public CharSequence getVotesString() {
		// Shows positive votes over total votes, for example 3 positive and 1 negative gives
		// "3/4".
		return positiveVotes + "/" + (positiveVotes + negativeVotes);
	}
	
	/**
	 * @return date in human readable string
	 */
	public CharSequence getDateString() {
		// Formatted once and then reused; returns null for as long as date is null.
		if (dateString == null && date != null) {
			dateString = Utils.formatDate(date);
		}
		return dateString;
	}

	/**
	 * Return color based on quality part
	 */
	public int getQualityColor() {
		// Quality 0 maps to low and 1 to medium; any other value, including negatives, maps to
		// high.
		return (quality == 0 ? LOW_QUALITY : (quality == 1 ? MEDIUM_QUALITY : HIGH_QUALITY));
	}
	
	public boolean isRead() {
		return read;
	}
	
	@Override
	public void block(boolean user) {
		if (user) {
			// true blocks the author through the id set by "author_id"; false blocks only this
			// answer.
			ServerCommunication.blockUser(author.getId());
		} else {
			ServerCommunication.blockAnswer(id);
		}
	}

	public String getCaption() {
		return caption;
	}

	public void setCaption(String caption) {
		this.caption = caption;
	}

	public int getPositiveVotes() {
		return positiveVotes;
	}

	public int getNegativeVotes() {
		return negativeVotes;
	}
	
	/**
	 * @return information whether this answer can be voted
	 */
	public boolean canVote() {
		return canVote;
	}

	/**
	 * Performes voting of this answer on server
	 */
	public void vote(int type) {
		// Type 1 sends "good"; every other value sends "bad".
		ServerCommunication.rateAnswer(id, (type == 1 ? "good" : "bad"));
	}

	public String getId() {
		return id;
	}

	public boolean isCanVote() {
		return canVote;
	}

	public void setCanVote(boolean canVote) {
		this.canVote = canVote;
	}

	public void setPositiveVotes(int positiveVotes) {
		this.positiveVotes = positiveVotes;
	}

	public void setNegativeVotes(int negativeVotes) {
		this.negativeVotes = negativeVotes;
	}

	public void setId(String id) {
		this.id = id;
	}

	public User getAuthor() {
		return author;
	}

	public void setAuthor(User author) {
		this.author = author;
	}
}
