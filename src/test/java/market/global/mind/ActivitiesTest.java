/*
 * Smoke-tests every screen. After a signed-in account is set up on the test backend, each activity
 * is built through Robolectric's setup() lifecycle and must contain one view from its own layout.
 */
package market.global.mind;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import market.global.mind.data.ServerCommunication;
import market.global.mind.ui.AnswerDetails;
import market.global.mind.ui.Blocked;
import market.global.mind.ui.Info;
import market.global.mind.ui.Location;
import market.global.mind.ui.Login;
import market.global.mind.ui.Map;
import market.global.mind.ui.MyDatePicker;
import market.global.mind.ui.Nickname;
import market.global.mind.ui.QuestionDetails;
import market.global.mind.ui.Settings;
import market.global.mind.ui.TagDetails;
import market.global.mind.ui.Tags;

/** Every activity of the manifest opens and shows its layout. */
@RunWith(RobolectricTestRunner.class)
public class ActivitiesTest {
	private static void opens(Class<? extends Activity> screen, int viewOfItsLayout, String... extras) {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), screen);
		// Extras come as name, value pairs, so ("_ID", "q2") becomes one string extra; an odd
		// count throws on the unmatched name.
		for (int k = 0; k < extras.length; k += 2) i.putExtra(extras[k], extras[k + 1]);
		Activity a = Robolectric.buildActivity(screen, i).setup().get();
		// The activity's simple class name is the failure message, so a missing view says which
		// screen lacks it.
		assertNotNull(screen.getSimpleName(), a.findViewById(viewOfItsLayout));
	}

	@Test
	public void eachActivityShowsItsLayout() throws Exception {
		// The backend and the account are prepared before any screen is built, since screens may
		// ask the server for data as they open.
		TestBackend.start();
		TestBackend.freshApp();
		TestBackend.signedIn(ServerCommunication.TEST_USER_ID, "tester", false);
		opens(Login.class, R.id.continueLiv);
		opens(Main.class, R.id.listMlv);
		opens(Info.class, R.id.infoText);
		opens(Settings.class, R.id.setLista);
		opens(Nickname.class, R.id.nickname);
		opens(Location.class, R.id.drzava);
		opens(Blocked.class, R.id.listTDlv);
		opens(Tags.class, R.id.tag1Tet);
		opens(MyDatePicker.class, R.id.datePicker);
		// Map takes double extras, which opens cannot pass, so it is built here directly.
		Intent map = new Intent(RuntimeEnvironment.getApplication(), Map.class).putExtra("_LAT", 41.99).putExtra("_LNG", 21.43);
		assertNotNull(Robolectric.buildActivity(Map.class, map).setup().get().findViewById(R.id.map));
		opens(QuestionDetails.class, R.id.drawerExtrasQDsd, "_ID", "q2");
		opens(AnswerDetails.class, R.id.votesADtv, "_ID", "a4");
		opens(TagDetails.class, R.id.listTDlv, "_TAG", "ANDROID");
	}
}
