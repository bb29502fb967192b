/*
 * Checks the device for signs that its environment can be altered: root access, developer
 * settings, mock locations, and installed apps that request the mock location permission. Each
 * check is a separate public method that returns its result directly, so the caller decides how to
 * combine them. Every check reaches Android services through the Unity current activity, which
 * getActivity caches on first use. Intermediate findings and results are written to the debug log
 * under one tag.
 */
package jp.draroria.lambda.systemcheker;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.io.IOException;
import java.util.List;

public class SystemCheker {
	private static final String tag = "SystemRootCheck";
	private static final String APP_NAME_SUPERUSER = "com.noshufou.android.su";

	/**
	 * Cached after the first getActivity call, so later changes to UnityPlayer.currentActivity are
	 * not picked up.
	 */
	Activity activity = null;
	public Activity getActivity() {
		if (activity == null) {
			activity = UnityPlayer.currentActivity;
		}

		return activity;
	}

	/**
	 * 端末がroot化されているかチェック。</br>
	 * true:root化されている（ルートアプリが入っている、またはsu実行できた）</br>
	 * false:root化されていない</br>
	*/
	public boolean isRooted() {
		// Both checks below always run, and either one alone sets the result to true.
		boolean bRoot = false;
		//インストールチェック
		Log.d(tag,"アプリインストールチェック");
		try {
			// Throws NameNotFoundException when the package is absent, which leaves the flag
			// unchanged.
			getActivity().getPackageManager().getApplicationInfo(APP_NAME_SUPERUSER,0);
			bRoot = true;
			Log.d(tag,"Root化されています（ルートアプリが入ってる）");
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			Log.d(tag,"未インストール(NameNotFoundException)");
		}catch (Exception e) {
			e.printStackTrace();
			Log.d(tag,"Exception - "+e.getMessage());
		}
		//su実行チェック
		Log.d(tag,"suチェック");
		try {
			// exec throws IOException when no su binary can be started; if one starts, the process
			// is destroyed at once, and merely launching it counts as rooted.
			Process process = Runtime.getRuntime().exec("su");
			process.destroy();
			bRoot = true;
			Log.d(tag,"Root化されています（suコマンド実行できた）");
		}catch(IOException e)  {
			e.printStackTrace();
			Log.d(tag,"IOException - "+e.getMessage());
		} catch (Exception e) {
			e.printStackTrace();
			Log.d(tag,"Exception - "+e.getMessage());
		}
		return bRoot;
	}

