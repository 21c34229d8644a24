/*
 * Passes ROM opening and closing straight to GbaEngine and creates the notification channel; the
 * Service itself accepts no binding.
 */
package com.dormevex.common;

import android.annotation.SuppressLint;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.dormevex.engine.GbaEngine;
import com.solvivan.gba.gameboyadvancedemulator.R;

/**
 * Opens and closes the ROM in the engine for the emulator screen. syncAction is broadcast after each
 * auto save.
 */
public class EmuService extends Service {
	public static final String syncAction = "com.dormevex.common.EmuService.SYNC";
	private static final String CHANNEL_ID = "emulator";

	public static boolean openROM(Context appContext, String romPath, String saveDir) {
		// appContext is unused, and the engine's result is returned unchanged.
		return GbaEngine.openROM(romPath, saveDir);
	}

	public static void closeROM(Context context) {
		GbaEngine.closeROM();
	}

	/**
	 * The version check lives in EmuEnvironment, where lint cannot see it, hence the suppression;
	 * NotificationChannel exists only from API 26.
	 */
	@SuppressLint("NewApi")
	public static void createNotificationChannel(Context context) {
		if (!EmuEnvironment.isOreoOrLater()) return;
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Low importance keeps the channel's notifications silent, and calling again with the same
		// id does not add a second channel.
		manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, context.getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means no client can bind to this service.
		return null;
	}
}
