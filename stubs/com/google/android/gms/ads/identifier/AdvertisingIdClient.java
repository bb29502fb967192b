// Stand-in for the device's advertising ID service: the ID and the limit-ad-tracking flag are
// read from Settings.Secure ("advertising_id", "limit_ad_tracking").
package com.google.android.gms.ads.identifier;

import android.content.Context;
import android.provider.Settings;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;

public class AdvertisingIdClient {

	public static final class Info {
		private final String id;
		private final boolean limitAdTracking;

		public Info(String id, boolean limitAdTracking) {
			this.id = id;
			this.limitAdTracking = limitAdTracking;
		}

		public String getId() {
			return id;
		}

		public boolean isLimitAdTrackingEnabled() {
			return limitAdTracking;
		}
	}

	/** Throws GooglePlayServicesNotAvailableException when the device has no ID, as without the service. */
	public static Info getAdvertisingIdInfo(Context context)
			throws IOException, GooglePlayServicesNotAvailableException, GooglePlayServicesRepairableException {
		String id = Settings.Secure.getString(context.getContentResolver(), "advertising_id");
		if (id == null) {
			throw new GooglePlayServicesNotAvailableException(1);
		}
		return new Info(id, Settings.Secure.getInt(context.getContentResolver(), "limit_ad_tracking", 0) != 0);
	}
}
