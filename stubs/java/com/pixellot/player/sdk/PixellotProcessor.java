// Stand-in for the proprietary Pixellot player SDK, which renders panoramic video on a device.
// It decodes no video: it keeps one stream per mode and a play clock, and gives every stream
// the same nominal length, DURATION seconds.
package com.pixellot.player.sdk;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.os.Handler;
import android.os.SystemClock;

import java.util.EnumMap;
import java.util.Map;

public class PixellotProcessor {
	public static final long DURATION = 90 * 60;

	private final Map<PlayMode, Uri> streams;
	private final PixellotPlayer player;
	private final OnPlayerReadyListener listener;
	private final Handler mainHandler;
	private PlayMode mode = PlayMode.HD;
	private boolean started;
	/** Milliseconds played up to playingSince, which is -1 while not playing. */
	private long offsetMillis;
	private long playingSince = -1;
	private SurfaceTexture texture;
	private int width, height;

	private PixellotProcessor(Builder builder) {
		streams = builder.streams;
		player = builder.player;
		listener = builder.listener;
		mainHandler = new Handler(builder.context.getMainLooper());
	}

	public void start() {
		if (started)
			return;
		if (streams.getOrDefault(mode, Uri.EMPTY).toString().isEmpty()) {
			mainHandler.post(() -> listener.onError(new IllegalStateException("No stream for " + mode)));
			return;
		}
		started = true;
		offsetMillis = 0;
		playingSince = SystemClock.uptimeMillis();
		mainHandler.post(listener::onPlayerReady);
	}

	public void pause() {
		if (playingSince >= 0) {
			offsetMillis = offsetMillis();
			playingSince = -1;
		}
	}

	public void resume() {
		if (started && playingSince < 0)
			playingSince = SystemClock.uptimeMillis();
	}

	public void stop() {
		started = false;
		offsetMillis = 0;
		playingSince = -1;
	}

	public void stopRecording() {
		// Nothing records here.
	}

	public int getCurrentOffset() {
		return (int) (offsetMillis() / 1000);
	}

	public long getDuration() {
		return DURATION;
	}

	public void jumpBackwards(int seconds) {
		seekMillis(Math.max(0, offsetMillis() - seconds * 1000L));
	}

	public void jumpToTimestamp(int seconds) {
		seekMillis(seconds * 1000L);
	}

	/** Plays that mode's stream from the same offset. */
	public void changePlayMode(PlayMode mode) {
		this.mode = mode;
	}

	public void setTexture(SurfaceTexture texture) {
		this.texture = texture;
	}

	public void setSurfaceSize(int width, int height) {
		this.width = width;
		this.height = height;
	}

	private long offsetMillis() {
		return offsetMillis + (playingSince < 0 ? 0 : SystemClock.uptimeMillis() - playingSince);
	}

	private void seekMillis(long millis) {
		offsetMillis = millis;
		if (playingSince >= 0)
			playingSince = SystemClock.uptimeMillis();
	}

	public static class Builder {
		private final Context context;
		private final Map<PlayMode, Uri> streams = new EnumMap<>(PlayMode.class);
		private PixellotPlayer player;
		private OnPlayerReadyListener listener;

		public Builder(Context context) {
			this.context = context;
		}

		public Builder info(PlayMode mode, Uri stream) {
			streams.put(mode, stream);
			return this;
		}

		public Builder player(PixellotPlayer player) {
			this.player = player;
			return this;
		}

		public Builder listener(OnPlayerReadyListener listener) {
			this.listener = listener;
			return this;
		}

		public PixellotProcessor build() {
			return new PixellotProcessor(this);
		}
	}
}
