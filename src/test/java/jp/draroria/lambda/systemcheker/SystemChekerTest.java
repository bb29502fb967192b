/*
 * Tests the device checks against Robolectric's package manager, settings and location manager. An
 * installed su app means rooted, and developer options mean debug mode. A GPS fix outranks the
 * network fix for mock location. Other apps requesting the mock-location permission are reported.
 * Each check uses a new SystemCheker, so it sees the state set just before it.
 */
package jp.draroria.lambda.systemcheker;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;

import com.unity3d.player.UnityPlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class SystemChekerTest {

	private Activity activity;

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
	}

	/**
	 * Installs a package that has only a name and its requested permissions.
	 */
	private void install(String packageName, String... permissions) {
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		info.requestedPermissions = permissions;
		shadowOf(activity.getPackageManager()).installPackage(info);
	}

	/**
	 * A location from the given provider with only its mock flag set. Time and coordinates stay at
	 * their defaults.
	 */
	private Location fix(String provider, boolean mock) {
		Location location = new Location(provider);
		location.setMock(mock);
		return location;
	}

	@Test
	public void rootedWhenTheSuAppIsInstalled() {
		// Detection by this package name is expected to log a line under the tag SystemRootCheck
		// as well.
		install("com.noshufou.android.su");
		assertTrue(new SystemCheker().isRooted());
		assertTrue(ShadowLog.getLogsForTag("SystemRootCheck").stream().anyMatch(item -> item.msg.contains("ルートアプリが入ってる")));
	}

	@Test
	public void debugModeFollowsDeveloperOptions() {
		// The setting is absent at first, so debug mode is off.
		assertFalse(new SystemCheker().isDebugMode());
		// A device answers this key, moved to Global, through Secure too; Robolectric keeps the two
		// apart, so it is set where the code reads it.
		Settings.Secure.putInt(activity.getContentResolver(), Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 1);
		assertTrue(new SystemCheker().isDebugMode());
	}

	@Test
	public void mockLocationIsReadFromTheGpsFixBeforeTheNetworkFix() {
		// Granted so that last-known locations can be read.
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		ShadowLocationManager locations = shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE));
		// With no fixes at all, the result is false.
		assertFalse(new SystemCheker().isAllowMockLocation());

		locations.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix(LocationManager.NETWORK_PROVIDER, true));
		// Only a mock network fix exists, so the result is true.
		assertTrue(new SystemCheker().isAllowMockLocation());

		locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(LocationManager.GPS_PROVIDER, false));
		// A real GPS fix takes precedence over the mock network fix.
		assertFalse(new SystemCheker().isAllowMockLocation());
	}

	@Test
	public void listsOtherAppsAskingForMockLocation() {
		String mock = "android.permission.ACCESS_MOCK_LOCATION";
		install("com.example.fakegps", mock);
		install("com.example.walker", Manifest.permission.INTERNET);
		install("com.example.teleport", Manifest.permission.INTERNET, mock);
		// The app's own package also requests the permission, but it must not appear in the list.
		install(activity.getPackageName(), mock);
		SystemCheker checker = new SystemCheker();
		assertTrue(checker.areThereMockPermissionApps());
		String list = checker.areThereMockPermissionAppsList();
		// Names are joined by "@", and the test accepts them in either order.
		assertTrue(list.equals("com.example.fakegps@com.example.teleport") || list.equals("com.example.teleport@com.example.fakegps"));
	}
}
