/*
 * Overlays a clock at the bottom-left and a battery percentage at the bottom-right of a
 * FrameLayout. The constructor adds both views. start clears them, begins a clock update that
 * requeues itself through a Handler, and registers for battery broadcasts. unregister stops both,
 * so it must come after start. The Handler is created in start on the calling thread's Looper, and
 * the clock updates run there.
 */
package com.dormevex.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.FrameLayout.LayoutParams;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.Date;

public class InfoViews 
{
	private Handler handler;
	private TextView timeView;
	private TextView batteryView;
	/**
	 * -1 means there is no reading yet, and updateBattery shows nothing until a valid level
	 * arrives.
	 */
	private int batteryLevel = -1;
	private BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!action.equals(Intent.ACTION_BATTERY_CHANGED))
				return;
			// Broadcasts with no battery present or an unknown status are ignored, and the last
			// shown value stays.
			if (!intent.getBooleanExtra(BatteryManager.EXTRA_PRESENT, false))
				return;
			if (intent.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN) == BatteryManager.BATTERY_STATUS_UNKNOWN)
				return;
			
			int rawLevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
			int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
			
			// For example, level 45 on scale 50 gives 90. A missing level with the default scale
			// of 100 gives -1, which updateBattery skips.
			batteryLevel = (int)(((float)rawLevel * 100.0f) / (float)scale);
			updateBattery();
		}
	};
	private DateFormat timeFormat = null;
	
	public InfoViews(Context context, float density, FrameLayout rootView)
	{
		timeFormat =android.text.format.DateFormat.getTimeFormat(context);
		timeView = new TextView(context);
		timeView.setGravity(Gravity.LEFT);
		timeView.setTextColor(Color.argb(0xE0, 192, 192, 192));
		batteryView = new TextView(context);
		batteryView.setGravity(Gravity.RIGHT);
		batteryView.setTextColor(Color.argb(0xE0, 192, 192, 192));
		
		// On displays with rounded corners, both labels are inset by 16 dp, converted to pixels by
		// density.
		boolean roundedDisplay = EmuEnvironment.hasRoundedCornersDisplay(context);
		
		LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params.gravity = Gravity.BOTTOM|Gravity.LEFT;
		if (roundedDisplay)
			params.leftMargin = (int)(16 * density);
		rootView.addView(timeView, params);
		
		params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params.gravity = Gravity.BOTTOM|Gravity.RIGHT;
		if (roundedDisplay)
			params.rightMargin = (int)(16 * density);
		rootView.addView(batteryView, params);
	}
	
	public void unregister(Context context)
	{
		context.unregisterReceiver(batteryReceiver);
		handler.removeCallbacksAndMessages(null);
	}
	
	private void updateTime()
	{
		timeView.setText(timeFormat.format(new Date()));
		// Each update queues the next one 5 seconds later, until unregister stops the loop.
		handler.sendMessageDelayed(new Message(), 5000);
	}
	
	public void start(Context context)
	{
		handler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				updateTime();
			}
		};
		
		// Clears the labels so that text from a previous start is not shown before fresh values
		// arrive.
		timeView.setText("");
		batteryView.setText("");
		
		updateTime();
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_BATTERY_CHANGED);
		context.registerReceiver(batteryReceiver, filter);
	}

	public void setViewsVisibility(int visibility) {
		timeView.setVisibility(visibility);
		batteryView.setVisibility(visibility);
	}

	private void updateBattery() {
		if (batteryLevel != -1)
			batteryView.setText(batteryLevel + "%");
	}
}
