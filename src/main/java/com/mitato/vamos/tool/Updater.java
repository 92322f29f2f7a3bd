/*
 * Caches models by id and notifies per-id callbacks on the main thread when an item arrives or
 * changes. requestItem registers a callback and either posts the cached item or asks the Loader to
 * fetch it; items reach callbacks through updateItem, which stores the item and posts it to every
 * callback for its id. get can fall back to a DatabaseInterceptor, and Node lets one callback
 * request many ids once each.
 */
package com.mitato.vamos.tool;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.mitato.vamos.main.MainModel;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

public class Updater<T extends MainModel> {
	/**
	 * Shared by all Updater instances, so every callback runs on the main thread.
	 */
	private static final Handler globalQueueUpdater = new Handler(Looper.getMainLooper());
	
	/**
	 * A key mapped to null marks an id requested but not yet loaded, so a second request does not
	 * call the loader again.
	 */
	private final HashMap<Integer, T> items = new HashMap<>();
	private final HashMap<Integer, Set<Callback<T>>> callbacks = new HashMap<>();
	
	private Loader loader = null;
	private DatabaseInterceptor<T> databaseInterceptor = null;
	
	public final synchronized Callback<T> requestItem(Integer id, Callback<T> callback) {
		T item = this.items.get(id);
		
		Set<Callback<T>> callbackSet = this.callbacks.get(id);
		
		if (callbackSet == null) {
			this.callbacks.put(id, callbackSet = new HashSet<>());
		}
		
		callbackSet.add(callback);
		
		if (item == null) {
			if (!this.items.containsKey(id) && this.loader != null) {
				this.loader.onExecute(id);
			}
			
			// Recording the pending id also puts it into getIds, so synchronize will ask for it
			// again.
			items.put(id, null);
		} else {
			// Even a cached item is posted rather than called directly, so the callback runs later
			// on the main thread, not inside this call.
			onUpdateInQueue(callback, item);
		}
		
		return callback;
	}
	
	public final synchronized Callback<T> removeCallback(Callback<T> callback) {
		// The callback leaves every id's set; empty sets stay in the map.
		for (Set<Callback<T>> cal : this.callbacks.values()) {
			cal.remove(callback);
		}
		
		return callback;
	}
	
	public final synchronized void setLoader(Loader loader) {
		Log.d(this.getClass().getName(), "Loader added!");
		
		this.loader = loader;
		loader.onInit();
	}
	
	public final synchronized T removeItem(Integer itemId) {
		// Dropping the item also drops the pending marker, so a later requestItem calls the loader
		// again; callbacks for the id stay registered.
		return this.items.remove(itemId);
	}
	
	public final synchronized void updateItem(T item, boolean reload) {
		// With reload true the loader is asked to fetch the item again even though it was just
		// stored.
		this.items.put(item.getId(), item);
		
		if (reload && this.loader != null) {
			this.loader.onExecute(item.getId());
		}
		
		Set<Callback<T>> callbackSet = this.callbacks.get(item.getId());
		
		if (callbackSet == null) {
			return;
		}
		
		for (Callback<T> callback : new HashSet<>(callbackSet)) {
			onUpdateInQueue(callback, item);
		}
	}
	
	public final synchronized void updateItem(T item) {
		updateItem(item, true);
	}
	
	public final synchronized void clearCallbacks() {
		this.callbacks.clear();
	}
	
	public final synchronized void synchronize() {
		if (loader == null) {
			return;
		}
		
		// Every known id is asked for again, including ids still pending with a null value.
		for (Integer id : getIds()) {
			loader.onExecute(id);
		}
	}
	
	public void setDatabaseInterceptor(DatabaseInterceptor<T> databaseInterceptor) {
		this.databaseInterceptor = databaseInterceptor;
	}
	
	public final synchronized T get(int id) {
		T item = this.items.get(id);
		
		if (item != null) {
			return item;
		}
		
		if (this.databaseInterceptor == null) {
			return null;
		}
		
		try {
			// requireNonNull turns a null from the interceptor into an exception, so both
			// not-found forms fall to the catch and return null.
			item = Objects.requireNonNull(this.databaseInterceptor.get(id));
			// A database hit is cached and posted to callbacks, and the loader is asked for a
			// fresh copy.
			updateItem(item, true);
			
			return item;
		} catch (Throwable t) {
			// if item not found
		}
		
		return null;
	}
	
	public final synchronized Set<Integer> getIds() {
		// This is the map's live key set, not a copy, so callers see later changes and read it
		// outside the lock.
		return this.items.keySet();
	}
	
	/**
	 * The old callback leaves all ids, not only id.
	 */
	public static <T extends MainModel> Callback<T> replaceCallback(Updater<T> updater, Callback<T> oldCallback, int id, Callback<T> newCallback) {
		updater.removeCallback(oldCallback);
		updater.requestItem(id, newCallback);
		
		return newCallback;
	}
	
	private synchronized static <T extends MainModel> void onUpdateInQueue(Callback<T> callback, T item) {
		globalQueueUpdater.postDelayed(() -> callback.onUpdate(item), 0);
	}
	
	public interface DatabaseInterceptor<T> {
		T get(int id);
	}
	
	public interface Callback<T extends MainModel> {
		void onUpdate(T item);
	}
	
	public interface Loader {
		void onInit();
		void onExecute(int id);
	}
	
	public static class Node<T extends MainModel> {
		private final HashSet<Integer> requested = new HashSet<>();
		private final Callback<T> callback;
		private final Updater<T> updater;
		
		public Node(Updater<T> updater, Callback<T> callback) {
			this.callback = callback;
			this.updater = updater;
		}
		
		/**
		 * Each id is registered once per Node; every call then reads the current value, which
		 * stays null until an item arrives.
		 */
		public T get(int id) {
			if (!this.requested.contains(id)) {
				this.updater.requestItem(id, this.callback);
				this.requested.add(id);
			}
			
			return this.updater.get(id);
		}
	}
}
