/*
 * Hosts the main question list screen and passes menus, key presses and activity results to its
 * delegates, throwing when a delegate does not handle one. As the ILoadable of the list, it shows
 * a progress spinner and a status text while loading, and on failure either a Retry dialog or a
 * generic error. While resumed, it is StatusConsumer's current activity and listens for shakes. A
 * shake opens a dialog, loads one of seven randomly chosen question lists into a fresh provider
 * and opens a random question from it. The saved state bundle is kept in a static field between
 * onCreate and onResume.
 */
package market.global.mind;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import java.util.Date;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import market.global.mind.data.StatusConsumer;
import market.global.mind.model.MainListProvider;
import market.global.mind.model.Question;
import market.global.mind.ui.Login;
import market.global.mind.ui.QuestionDetails;
import market.global.mind.ui.delegates.MainListDelegate;
import market.global.mind.ui.delegates.MainMenuDelegate;
import market.global.mind.ui.delegates.MainTabBarDelegate;
import market.global.mind.ui.delegates.NewQuestionDelegate;

public class Main extends Activity implements ILoadable {

    private Vibrator vibe;
    private AccelerometerListener acc;
    private MainListProvider prov;

    private TextView loading;
    /**
     * Set by startLoading; it is true when the list was empty as loading began, so a failure then
     * shows the Retry dialog instead of the generic error.
     */
    private boolean showRetry;

    /**
     * Static, so it is shared by all instances: onCreate stores the bundle, onResume hands it to
     * the tab bar, and onSaveInstanceState clears it once the tab bar has written its own state.
     */
    private static Bundle state = null;
    /**
     * onActivityResult checks this code first; results with any other code must be handled by the
     * new-question delegate.
     */
    public static final int REQUEST_SETTINGS = 3001;

    private MainListDelegate mainListDelegate;
    private MainTabBarDelegate mainTabBarDelegate;
    private MainMenuDelegate mainMenuDelegate;
    private NewQuestionDelegate newQuestionDelegate;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utils.init(getApplicationContext());
        state = savedInstanceState;

        // Must come before setContentView, since window features cannot be requested once content
        // is set; it enables the title-bar spinner used by startLoading and stopLoading.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

        setContentView(R.layout.main);

        vibe = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        // Created here, but only registered in onResume and unregistered in onPause.
        acc = new AccelerometerListener(this);

        mainTabBarDelegate = new MainTabBarDelegate(this);
        newQuestionDelegate = new NewQuestionDelegate(this);
        mainListDelegate = new MainListDelegate(this);
        mainMenuDelegate = new MainMenuDelegate(this);

