/*
 * Plays a game video on a texture-backed player view and lets the user switch among the home,
 * away, panoramic and French streams passed in the launching intent, reporting each start or
 * switch to a web API. onCreate reads the API values from the intent and wires the controls, but
 * playback begins only when the surface texture becomes available, which calls startPlaying to
 * build the processor once. The shared flags isPlaying and isStopped drive the play/pause button,
 * the progress poller and stop. The seek bar gets its range and its listener only after the player
 * reports ready with a positive duration.
 */
package com.norrotra.binghamtondevils;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.pixellot.player.sdk.OnPlayerReadyListener;
import com.pixellot.player.sdk.PixellotPlayer;
import com.pixellot.player.sdk.PixellotProcessor;
import com.pixellot.player.sdk.PlayMode;

public class SurfaceActivity extends Activity implements PixellotPlayer.SurfaceTextureListener {
	private static final String TAG = "SurfaceActivity";

	private PixellotPlayer pixellotPlayer;
	private PixellotProcessor pixellotProcessor;
	private SurfaceTexture texture;
	private Uri HomeStream;
	private Uri AwayStream;
	private Uri PanoStream;
	private String ApiUrl;
	private String ProductId;
	private String ApiKey;
	private String AppId;
	private String AppKey;
	/**
	 * 0 stands for the home stream: logWatch leaves the stream segment out of the URL when the id
	 * is 0.
	 */
	private int StreamId = 0;
	private String GameId;
	private Button startRecording;
	private boolean isRecording;
	private SeekBar seekBar;
	private Runnable updateProgressRunnable;
	/**
	 * Stays 0 until onPlayerReady, and the poller does nothing while it is 0; it is also used as
	 * the seek bar maximum.
	 */
	private long duration;
	private ImageView start_pause;
	private Uri FrenchStream;

	private boolean isPlaying;
	/**
	 * Starts false, so before any stop the play/pause button toggles pause and resume rather than
	 * calling startPlaying.
	 */
	private boolean isStopped = false;
	private Handler handler = new Handler();
	private SeekBar.OnSeekBarChangeListener onSeekBarChangeListener;
	private RequestQueue queue;

	/**
	 * Ids appended to the played-report URL. The home button sends 0 rather than
	 * GameStreamId_HOME, so its report has no stream segment.
	 */
	public final static int GameStreamId_HOME = 1;
	public final static int GameStreamId_AWAY = 2;
	public final static int GameStreamId_PANO = 3;
	public final static int GameStreamId_VIPR = 4;
	public final static int GameStreamId_FRENCH = 5;

	/**
	 * Seek bar refresh interval in milliseconds.
	 */
	public static final int DELAY_MILLIS = 1000;

	@Override
	protected void onPause() {
		super.onPause();

		// After this, playback restarts only through the play button or a new surface texture.
		stop();
	}

	@Override
	protected void onDestroy() {
		// Stops the dispatchers so queued reports are not sent after the activity is gone.
		queue.stop();
		super.onDestroy();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pixellot_pano_player);
		// One queue for all the reports of this screen, stopped in onDestroy.
		queue = Volley.newRequestQueue(this);



		Intent intent = getIntent();
		// Extras that are missing leave the matching fields null.
		if(intent != null){
			this.ApiUrl = intent.getStringExtra("ApiUrl");
			this.ProductId = intent.getStringExtra("ProductId");
			this.ApiKey = intent.getStringExtra("ApiKey");
			this.AppId = intent.getStringExtra("AppId");
			this.AppKey = intent.getStringExtra("AppKey");
			this.GameId = intent.getStringExtra("GameId");

		}

		// The activity is the texture listener, so startPlaying first runs once the player's
		// texture exists.
		pixellotPlayer = findViewById(R.id.surface);
		pixellotPlayer.setSurfaceTextureListener(this);

