/*
 * Tests the plugin's Java side through the plugin manager OpenPanoExample builds. openPano must
 * copy the ten JSON arguments by position into string extras of an intent for SurfaceActivity. An
 * unknown action returns false and starts nothing, and nine arguments make openPano throw
 * JSONException.
 */
package cordova.plugin.pano.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.appcompat.app.AppCompatActivity;

import com.norrotra.binghamtondevils.SurfaceActivity;

import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PixellotPanoPlayerTest {
	/**
	 * The order is the argument order: item i of the JSON array must land in extra NAMES[i].
	 */
	private static final String[] NAMES = {"ApiUrl", "ProductId", "ApiKey", "AppId", "AppKey", "GameId",
			"HomeStream", "AwayStream", "PanoStream", "FrenchStream"};
	private final AppCompatActivity app = Robolectric.buildActivity(AppCompatActivity.class).create().get();

	@Test
	public void openPanoStartsTheScreenWithTheTenExtras() throws Exception {
		JSONArray args = new JSONArray();
		for (String name : NAMES)
			args.put(name + " value");
		OpenPanoExample.pluginManager(app).exec("PixellotPanoPlayer", "openPano", "PixellotPanoPlayer1", args.toString());
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(SurfaceActivity.class.getName(), intent.getComponent().getClassName());
		for (String name : NAMES)
			assertEquals(name + " value", intent.getStringExtra(name));
	}

	@Test
	public void anUnknownActionStartsNothingAndTooFewArgumentsThrow() throws Exception {
		CordovaPlugin plugin = OpenPanoExample.pluginManager(app).getPlugin("PixellotPanoPlayer");
		JSONArray args = new JSONArray(Arrays.asList(NAMES));
		assertFalse(plugin.execute("closePano", args, null));
		assertNull(shadowOf(app).getNextStartedActivity());
		// Dropping index 9 leaves nine items, one short of the ten openPano reads.
		args.remove(9);
		assertThrows(JSONException.class, () -> plugin.execute("openPano", args, null));
	}
}
