/*
 * Small helpers: RequestHolder gathers OkHttp calls so they can be cancelled together, and
 * runSafety runs code, logging any throwable instead of passing it on.
 */
package com.mitato.vamos.tool;

import android.util.Log;

import com.mitato.vamos.activity.Txt;

import java.util.HashSet;
import java.util.Set;

import okhttp3.Call;

public class Tool {
	public static class RequestHolder extends Tool {
		private final Set<Call> calls = new HashSet<>();
		
		public void add(Call call) {
			// Null is ignored; the set holds each call once and cancelAll leaves it filled.
			if (call != null) {
				this.calls.add(call);
			}
		}
		
		public void cancelAll() {
			for (Call call : this.calls) {
				call.cancel();
			}
		}
	}
	
	public static void runSafety(Runnable runnable) {
		try {
			runnable.run();
		} catch (Throwable t) {
			Log.e("Tool.runSafety", Txt.des(t));
		}
	}
}
