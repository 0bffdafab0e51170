/*
 * Converts density-independent sizes to pixels and switches a view to software layer rendering;
 * both are static helpers with no shared state.
 */
package com.ralrara.browser.utils;

import android.content.Context;
import android.graphics.Paint;
import android.os.Build;
import android.view.View;

import java.lang.reflect.Method;

public final class DisplayUtils {
	private static final String TAG = DisplayUtils.class.getName();
	
	public static int dip(Context context, int dip)
	{
	    float scale = context.getResources().getDisplayMetrics().density;
	    // Rounds to the nearest pixel: at density 1.5, 16 dip gives 16 * 1.5 + 0.5 = 24.5,
	    // truncated to 24.
	    return (int) (dip * scale + 0.5f);
	}
	
	public static void disableHWAcceleration(View view){
		// Needs DeviceInfoUtil's provider to be set first, since this call sits outside the try
		// block.
		if(DeviceInfoUtil.getOsVersionNumber() >= Build.VERSION_CODES.HONEYCOMB){
			try{
				Method m = view.getClass().getMethod("setLayerType", int.class, Paint.class);
				if (m != null){
					//HW acceleration is enabled only
					//in HONEYCOMB and above
					m.invoke(view, View.LAYER_TYPE_SOFTWARE, null);
				}
			}
			catch (Exception e){
				MLog.e(TAG, "Reflection failed inside setLayerType", e);
			}
		}
	}
}
