package com.mitato.vamos.tool;

import android.content.Context;
import android.widget.Toast;

import com.mitato.vamos.main.MainTool;

public class Notify extends MainTool {
	public static void throwable(Context context, java.lang.Throwable t) {
		// Throwable here is MainTool's nested class, not java.lang.Throwable, which the parameter
		// names in full.
		Toast.makeText(context, Throwable.getString(t), Toast.LENGTH_LONG).show();
	}
}
