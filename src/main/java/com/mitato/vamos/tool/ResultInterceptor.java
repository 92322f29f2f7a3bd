/*
 * Routes activity results to per-call callbacks. forResult hands out a fresh request code, puts it
 * into the intent as an extra and starts the activity; the host's onActivityResult must forward
 * results here, where the matching callback runs once and is dropped. The started activity reads
 * the code back with forExchange, and State keeps it to decide whether setting a result applies.
 */
package com.mitato.vamos.tool;

import android.app.Activity;
import android.content.Intent;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class ResultInterceptor {
	/**
	 * Codes start at 1, as trySetResult and forDoIt treat 0 as "no request code".
	 */
	private static final AtomicInteger codes = new AtomicInteger();
	/**
	 * Static and shared by every activity, keyed by request code.
	 */
	private static final HashMap<Integer, Result> holders = new HashMap<>();
	
	private static final String REQUEST_CODE_CONSTANT = "requestCode";
	
	public static int forResult(final Activity activity, final Intent intent, Result result) {
		final int requestCode = codes.incrementAndGet();
		
		intent.putExtra(REQUEST_CODE_CONSTANT, requestCode);
		activity.startActivityForResult(intent, requestCode);
		// The code is also returned so the caller can match it itself.
		holders.put(requestCode, result);
		
		return requestCode;
	}
	
	public static int forResult(Activity activity, Class<? extends Activity> cls, Result result) {
		return forResult(activity, new Intent(activity, cls), result);
	}
	
	/**
	 * Returns false for codes this class did not issue, so the caller can handle them.
	 */
	public static boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		Result result = holders.get(requestCode);
		
		if (result == null) {
			return false;
		}
		
		result.onActivityResult(requestCode, resultCode, data);
		// Removal happens after the callback, so a callback that throws stays registered.
		holders.remove(requestCode);
		
		return true;
	}
	
	public static int forExchange(Intent intent) {
		// A missing extra yields 0, which is never handed out as a code.
		return intent.getIntExtra(REQUEST_CODE_CONSTANT, 0);
	}
	
	public interface Result {
		void onActivityResult(int requestCode, int resultCode, Intent data);
	}
	
	public static class State {
		private final String code;
		
		private Intent intent;
		private int requestCode;
		
		public State(String code) {
			this.code = code;
		}
		
		/**
		 * Reports a result only when forDoIt saw an intent carrying a code of 1 or more, meaning
		 * the activity was started through forResult; only the result code is set, no data.
		 */
		public boolean trySetResult(Activity activity, int resultCode) {
			if (this.intent != null && this.requestCode >= 1) {
				activity.setResult(resultCode);
				return true;
			}
			
			return false;
		}
		
		public boolean forDoIt(Intent intent) {
			this.intent = intent;
			// Stores the intent and its code; e.g. the third forResult call gives 3 and true,
			// while an intent without the extra gives 0 and false.
			return (this.requestCode = ResultInterceptor.forExchange(intent)) > 0;
		}
	}
}
