package market.global.mind.model;

import java.util.ArrayList;
import java.util.List;

import market.global.mind.ILoadable;
import market.global.mind.data.IServiceConsumer;
import market.global.mind.data.ServerCommunication;
import market.global.mind.options.IParamOption;
import market.global.mind.options.ModelType;

/**
 * Data provide that downloads data from server page by page
 */
public abstract class AbstractPageingProvider implements IServiceConsumer {
	/**
	 * Sent as the size option with every page request.
	 */
	public static int PAGE_SIZE = 20;
	
	protected List<IModel> buffer;
	protected boolean loading;
	protected boolean hasMore;
	protected long requestId = 0;
	protected int page;
	private boolean nextPage = false;
	protected ILoadable adapter = null;
	
	/**
	 * Main constructor
	 * 
	 * @param adapter - main data adapter for this provider
	 */
	public AbstractPageingProvider(ILoadable adapter) {
		buffer = null;
		this.adapter = adapter;
		// The buffer is never null after construction.
		resetContent(true);
	}
	
	/**
	 * Clear cached data and reset page counter
	 * @param recreateBuffer
	 * 			if is set to true, old buffer will be disconnected and recreated
	 */
	protected void resetContent(boolean recreateBuffer) {
		if (recreateBuffer) buffer = new ArrayList<IModel>();
		page = 0;
		loading = false;
		hasMore = false;
	}
	
	/**
	 * Retrieve list of service objects with supplied request options
	 */
	protected void retrieve(ModelType type, List<IParamOption> options) {
		// Only one request at a time. A call made while loading is dropped, not queued.
		if (loading) return;
		// Only the loading row asks for the next page; any other refresh loads again from the first.
		if (!nextPage) page = 0;
		nextPage = false;
		options.add(ServerCommunication.page(page));
		options.add(ServerCommunication.size(PAGE_SIZE));
		loading = true;
		// A new id per request, so responses to earlier requests fail the id checks in the
		// callbacks and are ignored.
		requestId++;
		ServerCommunication.retrieve(requestId, this, type, options.toArray(new IParamOption[options.size()]));
	}

	/**
	 * This method supposed to perform actual refreshing of contents based on settings in subclass 
	 */
	public abstract void refresh();

	/**
	 * @see market.global.mind.data.IServiceConsumer#isBlocking()
	 */
	@Override
	public boolean isBlocking() {
		return false;
	}

	/**
	 * @see market.global.mind.data.IServiceConsumer#serviceError(Exception, long)
	 */
	@Override
	public void serviceError(Exception exception, long requestId) {
		if (this.requestId == requestId) {
			loading = false;
			adapter.stopLoading(exception);
		}
	}

	/**
	 * @see market.global.mind.data.IServiceConsumer#serviceResults(List, boolean, long)
	 */
	@Override
	public void serviceResults(List<IModel> result, boolean hasMore, long requestId) {
		if (this.requestId == requestId) {
			this.hasMore = hasMore;
			loading = false;
			// Page 0 adopts the result list itself as the buffer. Later pages append to it.
			if (page == 0) {
				buffer = result;
			} else {
				buffer.addAll(result);
			}
			adapter.stopLoading(null);
		}
	}

	/**
	 * @see market.global.mind.data.IServiceConsumer#serviceStarted(long)
	 */
	@Override
	public void serviceStarted(long requestId) {
		if (this.requestId == requestId) {
			adapter.startLoading();
		}
	}

	/**
	 * @return currently loaded data.
	 */
	public List<IModel> getData() {
		return buffer;
	}

	/**
	 * Return object at specified index by taking into account consequent 
	 * retrievals of data from server.
	 */
	public IModel objectAtIndex(int position) {
		IModel model = null;
		
		// Asking for the slot just past the loaded items while hasMore is set requests the next
		// page and returns null, so callers must handle null. Past the end without hasMore,
		// buffer.get throws.
		if (position >= buffer.size() && hasMore) {
			// While that page loads, asking again must not move on to the page after it.
			if (!loading) {
				nextPage = true;
				page++;
				refresh();
			}
    	} else {
    		model = buffer.get(position);
    	}

		return model;
	}

	/**
	 * Returns total number of objects in this provider. Implies further retrieve requests have 
	 * impact on the method result.
	 */
	public int getCount() {
		int count = buffer.size();
		// Adds one slot for the not-yet-loaded page. For example, 20 loaded with hasMore gives 21.
		// An empty buffer gives 0 even when hasMore is set.
		return count + ((count > 0 && hasMore) ? 1 : 0); 
	}
	
	/**
	 * Indicate whether this provider knows about further data source at the server. 
	 */
	public boolean hasMore() {
		return hasMore;
	}
}
