/*
 * Keeps one object of type V per native context id, read from getAlienContext on each call; an id
 * of 0 is rejected, getInstance returns null when nothing is stored, and putInstance refuses to
 * replace an existing entry.
 */
package com.renvaren.tgv.lib;

import java.util.Hashtable;

public class TGVInstanceManager<V> {

	private Hashtable<Integer,V> instanceMap = new Hashtable<Integer, V>();
	
	private static native int getAlienContext();

	public V getInstance() throws TGVRuntimeException {
        int context = getAlienContext();
		if(context == 0){
            throw new TGVRuntimeException("Thread context error");
		};
		V instance = instanceMap.get(context);
		return instance;
	}

	public void putInstance(V object) throws TGVRuntimeException {
        int context = getAlienContext();
        if(context == 0 || instanceMap.get(context) != null){
            throw new TGVRuntimeException("Thread context error");
        };
        instanceMap.put(context, object);
	}

	public void removeInstance() {
	    int context = getAlienContext();
	    if(context == 0){
	        throw new TGVRuntimeException("Thread context error");
        };
        instanceMap.remove(context);
	}
}
