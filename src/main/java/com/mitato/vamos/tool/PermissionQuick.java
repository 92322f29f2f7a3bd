/*
 * Checks runtime permissions and, if any is missing, requests all of them at once, returning
 * whether every one was already granted.
 */
package com.mitato.vamos.tool;

import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.mitato.vamos.main.MainTool;

public class PermissionQuick extends MainTool {
	public static boolean checkRequest(Activity context, int requestCode, String... permissions) {
		// Granted is 0 and denied is -1, so the sum stays 0 only when all are granted; e.g. one
		// denied of three gives -1.
		int sum = 0;
		
		for (String permission : permissions) {
			sum += ContextCompat.checkSelfPermission(context, permission);
		}
		
		if (sum != PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(context, permissions, requestCode);
		}
		
		return sum == PackageManager.PERMISSION_GRANTED;
	}
}
