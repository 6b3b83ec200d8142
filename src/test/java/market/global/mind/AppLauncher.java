/*
 * Runs the first-start path end to end. It points ServerCommunication at the chosen server, builds
 * Login and types a username, then builds Main from the intent Login started. Each wait polls a
 * view condition, because replies come on background threads and reach the UI through posted
 * callbacks.
 */
package market.global.mind;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import market.global.mind.data.ServerCommunication;
import market.global.mind.ui.Login;

/**
 * Starts the app as its host would: Robolectric launches Login, the launcher, against the server
 * that -Dlauncher.server names (an in-process stand-in when none is named), a new user signs in
 * and Main opens. Screenshots go to target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {
	/** Clears finished animations, as a device's drawing would; Robolectric leaves them on all but the first view. */
	private static void clearFinishedAnimations(View v) {
		if (v.getAnimation() != null && v.getAnimation().hasEnded()) v.clearAnimation();
		// Walks the whole view tree depth first, so nested views are cleared too.
		if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) clearFinishedAnimations(((ViewGroup) v).getChildAt(i));
	}

	private static void screenshot(Activity a, String name) throws Exception {
		View root = a.getWindow().getDecorView();
		clearFinishedAnimations(root);
		// Bitmap.createBitmap rejects a zero width or height, so a view that is not laid out yet
		// still yields a one-pixel image.
		Bitmap b = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(b));
		new File("target/screens").mkdirs();
		try (FileOutputStream out = new FileOutputStream("target/screens/" + name + ".png")) {
			b.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	@Test
	public void launch() throws Exception {
		String given = System.getProperty("launcher.server");
		// Setting the property here is enough, because ServerCommunication reads it on every
		// request.
		if (given != null) System.setProperty(ServerCommunication.SERVER_PROPERTY, given);
		else TestBackend.start();
		TestBackend.freshApp();
		Login login = Robolectric.buildActivity(Login.class).setup().get();
		View form = login.findViewById(R.id.loginLll);
		TestBackend.waitFor(() -> form.getVisibility() == View.VISIBLE);
		((EditText) login.findViewById(R.id.usernameLet)).setText("visitor");
		screenshot(login, "login");
		login.findViewById(R.id.continueLiv).performClick();
		TestBackend.waitFor(() -> login.isFinishing());
		// Main is built from the intent Login started before finishing, so it receives whatever
		// extras Login put in it.
		Main main = Robolectric.buildActivity(Main.class, shadowOf(login).getNextStartedActivity()).setup().get();
		TextView loading = main.findViewById(R.id.LoadingMtv);
		// The loading label reads "No entries" once an empty reply has arrived, and only then is
		// the title checked.
		TestBackend.waitFor(() -> "No entries".contentEquals(loading.getText()));
		// a READONLY newcomer starts on the favorite tags, of which it has none yet
		assertEquals("Favorite tags", main.getTitle().toString());
		screenshot(main, "main");
	}
}
