/*
 * Tests the video plug-in on a 1080 by 1920 portrait screen with Robolectric's fake media player.
 * Each test registers MediaInfo for the URL, calls Initialize and idles so the posted views are
 * added. It then calls surfaceCreated by hand, since the surface is never created on its own here.
 * A create listener captures the MediaPlayer for state checks, and finish or error reports are
 * read from messages logged for Unity.
 */
package jp.draroria.lambda.lambda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1080dp-h1920dp-port-mdpi")
public class VideoViewPluginTest {

	/**
	 * This is both the data-source key for MediaInfo and the URL given to Initialize. They must
	 * match, or the fake player finds no media.
	 */
	private static final String URL = "https://example.com/intro.mp4";

	private Activity activity;
	private VideoViewPlugin plugin;
	private MediaPlayer player;

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
		plugin = new VideoViewPlugin();
		// Holds the most recent MediaPlayer the plug-in creates.
		ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player = mediaPlayer);
	}

	private ViewGroup content() {
		return activity.findViewById(android.R.id.content);
	}

	/** Initialize, then the device creates the video surface. */
	private FrameLayout show(String url) {
		plugin.Initialize("Video", url, 1200, 0, 600, 1080);
		idle();
		// The container is taken to be the content view's last child. The FrameLayout is its first
		// child, with the SurfaceView first inside that, and a different view order breaks this
		// lookup.
		FrameLayout frame = (FrameLayout) ((ViewGroup) content().getChildAt(content().getChildCount() - 1)).getChildAt(0);
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) frame.getChildAt(0)).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
			callback.surfaceCreated(holder);
		}
		return frame;
	}

	private void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private String lastUnityMessage() {
		List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(UnityPlayer.TAG);
		return logs.get(logs.size() - 1).msg;
	}

	@Test
	public void playsTheUrlAndReportsItsEnd() {
		// Three seconds long and prepared 100 ms after preparing starts, so idling 100 ms leaves
		// the player started.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(URL), new MediaInfo(3000, 100));
		show(URL);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertEquals(State.STARTED, shadowOf(player).getState());

		plugin.Pause();
		idle();
		assertEquals(State.PAUSED, shadowOf(player).getState());
		plugin.Play();
		idle();
		assertEquals(State.STARTED, shadowOf(player).getState());

		// The remaining time runs the clip to its end, which is reported as onVideoFinish with an
		// empty message.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
		assertEquals("Video.onVideoFinish: ", lastUnityMessage());
	}

	@Test
	public void reportsMediaThatFails() {
		MediaInfo broken = new MediaInfo(3000, 0);
		// An error is scheduled 500 ms into playback, and idling 600 ms goes past it.
		broken.scheduleErrorAtOffset(500, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_MALFORMED);
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(URL), broken);
		show(URL);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		assertTrue(ShadowLog.getLogsForTag(UnityPlayer.TAG).stream().anyMatch(item -> item.msg.equals("Video.onVideoError: ")));
	}

	@Test
	public void fullScreenAndTapsSwitchBetweenUnitysRectangleAndTheScreen() {
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(URL), new MediaInfo(3000, 0));
		FrameLayout frame = show(URL);
		idle();
		RelativeLayout.LayoutParams rect = (RelativeLayout.LayoutParams) frame.getLayoutParams();
		// Initialize was given 1200, 0, 600 and 1080 on this screen. The expected result is a
		// width and height one pixel over 1080 and 600, 719 pixels from the top, at the left edge.
		assertEquals(1081, rect.width);
		assertEquals(601, rect.height);
		assertEquals(719, rect.topMargin);
		assertEquals(0, rect.leftMargin);

		plugin.SetFullScreen(true);
		idle();
		assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, frame.getLayoutParams().width);

		// A tap in full screen puts the view back into Unity's rectangle, so the width is 1081
		// again.
		frame.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		frame.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
		assertEquals(1081, frame.getLayoutParams().width);

		plugin.Destroy();
		idle();
		// Destroy detaches the container from the content view. Calling SetFullScreen afterwards
		// must still not throw.
		assertNull(frame.getParent().getParent());
		plugin.SetFullScreen(false);
		idle();
	}
}
