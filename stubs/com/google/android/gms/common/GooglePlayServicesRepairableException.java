// Stand-in for the device service's "repairable" failure, which callers of AdvertisingIdClient catch.
package com.google.android.gms.common;

public class GooglePlayServicesRepairableException extends Exception {
}
