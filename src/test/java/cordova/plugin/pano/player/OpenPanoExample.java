/*
 * Runs the plugin from end to end as an example with a printout instead of assertions.
 * pluginManager reads plugin.xml into a Cordova web view over a bare activity, and
 * PixellotPanoPlayerTest reuses it. openPano then fires an intent that Robolectric only records,
 * and the example builds SurfaceActivity from that intent itself. After five seconds of both real
 * and looper time, print walks the visible view tree and writes one line per leaf.
 */
package cordova.plugin.pano.player;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.Xml;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.norrotra.binghamtondevils.SurfaceActivity;

import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaWebViewImpl;
import org.apache.cordova.PluginManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.xmlpull.v1.XmlPullParser;

import java.io.FileReader;
import java.time.Duration;

/**
 * The start: opens the player screen as cordova.exec(ok, fail, "PixellotPanoPlayer", "openPano", args)
 * would, with the ten arguments as one JSON array in -Dargs (see README), and prints what it shows.
 */
@RunWith(RobolectricTestRunner.class)
public class OpenPanoExample {
	/** Cordova's part: the plugins that plugin.xml registers, under a web view over the app's activity. */
	static PluginManager pluginManager(AppCompatActivity activity) throws Exception {
		ConfigXmlParser config = new ConfigXmlParser();
		XmlPullParser xml = Xml.newPullParser();
		// The path is relative to the working directory, so this must run from the project root or
		// FileReader throws FileNotFoundException.
		xml.setInput(new FileReader("plugin.xml"));
		config.parse(xml);
		CordovaWebViewImpl webView = new CordovaWebViewImpl(CordovaWebViewImpl.createEngine(activity, config.getPreferences()));
		// init registers the plugin entries from plugin.xml, and exec later finds
		// PixellotPanoPlayer among them by name.
		webView.init(new CordovaInterfaceImpl(activity), config.getPluginEntries(), config.getPreferences());
		return webView.getPluginManager();
	}

	@Test
	public void openPano() throws Exception {
		AppCompatActivity app = Robolectric.buildActivity(AppCompatActivity.class).create().get();
		pluginManager(app).exec("PixellotPanoPlayer", "openPano", "PixellotPanoPlayer1", System.getProperty("args"));
		// Robolectric records started intents but does not launch them, so the screen is built
		// here from the intent openPano sent.
		SurfaceActivity screen = Robolectric.buildActivity(SurfaceActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
		for (int second = 0; second < 5; second++) {
			// The real sleep gives Volley's thread time to reach the API, and idleFor moves the
			// paused looper clock. Five rounds leave the player at 5 seconds.
			Thread.sleep(1000);
			shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
		}
		print(screen.findViewById(android.R.id.content));
	}

	private static void print(View view) {
		// Invisible and gone views are skipped with their whole subtree.
		if (view.getVisibility() != View.VISIBLE)
			return;
		// Views with an id get a prefix such as "progress: "; views without one get none.
		String id = view.getId() == View.NO_ID ? "" : view.getResources().getResourceEntryName(view.getId()) + ": ";
		// Buttons are TextViews, so mode buttons print their label, and the blue background that
		// assertSelected checks in the tests shows as "(selected)".
		if (view instanceof TextView text)
			System.out.println(id + text.getText() + (view.getBackground() instanceof ColorDrawable colour
					&& colour.getColor() == Color.BLUE ? " (selected)" : ""));
		else if (view instanceof SeekBar seekBar)
			System.out.println(id + seekBar.getProgress() + " of " + seekBar.getMax());
		else if (view instanceof ImageView image)
			System.out.println(id + view.getResources().getResourceEntryName(shadowOf(image.getDrawable()).getCreatedFromResId()));
		else if (view instanceof ViewGroup group)
			for (int i = 0; i < group.getChildCount(); i++)
				print(group.getChildAt(i));
		else
			System.out.println(id + view.getWidth() + "x" + view.getHeight());
	}
}
