/*
 * Robolectric tests that start SurfaceActivity from the intent the plugin builds, then check its
 * views and the player processor, which they reach by reflection. A local HttpServer on a free
 * port serves as ApiUrl and puts each request line into a blocking queue, so the test thread can
 * wait for the play reports that Volley sends on its own threads. The main looper is paused, so
 * time moves only through idle and idleFor, and the processor's uptime clock advances by exactly
 * the seconds idled. Every test calls start first, and the helpers then read from the activity
 * that start kept.
 */
package com.norrotra.binghamtondevils;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.android.volley.NetworkDispatcher;
import com.pixellot.player.sdk.PixellotProcessor;
import com.pixellot.player.sdk.PlayMode;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class SurfaceActivityTest {
	/**
	 * The report query the tests expect, built from the extras start passes (p1, k1, a1, ak1).
	 */
	private static final String QUERY = "?PRODUCT_ID=p1&API_KEY=k1&APP_ID=a1&APP_KEY=ak1";
	/**
	 * Filled on the server's thread and polled on the test thread, so it has to be a thread-safe
	 * queue.
	 */
	private final BlockingQueue<String> reports = new LinkedBlockingQueue<>();
	private final HttpServer api;
	private ActivityController<SurfaceActivity> controller;
	private SurfaceActivity activity;

	public SurfaceActivityTest() throws Exception {
		// Port 0 lets the system choose a free port, and start reads it back for ApiUrl.
		api = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		api.createContext("/", exchange -> {
			// Records the method and the path with its query, for example "POST
			// /games/7/played?PRODUCT_ID=p1&...".
			reports.add(exchange.getRequestMethod() + " " + exchange.getRequestURI());
			// A length of -1 sends 200 with no body.
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		api.start();
	}

	@After
	public void stopApi() {
		api.stop(0);
	}

	/** Starts the screen with the ten extras that the plugin puts in its intent. */
	private SurfaceActivity start(String pano, String french) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SurfaceActivity.class)
				.putExtra("ApiUrl", "http://127.0.0.1:" + api.getAddress().getPort())
				.putExtra("ProductId", "p1").putExtra("ApiKey", "k1").putExtra("AppId", "a1").putExtra("AppKey", "ak1")
				.putExtra("GameId", "7").putExtra("HomeStream", "home.m3u8").putExtra("AwayStream", "away.m3u8")
				.putExtra("PanoStream", pano).putExtra("FrenchStream", french);
		// setup() takes the activity through create, start, resume and visible, and the idle that
		// follows runs anything it posted, such as the processor's ready callback.
		controller = Robolectric.buildActivity(SurfaceActivity.class, intent).setup();
		shadowOf(getMainLooper()).idle();
		// A second start in the same test replaces controller and activity, so later helper calls
		// read the newer screen.
		return activity = controller.get();
	}

	private void idle(int seconds) {
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	private PixellotProcessor processor() {
		// Reads the private field by name, so renaming that field in SurfaceActivity breaks every
		// test that uses this helper.
		return ReflectionHelpers.getField(activity, "pixellotProcessor");
	}

	private int offset() {
		return processor().getCurrentOffset();
	}

	private <T extends View> T view(int id) {
		return activity.findViewById(id);
	}

	private int icon() {
		ImageView startPause = view(R.id.start_pause);
		// Gives the resource id the drawable was loaded from, so icons are compared as R.drawable
		// ids.
		return shadowOf(startPause.getDrawable()).getCreatedFromResId();
	}

	private int progress() {
		return this.<SeekBar>view(R.id.progress).getProgress();
	}

	/**
	 * Exactly one mode button must have a blue background and the other three grey; a background
	 * that is not a ColorDrawable fails with a ClassCastException.
	 */
	private void assertSelected(int selected) {
		for (int id : new int[] {R.id.play_modeHome, R.id.play_modeAway, R.id.play_modePano, R.id.play_modeFrench})
			assertEquals(id == selected ? Color.BLUE : Color.GRAY, ((ColorDrawable) view(id).getBackground()).getColor());
	}

	@Test
	public void opensAndPlaysTheStreamOfEachMode() {
		// With no French stream, Home keeps the label "Home", Away feeds HIGHLIGHT and the French
		// button is gone.
		start("pano.m3u8", "");
		Map<PlayMode, Uri> streams = ReflectionHelpers.getField(processor(), "streams");
		assertEquals("home.m3u8", streams.get(PlayMode.HD).toString());
		assertEquals("away.m3u8", streams.get(PlayMode.HIGHLIGHT).toString());
		assertEquals("pano.m3u8", streams.get(PlayMode.PANORAMIC).toString());
		assertSelected(R.id.play_modeHome);
		assertEquals("Home", this.<Button>view(R.id.play_modeHome).getText().toString());
		assertEquals(View.GONE, view(R.id.play_modeFrench).getVisibility());
		assertEquals(R.drawable.ic_pause_white_48dp, icon());
		idle(2);
		// Two idled seconds give an offset of 2, so playback starts as the screen opens.
		assertEquals(2, offset());

		// With a French stream but no pano stream, French takes the HIGHLIGHT slot, Home reads
		// "English" and Pano is hidden.
		start("", "french.m3u8");
		streams = ReflectionHelpers.getField(processor(), "streams");
		assertEquals("french.m3u8", streams.get(PlayMode.HIGHLIGHT).toString());
		assertEquals("English", this.<Button>view(R.id.play_modeHome).getText().toString());
		assertEquals(View.GONE, view(R.id.play_modePano).getVisibility());
		assertEquals(View.VISIBLE, view(R.id.play_modeFrench).getVisibility());
	}

	@Test
	public void modeButtonsSwitchTheModeAndTheColours() {
		start("pano.m3u8", "french.m3u8");
		// Each row pairs a button with the mode it must set. Away and French both map to
		// HIGHLIGHT, and Home comes last to check the return to HD.
		Object[][] modes = {{R.id.play_modeAway, PlayMode.HIGHLIGHT}, {R.id.play_modePano, PlayMode.PANORAMIC},
				{R.id.play_modeFrench, PlayMode.HIGHLIGHT}, {R.id.play_modeHome, PlayMode.HD}};
		for (Object[] mode : modes) {
			view((int) mode[0]).performClick();
			assertEquals(mode[1], ReflectionHelpers.getField(processor(), "mode"));
			assertSelected((int) mode[0]);
		}
	}

	@Test
	public void playPauseFreezesAndResumes() {
		start("", "");
		idle(2);
		view(R.id.start_pause).performClick();
		assertEquals(R.drawable.ic_play_arrow_white_48dp, icon());
		idle(5);
		// Paused at 2 s, the clock stays at 2 through 5 more idled seconds, and so does the seek
		// bar.
		assertEquals(2, offset());
		assertEquals(2, progress());

		view(R.id.start_pause).performClick();
		assertEquals(R.drawable.ic_pause_white_48dp, icon());
		idle(3);
		// After resuming, 3 idled seconds add to the 2 already played: 2 + 3 = 5.
		assertEquals(5, offset());
		assertEquals(5, progress());
	}

	@Test
	public void stopResetsAndStartPausePlaysAgain() {
		start("", "");
		idle(4);
		view(R.id.stop).performClick();
		// Stop after 4 s resets the bar to 0 and shows the play icon, and the clock stays at 0
		// while idling.
		assertEquals(0, progress());
		assertEquals(R.drawable.ic_play_arrow_white_48dp, icon());
		idle(2);
		assertEquals(0, offset());

		view(R.id.start_pause).performClick();
		assertEquals(R.drawable.ic_pause_white_48dp, icon());
		idle(3);
		// Start/pause after a stop plays again from 0, so 3 seconds give 3.
		assertEquals(3, progress());

		// Pausing the activity acts like stop: the bar goes to 0, the play icon shows and the
		// clock halts.
		controller.pause();
		assertEquals(0, progress());
		assertEquals(R.drawable.ic_play_arrow_white_48dp, icon());
		idle(2);
		assertEquals(0, offset());
	}

	@Test
	public void backwardMovesTheOffsetAndTheSeekBarAtOnce() {
		start("", "");
		idle(15);
		view(R.id.backward).performClick();
		// From 15 s a backward tap gives 5, a 10-second jump. The seek bar shows it at once,
		// without waiting for a tick.
		assertEquals(5, offset());
		assertEquals(5, progress());
	}

	@Test
	public void seekBarFollowsTheOffsetAndOnlyADragSeeks() {
		start("", "");
		SeekBar seekBar = view(R.id.progress);
		assertEquals(processor().getDuration(), seekBar.getMax());
		idle(3);
		assertEquals(3, seekBar.getProgress());

		// fromUser true stands for a drag and seeks to 600 s. setProgress from code passes
		// fromUser false, so the offset stays at 600.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 600, true);
		assertEquals(600, offset());
		seekBar.setProgress(100);
		assertEquals(600, offset());
	}

	@Test
	public void aTapOnTheVideoShowsTheBarsFor3Seconds() {
		start("", "");
		View controls = view(R.id.control_layout), modes = view(R.id.play_buttonBar);
		view(R.id.surface).performClick();
		// After a tap, 3 idled seconds hide both bars, and the next tap shows them again.
		idle(3);
		assertEquals(View.GONE, controls.getVisibility());
		assertEquals(View.GONE, modes.getVisibility());
		view(R.id.surface).performClick();
		assertEquals(View.VISIBLE, controls.getVisibility());
		assertEquals(View.VISIBLE, modes.getVisibility());
	}

	/**
	 * Lists the live Volley NetworkDispatcher threads that are not in others, so threads left by
	 * earlier tests are not counted as this activity's.
	 */
	private static Set<Thread> volleyThreads(Set<Thread> others) {
		Set<Thread> threads = Thread.getAllStackTraces().keySet().stream()
				.filter(thread -> thread instanceof NetworkDispatcher).collect(Collectors.toSet());
		threads.removeAll(others);
		return threads;
	}

	@Test
	public void startAndModeSwitchReportPlaysThroughOneQueue() throws Exception {
		Set<Thread> others = volleyThreads(Set.of());
		start("pano.m3u8", "");
		// poll waits up to 10 s and gives null on timeout, which then fails the equality.
		assertEquals("POST /games/7/played" + QUERY, reports.poll(10, TimeUnit.SECONDS));
		Set<Thread> ours = volleyThreads(others);
		view(R.id.play_modePano).performClick();
		// Switching to Pano reports a play with stream id 3 appended to the path.
		assertEquals("POST /games/7/played/3" + QUERY, reports.poll(10, TimeUnit.SECONDS));
		// The same dispatcher threads after the second report show that it went through the one
		// queue.
		assertEquals(ours, volleyThreads(others));

		// Destroying the activity must end those threads. Each gets up to 5 s to finish before the
		// check that none remain.
		controller.pause().stop().destroy();
		for (Thread thread : ours)
			thread.join(5000);
		assertTrue(volleyThreads(others).isEmpty());
	}

	private static boolean failureLogged() {
		// Searches the log lines Robolectric captured under the tag SurfaceActivity.
		return ShadowLog.getLogsForTag("SurfaceActivity").stream().anyMatch(log -> log.msg.startsWith("Failed to send"));
	}

	@Test
	public void aFailedReportIsOnlyLogged() throws Exception {
		// With the server stopped, the start report cannot connect.
		api.stop(0);
		start("", "");
		// Up to 100 rounds of 100 ms, 10 s in all. Sleeping gives Volley's thread time to fail,
		// and idling runs whatever it posted back to the main looper.
		for (int i = 0; i < 100 && !failureLogged(); i++) {
			Thread.sleep(100);
			shadowOf(getMainLooper()).idle();
		}
		assertTrue(failureLogged());
		idle(2);
		// A failed report does not stop playback: the clock still advances by 2 and the pause icon
		// stays.
		assertEquals(2, offset());
		assertEquals(R.drawable.ic_pause_white_48dp, icon());
	}
}
