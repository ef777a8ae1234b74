/*
 * Registers and unregisters a remote control client with AudioManager through reflection. The
 * static initializer looks up both AudioManager methods once, using the client class supplied by
 * RemoteControlClientCompat. If any lookup fails, available stays false and both public methods
 * return without doing anything.
 */
package com.mibera.whitenoise;

import android.media.AudioManager;
import android.util.Log;

import java.lang.reflect.Method;

public class RemoteControlHelper {
	
	private static Method registerMethod, unregisterMethod;
	private static boolean available = false;
	
	static {
		try {
			// Any of the four caught exceptions leaves both methods unset. The available flag is
			// what keeps the later invoke calls from using them.
			Class<?> cls = RemoteControlClientCompat.getActualRemoteControlClientClass(RemoteControlHelper.class.getClassLoader());
			registerMethod = AudioManager.class.getMethod("registerRemoteControlClient", cls);
			unregisterMethod = AudioManager.class.getMethod("unregisterRemoteControlClient", cls);
			available = true;
			
		} catch (ClassNotFoundException e) {	
			available = false;
			
		} catch (NoSuchMethodException e) {	
			available = false;
			
		} catch (IllegalArgumentException e) {			
			available = false;
			
		} catch (SecurityException e) {
			available = false;
		} 
	}
	
	
	public static void registerRemoteControlClient(AudioManager audioManager, RemoteControlClientCompat remoteControlClient){
		if (!available){ return; }
		try{			
			// The real client object is unwrapped from the compat wrapper. Invocation failures are
			// logged and swallowed, so the caller never sees an exception.
			registerMethod.invoke(audioManager, remoteControlClient.getActualRemoteControlClientObject());
			
		} catch (Exception e){
			Log.e("RemoteControlHelper", e.getMessage(), e);
		}
	}
	
	
	public static void unregisterRemoteControlClient(AudioManager audioManager, RemoteControlClientCompat remoteControlClient){
		if (!available){ return; }
		try{
			unregisterMethod.invoke(audioManager, remoteControlClient.getActualRemoteControlClientObject());
			
		} catch (Exception e){
			Log.e("RemoteControlHelper", e.getMessage(), e);
		}
	}

}