		start_pause = findViewById(R.id.start_pause);
		start_pause.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// After a stop, startPlaying sets the flags itself. Otherwise isPlaying is flipped
				// only after pause/resume, because pause checks the old value.
				if (isStopped)
					startPlaying();
				else {
					if (isPlaying)
						pause();
					else {
						// The poll posted here runs after this handler returns, and by then
						// isPlaying is already true, so the loop keeps going.
						resume();
						startUpdatingProgress();
					}
					isPlaying = !isPlaying;
					updateImage();
				}

			}
		});

		findViewById(R.id.stop).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				stop();
			}
		});
		findViewById(R.id.backward).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Updates the bar at once instead of waiting up to DELAY_MILLIS for the next poll.
				pixellotProcessor.jumpBackwards(10);
				seekBar.setProgress(pixellotProcessor.getCurrentOffset());
			}
		});


		seekBar = findViewById(R.id.progress);


		// Attached to the bar only in onPlayerReady, so seeking is possible only once a positive
		// duration is known.
		onSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {


			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// The poller's own setProgress calls also reach this callback with fromUser false,
				// and skipping those keeps them from triggering seeks.
				if (fromUser) {
					pixellotProcessor.jumpToTimestamp(progress);
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {


			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {


			}
		};

		LinearLayout controlLayout = findViewById(R.id.control_layout);
		LinearLayout buttonBar = findViewById(R.id.play_buttonBar);

		// Each tap shows the controls and posts its own hide after 3000 ms, so a timer from an
		// earlier tap can hide them sooner than 3 s after the latest tap.
		pixellotPlayer.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) {
				controlLayout.setVisibility(View.VISIBLE);
				buttonBar.setVisibility(View.VISIBLE);
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						controlLayout.setVisibility(View.GONE);
						buttonBar.setVisibility(View.GONE);
					}
				}, 3000);
			}
		});
	}

	@Override
	public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
		this.texture = surface;
		// On the first call the processor is still null, so only the texture reference is kept and
		// startPlaying builds the processor.
		if (pixellotProcessor != null) {
			pixellotProcessor.setTexture(surface);
			pixellotProcessor.setSurfaceSize(width, height);
		}
		startPlaying();
	}

	@Override
	public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
		this.texture = surface;
		if (pixellotProcessor != null) {
			pixellotProcessor.setTexture(surface);
			pixellotProcessor.setSurfaceSize(width, height);
		}
	}

	@Override
	public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
		return true;
	}

	@Override
	public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {

	}

	/**
	 * Called before the click handler flips isPlaying, so it sees true while the video plays.
	 */
	private void pause() {
		if (isPlaying)
			pixellotProcessor.pause();
	}

	private void resume() {
		if (isStopped)
			pixellotProcessor.start();

		pixellotProcessor.resume();
	}

	private void startPlaying() {
		// The processor is built only once. Later calls skip straight to the restart steps below.
		if (pixellotProcessor == null) {
			if (getIntent() != null) {
				String HomeStreamUrl = getIntent().getStringExtra("HomeStream");
				String AwayStreamUrl = getIntent().getStringExtra("AwayStream");
				String PanoStreamUrl = getIntent().getStringExtra("PanoStream");
				String FrenchStreamUrl = getIntent().getStringExtra("FrenchStream");

				// Each stream extra has to be present, because length() is called on it. An empty
				// value gives an empty Uri, and the matching button is hidden below.
				HomeStream = Uri.parse(HomeStreamUrl.length() > 0 ? HomeStreamUrl : "");
				AwayStream = Uri.parse(AwayStreamUrl.length() > 0 ? AwayStreamUrl : "");
				PanoStream = Uri.parse(PanoStreamUrl.length() > 0 ? PanoStreamUrl : "");
				FrenchStream = Uri.parse(FrenchStreamUrl.length() > 0 ? FrenchStreamUrl : "");
				// Stream used for the HIGHLIGHT mode: away, replaced by French when present
				Uri highlightStream = Uri.parse("");

				Button homeButton = findViewById(R.id.play_modeHome);

				Button awayButton = findViewById(R.id.play_modeAway);
				Button panoButton = findViewById(R.id.play_modePano);
				Button frenchButton = findViewById(R.id.play_modeFrench);

				// Home starts selected, which matches StreamId starting at 0.
				homeButton.setBackgroundColor(Color.BLUE);
				awayButton.setBackgroundColor(Color.GRAY);
				panoButton.setBackgroundColor(Color.GRAY);
				frenchButton.setBackgroundColor(Color.GRAY);

				// Buttons whose URL is empty are hidden and get no listener.
				if (HomeStreamUrl.length() > 0) {
					homeButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							homeButton.setBackgroundColor(Color.BLUE);
							awayButton.setBackgroundColor(Color.GRAY);
							panoButton.setBackgroundColor(Color.GRAY);
							frenchButton.setBackgroundColor(Color.GRAY);
							// Home maps to HD and reports id 0.
							pixellotProcessor.changePlayMode(PlayMode.HD);
							StreamId = 0;
							logWatch(StreamId);
						}
					});
				} else {
					homeButton.setVisibility(View.GONE);
				}

				if (AwayStreamUrl.length() > 0) {
					// The French check below runs later and overwrites this. With both streams
					// present, HIGHLIGHT plays French, and the away button then shows that French
					// stream too.
					highlightStream = AwayStream;
					awayButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							homeButton.setBackgroundColor(Color.GRAY);
							awayButton.setBackgroundColor(Color.BLUE);
							panoButton.setBackgroundColor(Color.GRAY);
							frenchButton.setBackgroundColor(Color.GRAY);
							pixellotProcessor.changePlayMode(PlayMode.HIGHLIGHT);
							StreamId = GameStreamId_AWAY;
							logWatch(StreamId);
						}
					});
				} else {
					awayButton.setVisibility(View.GONE);
				}

				if (PanoStreamUrl.length() > 0) {
					panoButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							homeButton.setBackgroundColor(Color.GRAY);
							awayButton.setBackgroundColor(Color.GRAY);
							panoButton.setBackgroundColor(Color.BLUE);
							frenchButton.setBackgroundColor(Color.GRAY);
							pixellotProcessor.changePlayMode(PlayMode.PANORAMIC);
							StreamId = GameStreamId_PANO;
							logWatch(StreamId);
						}
					});
				} else {
					panoButton.setVisibility(View.GONE);
				}

				if (FrenchStreamUrl.length() > 0) {
					highlightStream = FrenchStream;
					// Once a French stream exists, the home stream is labelled as the English one.
					homeButton.setText("English");
					frenchButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							homeButton.setBackgroundColor(Color.GRAY);
							awayButton.setBackgroundColor(Color.GRAY);
							panoButton.setBackgroundColor(Color.GRAY);
							frenchButton.setBackgroundColor(Color.BLUE);
							pixellotProcessor.changePlayMode(PlayMode.HIGHLIGHT);
							StreamId = GameStreamId_FRENCH;
							logWatch(StreamId);
						}
					});
				} else {
					frenchButton.setVisibility(View.GONE);
				}


				// Maps the modes HD, HIGHLIGHT and PANORAMIC to the home, highlight and pano Uris.
				// onPlayerReadyListener later configures the seek bar.
				pixellotProcessor = new PixellotProcessor.Builder(this)
						.info(PlayMode.HD, HomeStream)
						.info(PlayMode.HIGHLIGHT, highlightStream)
						.info(PlayMode.PANORAMIC, PanoStream)
						.player(pixellotPlayer)
						.listener(onPlayerReadyListener)
						.build();
				start_pause.setImageResource(R.drawable.ic_pause_white_48dp);
				pixellotPlayer.setVisibility(View.VISIBLE);
				pixellotProcessor.start();
			}
		}
		// Runs on every call, including a restart after stop, where the processor already exists.
		start_pause.setImageResource(R.drawable.ic_pause_white_48dp);
		pixellotPlayer.setVisibility(View.VISIBLE);
		pixellotProcessor.start();
		isPlaying = true;
		isStopped = false;
		updateImage();
		// Each start or restart reports the currently selected stream.
		logWatch(StreamId);
	}

	private void startUpdatingProgress() {
		// Removes the previous loop so that only one poll chain runs at a time.
		if (updateProgressRunnable != null) {
			handler.removeCallbacks(updateProgressRunnable);
		}
		updateProgressRunnable = new Runnable() {
			@Override
			public void run() {
				// The chain ends once playback pauses or stops, or if there is no duration. resume
				// and onPlayerReady start it again.
				if (duration > 0 && isPlaying) {
					int currentOffset = pixellotProcessor.getCurrentOffset();
					seekBar.setProgress(currentOffset);
					handler.postDelayed(updateProgressRunnable, DELAY_MILLIS);
				}

			}
		};
		handler.post(updateProgressRunnable);
	}

	private void stop() {
		// The guard keeps a repeated stop (button, then onPause) from stopping the processor
		// twice, while the UI reset below still runs every time.
		if (!isStopped && pixellotProcessor != null) {
			pixellotProcessor.stop();
			isPlaying = false;
			handler.removeCallbacks(updateProgressRunnable);
		}
		isStopped = true;
		seekBar.setProgress(0);
		updateImage();
		if (isRecording && pixellotProcessor != null)
			pixellotProcessor.stopRecording();
	}

	private void updateImage() {
		int imageId = isPlaying ? R.drawable.ic_pause_white_48dp : R.drawable.ic_play_arrow_white_48dp;
		start_pause.setImageResource(imageId);
	}

	/**
	 * Builds ApiUrl/games/{GameId}/played, adds /{StreamId} when the id is positive, then the four
	 * query parameters. For example, id 3 gives .../played/3?PRODUCT_ID=...&APP_KEY=..., and id 0
	 * gives .../played?PRODUCT_ID=.... The POST has no body, the response is ignored and failures
	 * are only logged.
	 */
	private void logWatch(Integer StreamId)
	{
		Log.e(TAG,"Calling LogWatch on game");
		String url = this.ApiUrl + "/games/"+this.GameId+"/played";

		if(StreamId > 0) url += "/"+StreamId;

		url +="?PRODUCT_ID="+this.ProductId;
		url +="&API_KEY="+this.ApiKey;
		url +="&APP_ID="+this.AppId;
		url +="&APP_KEY="+this.AppKey;

		StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
				new Response.Listener<String>()
				{
					@Override
					public void onResponse(String response) {
					}
				}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {

				Log.e(TAG,"Failed to send http request via Volley");
			}
		});

		// Volley sends the request off the UI thread, so this returns immediately.
		queue.add(stringRequest);

	}

	/**
	 * Set as a field initializer, so it already exists when startPlaying passes it to the builder.
	 */
	private OnPlayerReadyListener onPlayerReadyListener = new OnPlayerReadyListener() {
		@Override
		public void onError(Exception e) {
			Log.e(TAG, "Error:" + (e == null ? "NULL" : e.getMessage()));
		}

		@Override
		public void onPlayerReady() {
			// With a duration of zero or less, the bar keeps no max and no listener and the poller
			// never starts.
			duration = pixellotProcessor.getDuration();
			if (duration > 0) {
				seekBar.setMax((int) duration);
				seekBar.setOnSeekBarChangeListener(onSeekBarChangeListener);
				startUpdatingProgress();
			}
		}

		@Override
		public void onPlayerStateChanged(int playbackState) {

		}

		@Override
		public void onPlayerCreated(SimpleExoPlayer player) {

		}

		@Override
		public void onPlayerReleased() {

		}
	};
}
