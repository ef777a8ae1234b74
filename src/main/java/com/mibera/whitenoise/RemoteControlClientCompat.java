/*
 * Wraps a RemoteControlClient built from a PendingIntent. It exposes the raw object for
 * registration elsewhere and a metadata editor whose putBitmap calls chain before one apply.
 */
package com.mibera.whitenoise;

import android.app.PendingIntent;
import android.graphics.Bitmap;
import android.media.RemoteControlClient;

/**
 * Wraps android.media.RemoteControlClient, which gives the lock screen its artwork.
 * RemoteControlHelper registers the wrapped object with the AudioManager.
 */
@SuppressWarnings("deprecation")
public class RemoteControlClientCompat {

	private final RemoteControlClient actualRemoteControlClient;

	/**
	 * The class is loaded by name through the given loader, which throws ClassNotFoundException
	 * when the class is absent.
	 */
	public static Class<?> getActualRemoteControlClientClass(ClassLoader classLoader) throws ClassNotFoundException {
		return classLoader.loadClass("android.media.RemoteControlClient");
	}

	public RemoteControlClientCompat(PendingIntent pendingIntent) {
		actualRemoteControlClient = new RemoteControlClient(pendingIntent);
	}

	public Object getActualRemoteControlClientObject() {
		return actualRemoteControlClient;
	}

	/**
	 * startEmpty is passed through unchanged; each call gives a new editor whose changes take
	 * effect only on apply.
	 */
	public MetadataEditorCompat editMetadata(boolean startEmpty) {
		return new MetadataEditorCompat(actualRemoteControlClient.editMetadata(startEmpty));
	}

	/**
	 * Not static, so each editor is tied to the client that created it.
	 */
	public class MetadataEditorCompat {
		private final RemoteControlClient.MetadataEditor actualMetadataEditor;

		private MetadataEditorCompat(RemoteControlClient.MetadataEditor actualMetadataEditor) {
			this.actualMetadataEditor = actualMetadataEditor;
		}

		public MetadataEditorCompat putBitmap(int key, Bitmap bitmap) {
			actualMetadataEditor.putBitmap(key, bitmap);
			return this;
		}

		public void apply() {
			actualMetadataEditor.apply();
		}
	}
}
