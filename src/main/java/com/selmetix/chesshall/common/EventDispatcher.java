/*
 * Static publish-subscribe registry that maps string keys to listener lists. Listeners register
 * per key, and dispatch calls each listener for that key in registration order, passing the key
 * and a payload. All access is serialized on the shared map. dispatch runs listeners synchronously
 * on the caller's thread while holding that lock.
 */
package com.selmetix.chesshall.common;

import java.util.ArrayList;
import java.util.HashMap;

public class EventDispatcher {
	
	public static interface EventListener {
		void onEvent(String key, Object data);
	}

	private EventDispatcher(){}

	private static HashMap<String, ArrayList<EventListener>> sListeners = new HashMap<String, ArrayList<EventListener>>();
	
	/**
	 * Duplicates are not checked, so adding the same listener twice makes it receive each event
	 * twice.
	 */
	public static void addListener(String key, EventListener listener){
		synchronized (sListeners) {
			if(sListeners.containsKey(key)){
				sListeners.get(key).add(listener);
			}else{
				ArrayList<EventListener> callbacks = new ArrayList<EventListener>();
				callbacks.add(listener);
				sListeners.put(key, callbacks);
			}
		}
	}
	
	public static void removeListener(String key, EventListener listener){
		synchronized (sListeners) {
			if(sListeners.containsKey(key)){
				ArrayList<EventListener> callbacks = sListeners.get(key);
				// Removes one occurrence; a list that becomes empty stays mapped to the key.
				callbacks.remove(listener);
			}
		}
	}
	
	public static void removeListener(String key){
		synchronized (sListeners) {
			if(sListeners.containsKey(key)){
				sListeners.remove(key);
			}
		}
	}
	
	/**
	 * Listeners run under the map lock on the calling thread. A listener must not add or remove
	 * listeners for the key being dispatched, because that would change the list during iteration.
	 */
	public static void dispatch(String key, Object data){
		synchronized (sListeners) {
			if(sListeners.containsKey(key)){
				ArrayList<EventListener> callbacks = sListeners.get(key);
				for(EventListener callback : callbacks){
					callback.onEvent(key, data);
				}
			}
		}
	}
	
	public static void dispatch(String key){
		dispatch(key, null);
	}
	
}
