/*
 * Screen for one answer, identified by the _ID extra. onCreate requests it from the server, and
 * the consumer callbacks then show a loading state, fill in the text and vote counts, or offer a
 * retry dialog on error. The vote buttons are wired only when the answer allows a vote. Each vote
 * swaps both handlers, so a screen sends at most one vote. While resumed, the activity is
 * registered as StatusConsumer.currentActivity, and it is cleared again on pause.
 */
package market.global.mind.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.List;

import market.global.mind.R;
import market.global.mind.Utils;
import market.global.mind.data.IServiceConsumer;
import market.global.mind.data.ServerCommunication;
import market.global.mind.data.StatusConsumer;
import market.global.mind.model.Answer;
import market.global.mind.model.IModel;
import market.global.mind.options.ModelType;

public class AnswerDetails extends Activity implements IServiceConsumer {

	protected String answerId;

	protected EditText answer;
	protected ImageButton positive;
	protected ImageButton negative;

	protected TextView positiveVotes;
	protected TextView negativeVotes;
	protected TextView votes;
	protected TextView loading;

	/**
	 * Handler for both vote buttons whenever voting is not allowed or a vote was already sent; it
	 * only shows a message.
	 */
	private View.OnClickListener forbiden = new View.OnClickListener() {
		public void onClick(View v) {
			Utils.errorMessage.setText("You can not rate this answer");
			Utils.errorMessage.show();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.answer_details);
		Utils.init(getApplicationContext());
		answer = (EditText) this.findViewById(R.id.detailsADet);
		positive = (ImageButton) this.findViewById(R.id.positiveADib);
		negative = (ImageButton) this.findViewById(R.id.negativeADib);
		positiveVotes = (TextView) this.findViewById(R.id.positiveVotesADtv);
		negativeVotes = (TextView) this.findViewById(R.id.negativeVotesADtv);
		votes = (TextView) this.findViewById(R.id.votesADtv);
		loading = (TextView) this.findViewById(R.id.LoadingADtv);
		answerId = getIntent().getStringExtra("_ID");
		retrive();
	}

	private void retrive() {
		// Passes this activity as the consumer, so the reply comes back through its service
		// callbacks.
		ServerCommunication.retrieve(0, this, ModelType.ANSWER, ServerCommunication.id(answerId));
	}

	private void updateData(final Answer answer) {
		// Null or empty content hides the cursor and shows the No description label in place of
		// the text.
		if (answer.getContent() == null || "".equals(answer.getContent())) {
			this.answer.setText("");
			this.answer.setCursorVisible(false);
			loading.setText("No description");
			loading.setVisibility(View.VISIBLE);
		} else {
			this.answer.setCursorVisible(true);
			this.answer.setText(answer.getContent());
			loading.setVisibility(View.GONE);
		}
		positiveVotes.setText("" + answer.getPositiveVotes());
		negativeVotes.setText("" + answer.getNegativeVotes());
		// Net score is positive minus negative, so 5 and 2 give 3.
		votes.setText("" + (answer.getPositiveVotes() - answer.getNegativeVotes()));

		if (answer.canVote()) {
			positive.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Stored before vote is called; its statusOK adds one to the local count and
					// redraws the three counters without fetching the answer again.
					Utils.hackConsumer = new Utils.DefaultConsumer() {
						@Override
						protected void statusOK() {
							answer.setCanVote(false);
							answer.setPositiveVotes(answer.getPositiveVotes() + 1);
							positiveVotes.setText("" + answer.getPositiveVotes());
							negativeVotes.setText("" + answer.getNegativeVotes());
							votes.setText("" + (answer.getPositiveVotes() - answer.getNegativeVotes()));
						}
					};
					answer.vote(1);
					// Both buttons switch to the refusal handler right after sending, before any
					// reply, so a second tap cannot send another vote.
					positive.setOnClickListener(forbiden);
					negative.setOnClickListener(forbiden);
				}
			});
			negative.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Utils.hackConsumer = new Utils.DefaultConsumer() {
						@Override
						protected void statusOK() {
							answer.setCanVote(false);
							answer.setNegativeVotes(answer.getNegativeVotes() + 1);
							positiveVotes.setText("" + answer.getPositiveVotes());
							negativeVotes.setText("" + answer.getNegativeVotes());
							votes.setText("" + (answer.getPositiveVotes() - answer.getNegativeVotes()));
						}
					};
					answer.vote(-1);
					positive.setOnClickListener(forbiden);
					negative.setOnClickListener(forbiden);
				}
			});
		} else {
			positive.setOnClickListener(forbiden);
			negative.setOnClickListener(forbiden);
		}
	}

	public boolean isBlocking() {
		return false;
	}

	public void serviceStarted(long requestId) {
		setProgressBarIndeterminateVisibility(true);
		loading.setText("Loading...");
		loading.setVisibility(View.VISIBLE);
	}

	public void serviceError(Exception e, long requestId) {
		setProgressBarIndeterminateVisibility(false);
		loading.setText("No description");
		loading.setVisibility(View.VISIBLE);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Connection error");
		builder.setMessage("Check your network settings, or hit Retry to try again");
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		}).setNegativeButton("Retry", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// Retry repeats the same single-answer request.
				retrive();
			}
		});

		AlertDialog errorDialog = builder.create();
		errorDialog.show();
		while (e != null) {
			Log.e("GlobalMind", "Communication error: " + e);
			e = (Exception) e.getCause();
		}
	}

	public void serviceResults(List<IModel> dataModels, boolean hasMore, long requestId) {
		// Anything but a single answer, including null or an empty list, is treated as an error so
		// that the retry dialog appears.
		if (dataModels == null || dataModels.size() != 1) {
			serviceError(new RuntimeException("Expected exactly 1 result instead of: " + dataModels), requestId);
			return;
		}
		setProgressBarIndeterminateVisibility(false);
		updateData((Answer) dataModels.get(0));
	}

	@Override
	protected void onPause() {
		StatusConsumer.currentActivity = null;
		super.onPause();
	}

	@Override
	protected void onResume() {
		StatusConsumer.currentActivity = this;
		Utils.init(getApplicationContext());
		super.onResume();
	}
}
