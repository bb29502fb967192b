/*
 * Checks that getTRID sends the advertising ID to GameController.onCallbackTRID, and sends an
 * empty message when the ID is missing or ad tracking is limited. The ID and the limit flag are
 * written through Settings.Secure under "advertising_id" and "limit_ad_tracking", which is where
 * AdvertisingIdClient here reads them.
 */
package jp.draroria.lambda.lambda.tridplugin;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.os.Looper;
import android.provider.Settings;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AdvertisingIdClientInfoTest {

	private ContentResolver resolver;

	@Before
	public void setUp() {
		resolver = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get().getContentResolver();
		// The background task runs on the calling thread, so the answer is posted before getTRID returns.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	/**
	 * The idle delivers the posted answer. Taking the newest log entry relies on each call sending
	 * one message.
	 */
	private String trid() {
		AdvertisingIdClientInfo.getTRID();
		shadowOf(Looper.getMainLooper()).idle();
		List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(UnityPlayer.TAG);
		return logs.get(logs.size() - 1).msg;
	}

	@Test
	public void sendsTheAdvertisingIdToGameController() {
		Settings.Secure.putString(resolver, "advertising_id", "38400000-8cf0-11bd-b23e-10b96e40000d");
		assertEquals("GameController.onCallbackTRID: 38400000-8cf0-11bd-b23e-10b96e40000d", trid());
	}

	@Test
	public void sendsEmptyWhenTrackingIsLimitedOrTheIdIsMissing() {
		// With no ID stored, AdvertisingIdClient throws GooglePlayServicesNotAvailableException,
		// and an empty message is expected rather than a failure.
		assertEquals("GameController.onCallbackTRID: ", trid());

		Settings.Secure.putString(resolver, "advertising_id", "38400000-8cf0-11bd-b23e-10b96e40000d");
		// Any nonzero value counts as limited, so the ID is withheld even though it is set.
		Settings.Secure.putInt(resolver, "limit_ad_tracking", 1);
		assertEquals("GameController.onCallbackTRID: ", trid());
	}
}
