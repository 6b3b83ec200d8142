package market.global.mind.model;

import java.util.List;

/**
 * Result holder for parameter list request
 */
public class ListResults {
	/**
	 * The hasMore field tells whether the server has further pages beyond this list.
	 */
	public List<IModel> list;
	public boolean hasMore;
	
	public ListResults(List<IModel> list, boolean hasMore) {
		this.list = list;
		this.hasMore = hasMore;
	}
	
}
