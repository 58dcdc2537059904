/*
 * Shows toasts, first cancelling the last toast kept from an instant call so the new message
 * replaces it.
 */
package com.alrofen.another_radio.util;

import android.content.Context;
import android.widget.Toast;

public class ToastUtil {
	private static Toast toast;
	public static void showToast(Context context, String info){
		showToast(context, info, false, true);
	}
	
	public static void showToast(Context context, String info, boolean longDuration, boolean instant){
		cancelToast();
		// Only instant toasts are kept in the field, so a non-instant one cannot be cancelled by
		// later calls.
		if (instant) {
			toast = Toast.makeText(
					context, 
					info,
					longDuration ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
			toast.show();
		} else {
			Toast.makeText(
					context, 
					info,
					longDuration ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
		}
	}
	
	public static void cancelToast(){
		if (toast != null) {
			toast.cancel();
			toast = null;
		}
	}
}