	/**
	* 開発者モードが有効かチェック。</br>
	* true:有効</br>
	* false:無効</br>
	*
	*/
	@SuppressWarnings("static-access")
	public boolean isDebugMode() {
		boolean bDebugMode = false;
		// From API 17 the developer options flag lives in Settings.Global; older versions read the
		// ADB setting instead, so below 17 the result reflects USB debugging rather than developer
		// options.
		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 ) {
			bDebugMode = (Settings.Secure.getInt(getActivity().getContentResolver(), Settings.Global.DEVELOPMENT_SETTINGS_ENABLED , 0) == 1);
			Log.d(tag,"開発者モードチェックAPILv17以上");
		}else{
			Log.d(tag,"開発者モードチェックAPILv17未満");
			bDebugMode = (Settings.Secure.getInt(getActivity().getContentResolver(), Settings.Secure.ADB_ENABLED, 0) != 0);
		}
		Log.d(tag,"開発者モード："+bDebugMode);
		return bDebugMode;
	}

	/**
	* 疑似ロケーションが有効かチェック。</br>
	* true:有効</br>
	* false:無効、またはチェック出来なかった</br>
	*/
	public boolean isAllowMockLocation() {
		boolean bMockLocation = false;
		try {
			// From API 23 the check inspects the last known location fix instead of the system
			// mock location setting.
			if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {
				Log.d(tag, "擬似ロケーションチェックAPILv23以上");
				LocationManager locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
				List<String> providers = locationManager.getAllProviders();
				int pvdsCount = 0;
				for(String pvd: providers){
					Log.d(tag, "provider[" + (++pvdsCount) + "]:" + pvd);
				}
				locationManager.getProvider("gps");
				// The GPS fix is preferred, and the network fix is used only when there is no GPS
				// fix; with neither, the result stays false.
				Location location = locationManager.getLastKnownLocation( LocationManager.GPS_PROVIDER );
				Location location_net = locationManager.getLastKnownLocation( LocationManager.NETWORK_PROVIDER );
				if( location != null ) {
					String pvdId = location.getProvider();
					if (pvdId != null) {
						Log.d(tag, "location.provider:" + location.getProvider());
						Log.d(tag, "location.isFromMockProvider:" + location.isFromMockProvider());
						bMockLocation = location.isFromMockProvider();
					}else{
						Log.d(tag, "location.provider:null");
					}
				}else if(location_net != null) {
					Log.d(tag,"location is network_provider");
					Log.d(tag, "location.isFromMockProvider:" + location_net.isFromMockProvider());
					bMockLocation = location_net.isFromMockProvider();
				}else{
					Log.d(tag,"location is null");
				}
				Log.d(tag, "mock?:" + bMockLocation);
			}
			else {
				Log.d(tag, "擬似ロケーションチェックAPILv23未満");
				// Any nonzero value of this setting counts as enabled.
				bMockLocation = !(Settings.Secure.getInt(getActivity().getContentResolver(), Settings.Secure.ALLOW_MOCK_LOCATION, 0) == 0);
			}
		}catch(Exception e) {
			// Any failure, such as a SecurityException from getLastKnownLocation when location
			// permission is missing, is reported as false.
			bMockLocation = false;
			Log.d(tag,"擬似ロケーションチェックにてエラー:"+e.getMessage());
			return bMockLocation;
		}

		Log.d(tag,"擬似ロケーションチェック："+bMockLocation);
		return bMockLocation;
	}

	/**
	 * Scans every installed app's requested permissions for ACCESS_MOCK_LOCATION, skipping this
	 * app itself; returns true when at least one match is found.
	 */
	public boolean areThereMockPermissionApps() {
		boolean bThereFlg = false;
		Context context = getActivity().getApplicationContext();
		int count = 0;

		PackageManager pm = context.getPackageManager();
		List<ApplicationInfo> packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);
	    for (ApplicationInfo applicationInfo : packages) {
	        try {
	            PackageInfo packageInfo = pm.getPackageInfo(applicationInfo.packageName,PackageManager.GET_PERMISSIONS);

	            // Get Permissions
	            String[] requestedPermissions = packageInfo.requestedPermissions;

	            if(requestedPermissions != null) {
	                for (int i = 0; i < requestedPermissions.length; i++) {
	                    if (requestedPermissions[i]
	                            .equals("android.permission.ACCESS_MOCK_LOCATION")
	                            && !applicationInfo.packageName.equals(context.getPackageName())) {
	                    	Log.d(tag, "access_mock_location App:" + packageInfo.packageName);
	                    	count ++;
	                    }
	                }
	            }
	        } catch (PackageManager.NameNotFoundException e) {
	            // A package that cannot be looked up is logged and skipped, and the scan
	            // continues.
	            Log.e(tag, "Got exception " + e.getMessage());
	        }
	    }
		bThereFlg = (count > 0);
		return bThereFlg;
	}
	public String areThereMockPermissionAppsList() {
		String strApps = "";
		boolean bFirst = true;
		Context context = getActivity().getApplicationContext();

		PackageManager pm = context.getPackageManager();
		List<ApplicationInfo> packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);
	    for (ApplicationInfo applicationInfo : packages) {
	        try {
	            PackageInfo packageInfo = pm.getPackageInfo(applicationInfo.packageName,PackageManager.GET_PERMISSIONS);

	            // Get Permissions
	            String[] requestedPermissions = packageInfo.requestedPermissions;

	            if(requestedPermissions != null) {
	                for (int i = 0; i < requestedPermissions.length; i++) {
	                    if (requestedPermissions[i]
	                            .equals("android.permission.ACCESS_MOCK_LOCATION")
	                            && !applicationInfo.packageName.equals(context.getPackageName())) {
	                    	Log.d(tag, "access_mock_location App:" + packageInfo.packageName);
	                    	// bFirst keeps the separator off the front: the first name is appended
	                    	// bare and each later one after "@"; a package listing the permission
	                    	// more than once appears once per entry.
	                    	if( !bFirst ){
	                    		strApps += "@";
	                    	}else{
	                    		bFirst = false;
	                    	}
	                    	strApps += packageInfo.packageName;
	                    }
	                }
	            }
	        } catch (PackageManager.NameNotFoundException e) {
	            Log.e(tag, "Got exception " + e.getMessage());
	        }
	    }
		return strApps;
	}
}
