/*
 * Reacts to Bluetooth adapter state broadcasts by showing or hiding the Bluetooth dialogs. It also
 * re-enables the logbook service when it was disabled for reason 1.
 */
package com.milerel.logbook.service.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.milerel.logbook.service.LogbookService;
import com.milerel.logbook.service.SettingsStore;
import com.milerel.logbook.util.Logger;

public class BluetoothStateReceiver extends BroadcastReceiver {
	
	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();
		
        if ((action != null) && action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
        	// A missing extra yields ERROR, which matches no case, so nothing happens;
        	// STATE_TURNING_OFF is ignored as well.
        	final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
        	        	
            switch (state) {
	            case BluetoothAdapter.STATE_OFF:
	        		Logger.logDebug("Bluetooth turned off");            	
	            	// The off dialog is shown only while the service is enabled in settings.
	            	if (SettingsStore.isServiceEnabled()) {
		        		LogbookService.showDialog(201);
	            	}
	                break;
	
	            case BluetoothAdapter.STATE_ON:
	        		Logger.logDebug("Bluetooth turned [back] on");            	
	        		LogbookService.hideDialog(201);
	        		LogbookService.hideDialog(207);
	        		// Only disable reason 1 triggers re-enabling; other reasons leave the service
	        		// off.
	        		if (SettingsStore.getDisableReason() == 1) {
						LogbookService.enable();
						LogbookService.sendTextAction(101, null);
	        		}
	                break;
	
	            case BluetoothAdapter.STATE_TURNING_ON:
	        		LogbookService.hideDialog(201);
	        		// While Bluetooth is turning on, dialog 207 replaces 201 until STATE_ON hides
	        		// both.
	        		LogbookService.showDialog(207);
	        		Logger.logDebug("Bluetooth turning on...");            	
	                break;
            }
        }
	}
}
