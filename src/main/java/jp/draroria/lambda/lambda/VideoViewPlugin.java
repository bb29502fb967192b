/*
 * Shows a video from a URL in a native Android view laid over the Unity player, and reports
 * playback events back to a named Unity object. Unity calls Initialize, which on the UI thread
 * tears down any earlier view and builds a RelativeLayout holding a VideoFrame with a SurfaceView.
 * Once that surface exists, surfaceCreated builds a MediaPlayer, and the player starts itself when
 * it is prepared. VideoFrame places itself either in a windowed rectangle (portrait only) or
 * across the whole layout, and letterboxes the surface to the video's aspect ratio. Play, Pause,
 * SetFullScreen and Destroy post their work to the UI thread and share the mediaPlayer, layout and
 * frame fields.
 */
package jp.draroria.lambda.lambda;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.unity3d.player.UnityPlayer;

public class VideoViewPlugin
		implements MediaPlayer.OnCompletionListener,
					MediaPlayer.OnPreparedListener,
					MediaPlayer.OnErrorListener,
					TextureView.SurfaceTextureListener,
					SurfaceHolder.Callback
{
	/**
	 * Name of the Unity object that receives onVideoFinish and onVideoError through
	 * UnitySendMessage.
	 */
	private String gameObject = "";
	/**
	 * Read by surfaceCreated, so Initialize sets it before the view, and therefore the surface, is
	 * created.
	 */
	private String url;
	/**
	 * Set synchronously by Destroy, so a completion that arrives before the posted teardown runs
	 * is not reported.
	 */
	private boolean isDestroyed;

	private MediaPlayer mediaPlayer;
	private RelativeLayout layout;

	/**
	 * Black container that sizes the video surface; tapping it toggles between the windowed
	 * rectangle and the full layout.
	 */
	class VideoFrame extends FrameLayout implements MediaPlayer.OnVideoSizeChangedListener {
		private int videoWidth;
		private int videoHeight;
		/**
		 * Last measured size of this frame; it is zero until the first layout pass, so the global
		 * layout listener acts at least once.
		 */
		private int screenWidth;
		private int screenHeight;

		/**
		 * Windowed rectangle in pixels: top and bottom are distances from the bottom of the
		 * layout, and left and right are distances from its left edge.
		 */
		private float top;
		private float left;
		private float bottom;
		private float right;

		private SurfaceView surface;
		private boolean fullScreen;

		public VideoFrame(Context context, float top, float left, float bottom, float right) {
			super(context);

			this.top = top;
			this.left = left;
			this.bottom = bottom;
			this.right = right;

			setBackgroundColor(Color.BLACK);

			this.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					// Acts only when the size really changes, because this listener runs on every
					// layout pass and the calls below set new layout params, which request another
					// pass.
					if (screenWidth != getWidth() || screenHeight != getHeight()) {
						screenWidth = getWidth();
						screenHeight = getHeight();

						// Rerunning this after the first measured layout corrects the margins
						// computed in createView, when the parent layout still had height 0.
						onRotateChanged(getResources().getConfiguration());
						changeTextureSize();
					}

				}
			});
		}

		@Override
		public void addView(View child) {
			if (child instanceof SurfaceView) {
				this.surface = (SurfaceView) child;

				FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
				lp.gravity = Gravity.CENTER;
				child.setLayoutParams(lp);
			}

			super.addView(child);
		}

		public void setFullScreen(boolean full) {
			fullScreen = full;
			onRotateChanged(getResources().getConfiguration());
		}

		void onRotateChanged(Configuration newConfig) {
			if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT && !fullScreen) {
				// Converts bottom-origin coordinates to a top margin and pads one pixel each way.
				// Example: layout height 1920, top 1000, bottom 400, left 0 and right 1080 give a
				// 1081 by 601 box with top margin 919 and left margin 0.
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int)Math.ceil(right - left) + 1, (int)Math.ceil(top - bottom) + 1);
				params.topMargin = (int)(layout.getHeight() - top) - 1;
				params.leftMargin = (int)Math.ceil(left);
				this.setLayoutParams(params);
			}
			else
			{
				// Landscape or full-screen mode fills the whole layout and ignores the stored
				// rectangle.
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
				this.setLayoutParams(params);
			}

			invalidate();
		}

		@Override
		protected void onConfigurationChanged(Configuration newConfig) {
			super.onConfigurationChanged(newConfig);
			onRotateChanged(newConfig);
		}

		/**
		 * Fits the surface inside the frame at the video's aspect ratio, centered; before the
		 * video size is known, the surface fills the frame.
		 */
		public void changeTextureSize() {
			int dw = screenWidth;
			int dh = screenHeight;

			if (videoWidth > 0 && videoHeight > 0) {
				double ar = (double) videoWidth / (double) videoHeight;
				double dar = (double) dw / (double) dh;

				// When the frame is relatively taller than the video, width is kept and height
				// shrinks: a 1000x1000 frame with 1920x1080 video gives ar 1.778 and height 562.
				// Otherwise height is kept: a 2000x1000 frame with 4:3 video gives width 1333.
				if (dar < ar)
					dh = (int) (dw / ar);
				else
					dw = (int) (dh * ar);
			}

			FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(dw, dh, Gravity.CENTER);
			surface.setLayoutParams(lp);
			surface.invalidate();
		}

		@Override
		public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
			videoWidth = width;
			videoHeight = height;
			onRotateChanged(getResources().getConfiguration());
			// Resizes against the last measured frame size; if the frame itself changes size, the
			// global layout listener resizes the surface again.
			changeTextureSize();
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			// Only the release toggles, so one tap changes the mode once; returning true consumes
			// every touch, so touches on the frame do not reach the Unity view beneath.
			if (event.getAction() == MotionEvent.ACTION_UP) {
				setFullScreen(!fullScreen);
			}

			return true;
		}
	}
	private VideoFrame frame;

	void createView(final Activity activity, final float top, final float left, final float bottom, final float right) {
		SurfaceView surface = new SurfaceView(activity);
		// Draws the video surface above the Unity player's own surface view.
		surface.setZOrderMediaOverlay(true);
		// surfaceCreated on this callback is what creates the media player, so playback can begin
		// only after the surface exists.
		surface.getHolder().addCallback(this);

		frame = new VideoFrame(activity, top, left, bottom, right);
		frame.addView(surface);

		layout = new RelativeLayout(activity);
		layout.addView(frame);

		ViewGroup.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		activity.addContentView(layout, params);

		// Applies the windowed layout once; the margins use the layout's height, which is still 0
		// here, and the frame's first global layout pass recomputes them.
		frame.setFullScreen(false);
	}

	/**
	 * Builds a new player that renders into a Surface; preparation is asynchronous and onPrepared
	 * starts playback, so this returns before anything plays.
	 */
	void createMediaPlayer(Surface surface, String url) {
		// Any earlier player is stopped and released before it is replaced, so only one player
		// holds the surface.
		if (mediaPlayer != null) {
			mediaPlayer.stop();
			mediaPlayer.release();
		}

		try {
			mediaPlayer = new MediaPlayer();
			mediaPlayer.setDataSource(url);
			mediaPlayer.setSurface(surface);
			mediaPlayer.prepareAsync();
			mediaPlayer.setOnVideoSizeChangedListener(frame);
			mediaPlayer.setOnCompletionListener(this);
			mediaPlayer.setOnPreparedListener(this);
			mediaPlayer.setOnErrorListener(this);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}


	/**
	 * Same sequence as the Surface overload, but output goes through the SurfaceHolder; this is
	 * the overload the SurfaceView callback uses.
	 */
	void createMediaPlayer(SurfaceHolder holder, String url) {
		if (mediaPlayer != null) {
			mediaPlayer.stop();
			mediaPlayer.release();
		}

		try {
			mediaPlayer = new MediaPlayer();
			mediaPlayer.setDataSource(url);
			mediaPlayer.setDisplay(holder);
			mediaPlayer.prepareAsync();
			mediaPlayer.setOnVideoSizeChangedListener(frame);
			mediaPlayer.setOnCompletionListener(this);
			mediaPlayer.setOnPreparedListener(this);
			mediaPlayer.setOnErrorListener(this);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Runs on the UI thread because it removes views; each part is guarded by a null check, so it
	 * does nothing when nothing was created.
	 */
	void destroy() {
		if (mediaPlayer != null)
		{
			mediaPlayer.stop();
			mediaPlayer.release();
			mediaPlayer = null;
		}

		if (layout != null) {
			((ViewGroup)layout.getParent()).removeView(layout);
			layout = null;
			frame = null;
		}
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		if (!isDestroyed) {
			UnityPlayer.UnitySendMessage(gameObject, "onVideoFinish", "");
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		// Playback starts as soon as preparation finishes, without waiting for Play.
		mp.start();
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		UnityPlayer.UnitySendMessage(gameObject, "onVideoError", "");
		// Returning false tells MediaPlayer the error was not handled, so it goes on to call
		// onCompletion, and Unity may also receive onVideoFinish.
		return false;
	}

	public void Initialize(final String gameObject, final String url, final int top, final int left, final int bottom, final int right) {
		this.gameObject = gameObject;
		this.url = url;
		this.isDestroyed = false;

		final Activity activity = UnityPlayer.currentActivity;

		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Removing any earlier player and view first keeps repeated Initialize calls from
				// stacking overlays.
				destroy();
				createView(activity, top, left, bottom, right);
			}
		});
	}

	public void Destroy() {
		isDestroyed = true;

		final Activity activity = UnityPlayer.currentActivity;

		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				destroy();
			}
		});
	}

	public void Play() {
		final Activity activity = UnityPlayer.currentActivity;

		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Guarded because the player exists only after the surface has been created.
				if (mediaPlayer != null) {
					mediaPlayer.start();
				}
			}
		});
	}

	public void Pause() {
		final Activity activity = UnityPlayer.currentActivity;

		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (mediaPlayer != null) {
					mediaPlayer.pause();
				}
			}
		});
	}

	public void SetFullScreen(final boolean fullScreen) {
		final Activity activity = UnityPlayer.currentActivity;

		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (frame != null) {
					frame.setFullScreen(fullScreen);
				}
			}
		});
	}

	@Override
	public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
		createMediaPlayer( new Surface(surface), url );
	}

	@Override
	public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
		Pause();
		return false;
	}

	@Override
	public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {}

	@Override
	public void onSurfaceTextureUpdated(SurfaceTexture surface) {}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		createMediaPlayer(holder, url);
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Only pauses; when the surface is created again, surfaceCreated builds a new player from
		// url, so playback restarts from the beginning.
		Pause();
	}
}
