/*
 * Chooses a location provider and reads its last known fix through the activity's LocationManager.
 * getLastKnownLocation falls back to getBestLocationProvider with the default criteria when no
 * provider is given. Permission and unknown-provider failures are logged, and the caller gets
 * null.
 */
package com.ralrara.browser.utils;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;

import com.ralrara.browser.core.MainActivity;

public final class LocationUtils
{
	private static final String TAG = LocationUtils.class.getName();

	/**
	 * Without criteria, uses the defaults below. Only enabled providers are considered, so the
	 * result can be null.
	 */
	public static String getBestLocationProvider(MainActivity context, Criteria c)
	{
		MLog.enable(TAG);
		LocationManager locMgr = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
		final Criteria criteria;
		if(c != null)
			criteria = c;
		else
			criteria = getDefaultLocationProviderCriteria();

		String provider = locMgr.getBestProvider(criteria, true);
		MLog.i(TAG, "getBestLocationProvider: ", provider);
		return provider;
	}

	private static Criteria getDefaultLocationProviderCriteria()
	{
		// debug
		MLog.enable(TAG);

		Criteria criteria = new Criteria();
		try {

			criteria.setAccuracy(Criteria.ACCURACY_FINE);

			// medium power consumption
			criteria.setPowerRequirement(Criteria.POWER_MEDIUM);

			// We are not interested in setting these to true for basic location services
			criteria.setAltitudeRequired(false);
			criteria.setBearingRequired(false);
			criteria.setSpeedRequired(false);
			// Allows providers that may incur cost, such as network-assisted fixes.
			criteria.setCostAllowed(true);
		} catch (Exception e) {
			MLog.e(TAG, "Exception: ", e);
		}
		return criteria;
	}

	public static Location getLastKnownLocation (MainActivity context, String provider)
	{
		// debug
		MLog.enable(TAG);
		Location location = null;

		// A null provider from the lookup still reaches getLastKnownLocation, and the exception it
		// throws is caught below.
		if(provider == null)
			provider = getBestLocationProvider(context, null);

		LocationManager locMgr = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
		try
		{
			// On either caught exception, location stays null.
			location = locMgr.getLastKnownLocation (provider);
		}
		catch (SecurityException e)
		{
			// Missing android.manifest.ACCESS_FINE_LOCATION or android.manifest.ACCESS_COARSE_LOCATION permissions.
			MLog.w(TAG, "Security Exception getting last known location, no permission for specified provider: ", provider);
		}
		catch (IllegalArgumentException e)
		{
			// Provider does not exist or permissions prevented it from being listed.
			MLog.w(TAG, "IllegalArgumentsException getting last known location, provider '" + provider + "' non-existent (check permissions): ", e);
		}

		return location;
	}
}
