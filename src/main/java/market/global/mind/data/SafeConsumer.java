package market.global.mind.data;

import java.util.ArrayList;
import java.util.List;

import market.global.mind.model.Answer;
import market.global.mind.model.IModel;
import market.global.mind.model.Question;
import market.global.mind.model.Tag;
import market.global.mind.options.ModelType;

/**
 * Wraps another consumer so that errors for question, answer or tag lists arrive as a one-item
 * result list. That item is a placeholder model carrying the exception message. Start and result
 * calls, and the blocking flag, pass straight through.
 */
public class SafeConsumer implements IServiceConsumer {
	private final IServiceConsumer consumer;
	private final ModelType modelType;
	public SafeConsumer(IServiceConsumer consumer, ModelType modelType) {
		this.consumer = consumer;
		this.modelType=modelType;
	}
	
	public boolean isBlocking() {
		return consumer.isBlocking();
	}
	
	public void serviceError(Exception e, long reuestId) {
		String msg = e.getMessage();
		IModel obj = null;
		// For example, a TAGS error with the message "timeout" becomes one Tag with id "ID" and
		// name "timeout", sent with hasMore false. Any other model type forwards the original
		// error instead.
		switch(modelType) {
		case QUESTIONS:
			obj = new Question(); ((Question)obj).setId("ID"); ((Question)obj).setCaption("(ERROR!)"); ((Question)obj).setDetails(msg);
			break;
		case ANSWERS:
			obj = new Answer(); ((Answer)obj).setId("ID"); ((Answer)obj).setCaption("(ERROR!)"); ((Answer)obj).setContent(msg);
			break;
		case TAGS:
			obj = new Tag(); ((Tag)obj).setId("ID"); ((Tag)obj).setName(msg);
			break;
		default:
			consumer.serviceError(e, reuestId);
			return;
		}
		List<IModel> l = new ArrayList<IModel>();
		l.add(obj);
		consumer.serviceResults(l, false, reuestId);
	}
	
	public void serviceResults(List<IModel> results, boolean hasMore, long reuestId) {
		consumer.serviceResults(results, hasMore, reuestId);
	}
	
	public void serviceStarted(long requestId) {
		consumer.serviceStarted(requestId);
	}
}