        loading = (TextView) findViewById(R.id.LoadingMtv);
    }

    @Override
    protected void onResume() {
        StatusConsumer.currentActivity = this;
        Utils.init(getApplicationContext());
        super.onResume();
        mainTabBarDelegate.init(state);
        this.startShakeListener();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The new-question delegate sees each key first; only keys it declines reach the default
        // handling.
        if (newQuestionDelegate.onKeyDown(keyCode, event))
            return true;
        else
            return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {

        // Every context menu must come from the list delegate; any other view ends in an
        // exception.
        if (!mainListDelegate.onCreateContextMenu(menu, v, menuInfo)) {
            throw new RuntimeException("unhandled context menu for view: " + v.toString());
        }
        super.onCreateContextMenu(menu, v, menuInfo);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (!mainListDelegate.onContextItemSelected(item)) {
            throw new RuntimeException("unhandled context menu item: " + item.toString());
        }
        return super.onContextItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_SETTINGS) {
            // Only RESULT_OK from settings clears the preferences and replaces this screen with
            // Login; other settings results are ignored.
            if (resultCode == RESULT_OK) {
                Utils.clearPreferences();
                Intent i = new Intent(getApplicationContext(), Login.class);
                startActivity(i);
                finish();
            }
        } else if (!newQuestionDelegate.onActivityResult(requestCode, resultCode, data)) {
            throw new RuntimeException("unhandled activity result: " + data.toString());
        }
    }

    @Override
    public boolean onPrepareOptionsMenu (Menu menu) {
        mainMenuDelegate.prepareMenu(menu);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        mainMenuDelegate.initMenu(menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (!mainMenuDelegate.onOptionsItemSelected(item)) {
            throw new RuntimeException("unhandled option menu item: " + item.toString());
        }
        return super.onOptionsItemSelected(item);
    }

    public MainListDelegate getMainListDelegate() {
        return mainListDelegate;
    }

    public MainTabBarDelegate getMainTabBarDelegate() {
        return mainTabBarDelegate;
    }

    public NewQuestionDelegate getNewQuestionDelegate() {
        return newQuestionDelegate;
    }

    public MainMenuDelegate getMainMenuDelegate() {
        return mainMenuDelegate;
    }

    public void stopLoading(Exception exception) {
        // The spinner and status text are hidden first, then shown again only for the empty or
        // error cases.
        loading.setVisibility(View.GONE);
        setProgressBarIndeterminateVisibility(false);
        if (exception != null) {
            // A failure while the list was still empty offers Retry, which refreshes the list's
            // own provider; when entries are already shown, only the generic error appears.
            if (showRetry) {
                loading.setText("No entries");
                loading.setVisibility(View.VISIBLE);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("Connection error");
                builder.setMessage("Check your network settings, or hit Retry to try again");
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                }).setNegativeButton("Retry", new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        mainListDelegate.getAdapter().getProvider().refresh();
                    }
                });
                AlertDialog errorDialog = builder.create();
                errorDialog.show();
            } else {
                Utils.showDeffaultError();
            }
            // Logs the exception, then each cause in its chain, until the chain ends.
            while (exception != null) {
                Log.e("GlobalMind", "Communication error: " + exception);
                exception = (Exception) exception.getCause();
            }
        } else {
            // On success, an empty list gets the No entries text; otherwise the list flashes.
            if (mainListDelegate.getAdapter().getCount() == 0) {
                loading.setText("No entries");
                loading.setVisibility(View.VISIBLE);
            } else {
                mainListDelegate.flash();
            }
        }
    }

    public void startLoading() {
        setProgressBarIndeterminateVisibility(true);
        showRetry = false;
        // With entries already on screen only the spinner shows, so the list stays visible during
        // a refresh.
        if (mainListDelegate.getAdapter().getCount() == 0) {
            showRetry = true;
            loading.setText("Loading...");
            loading.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onPause() {
        StatusConsumer.currentActivity = null;
        // Unregistering here keeps the sensor off while the screen is not in front; onResume
        // registers it again.
        this.stopShakeListener();
        super.onPause();
        Log.d("asdasdasd", "PAUZA");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        mainTabBarDelegate.onSaveInstanceState(outState);
        // Dropped after the tab bar has written outState, so a later onResume without recreation
        // does not reuse an old bundle.
        state = null;
        super.onSaveInstanceState(outState);
    }

    private void _showRandomQuestion() {
        // Seeded with the current time; the chosen index lies in 0 to size - 1.
        Random generator = new Random(new Date().getTime());

        // prov holds at least one item here: stopLoading treats an empty list as a failure,
        // because nextInt throws for a bound of zero.
        int index = generator.nextInt(prov.getData().size());

        Question q = (Question) prov.objectAtIndex(index);

        if (q != null) {
            Intent i = new Intent(this, QuestionDetails.class);
            // The question and its provider are handed to QuestionDetails through static fields,
            // which are set before the activity starts.
            QuestionDetails.staticModel = q;
            i.putExtra("_ID", q.getId());
            Utils.blockConsumer.provider = prov;
            startActivity(i);
        }
    }

     public void showRandomQuestion() {
        // Shaking is turned off until the load finishes, so more shakes cannot open more dialogs;
        // the callback below turns it back on for every outcome.
        this.stopShakeListener();
        vibe.vibrate(100);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Feeling lucky ?");
        builder.setCancelable(false);

        // This dialog is not cancelable, so the code must dismiss it itself on both success and
        // failure.
        final AlertDialog alert = builder.create();
        alert.show();

        // A fresh provider with its own callback, separate from the list's provider; the callback
        // is attached at construction, before setContent picks what to load.
        prov = new MainListProvider(new ILoadable() {

            public void startLoading() {
            }

            public void stopLoading(Exception exception) {
                Main.this.startShakeListener();
                // An empty list has no question to pick, so it counts as a failure.
                if (exception != null || prov.getData().isEmpty()) {
                    alert.setMessage("Not at the moment, sorry");
                    // Created on the thread that calls stopLoading. The timer thread posts the
                    // dismiss back to that thread after 2.5 s, then ends.
                    final Handler h = new Handler();
                    final Timer timer = new Timer();
                    timer.schedule(new TimerTask() {

                        @Override
                        public void run() {
                            timer.cancel();
                            h.post(new Runnable() {

                                public void run() {
                                    alert.dismiss();
                                }
                            });
                        }
                    }, 2500);
                } else {
                    // Success closes the dialog at once and opens the chosen question.
                    alert.dismiss();
                    _showRandomQuestion();
                }

            }
        });

        Random rnd = new Random(new Date().getTime());
        // nextInt(7) yields 0 to 6, one value per case below, so the default branch is not
        // reached; for example, r = 4 loads with the unanswerdCmi and questionDateSmi ids.
        int r = rnd.nextInt(7);

        switch (r) {
            case 0:
                prov.setContent(R.id.allCmi, R.id.questionRatingSmi, R.id.allQuestionsFmi);
                break;
            case 1:
                prov.setContent(R.id.allCmi, R.id.numberAnswersSmi, R.id.allQuestionsFmi);
                break;
            case 2:
                prov.setContent(R.id.allCmi, R.id.bestAnswerSmi, R.id.allQuestionsFmi);
                break;
            case 3:
                prov.setContent(R.id.questionSearchCmi, R.id.questionDateSmi, R.id.allQuestionsFmi);
                break;
            case 4:
                prov.setContent(R.id.unanswerdCmi, R.id.questionDateSmi, R.id.allQuestionsFmi);
                break;
            case 5:
                prov.setContent(R.id.undecidedCmi, R.id.questionDateSmi, R.id.allQuestionsFmi);
                break;
            case 6:
                prov.setContent(R.id.decidedCmi, R.id.questionDateSmi, R.id.allQuestionsFmi);
                break;
            default:
                prov.setContent(R.id.allCmi, R.id.questionRatingSmi, R.id.allQuestionsFmi);
        }
    }

    public void startShakeListener() {
        acc.start();
    }

    public void stopShakeListener() {
        acc.stop();
    }
}
