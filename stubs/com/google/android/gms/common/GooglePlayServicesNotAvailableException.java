// Stand-in for the device service's "not available" failure, thrown by the AdvertisingIdClient stand-in.
package com.google.android.gms.common;

public class GooglePlayServicesNotAvailableException extends Exception {

	public final int errorCode;

	public GooglePlayServicesNotAvailableException(int errorCode) {
		this.errorCode = errorCode;
	}
}
