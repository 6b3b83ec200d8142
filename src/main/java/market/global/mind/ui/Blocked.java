/*
 * Lists the user's blocked users and lets them unblock one through a context menu. A paging
 * provider fetches USERS with the BLOCKED filter into an adapter that renders each row as a
 * TextCell, with a placeholder for rows not yet loaded. A long click records the chosen user, and
 * the menu action unblocks that user after handing the provider to Utils.blockConsumer.
 * startLoading and stopLoading drive the spinner, the empty-list label and, for a failed first
 * load, a retry dialog.
 */
package market.global.mind.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import market.global.mind.ILoadable;
import market.global.mind.R;
import market.global.mind.Utils;
import market.global.mind.data.StatusConsumer;
import market.global.mind.model.AbstractPageingProvider;
import market.global.mind.model.User;
import market.global.mind.options.IParamOption;
import market.global.mind.options.ModelType;
import market.global.mind.options.UsersFilter;
import market.global.mind.ui.adapters.AbstractAdapter;

public class Blocked extends Activity implements ILoadable {

	private ListView list;
	private TextView loading;

	private AbstractAdapter adapter;
	private boolean showRetry;
	private User filtered;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		// Reuses the tag_details layout; only its list and loading label are used here.
		setContentView(R.layout.tag_details);
		Utils.init(getApplicationContext());
		list = (ListView) this.findViewById(R.id.listTDlv);
		loading = (TextView) this.findViewById(R.id.LoadingTDtv);
		registerForContextMenu(list);
		list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				filtered = (User) adapter.getItem(arg2);
				// Returning true consumes the long click, so a placeholder row with a null item
				// opens no context menu, while a loaded user returns false and the menu appears
				// for it.
				return filtered == null;
			}
		});
		adapter = new AbstractAdapter(this) {
			public View getView(int position, View convertView, ViewGroup parent) {
				View cell = convertView;
				User user = (User) getItem(position);
				// A null item is the row of a page that has not loaded yet.
				String name = user == null ? "Loading ..." : user.getUsername();
				if (cell != null && cell instanceof SetCell) {
					((TextCell) cell).setData(name);
				} else {
					cell = new TextCell(parent.getContext(), name, "");
				}
				return cell;
			}
		};
		adapter.setProvider(new AbstractPageingProvider(adapter) {
			@Override
			public void refresh() {
				ArrayList<IParamOption> options = new ArrayList<IParamOption>();
				options.add(UsersFilter.BLOCKED);
				retrieve(ModelType.USERS, options);
			}
		});
		list.setAdapter(adapter);
		adapter.getProvider().refresh();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.unblock_user, menu);
		super.onCreateContextMenu(menu, v, menuInfo);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Assigned before unblock is called, so Utils.blockConsumer already refers to this list's
		// provider when the request is sent.
		Utils.blockConsumer.provider = adapter.getProvider();
		filtered.unblock();
		return super.onContextItemSelected(item);
	}

	public void stopLoading(Exception e) {
		loading.setVisibility(View.GONE);
		setProgressBarIndeterminateVisibility(false);
		if (e != null) {
			// showRetry is true only if the list was empty when loading began, so a failed first
			// load gets the retry dialog and a failed later load gets the default error.
			if (showRetry) {
				loading.setText("No blocked users");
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
						adapter.getProvider().refresh();
					}
				});
				AlertDialog errorDialog = builder.create();
				errorDialog.show();
			} else {
				Utils.showDeffaultError();
			}
			while (e != null) {
				Log.e("GlobalMind", "Communication error: " + e);
				e = (Exception) e.getCause();
			}
		} else {
			// A successful load with no rows shows the empty label; otherwise the list fades in.
			if (adapter.getCount() == 0) {
				loading.setText("No blocked users");
				loading.setVisibility(View.VISIBLE);
			} else {
				flash();
			}
		}
	}

	public void startLoading() {
		setProgressBarIndeterminateVisibility(true);
		// Reset on every load, then set only when nothing is shown yet.
		showRetry = false;
		if (adapter.getCount() == 0) {
			showRetry = true;
			loading.setText("Loading...");
			loading.setVisibility(View.VISIBLE);
		}
	}

	public void flash() {
		// Fades from 70% to full opacity over 1000 ms, a short flash that marks the refreshed
		// list.
		AlphaAnimation fadeIn = new AlphaAnimation(0.7f, 1.0f);
		fadeIn.setDuration(1000);
		list.startAnimation(fadeIn);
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
