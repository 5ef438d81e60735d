/*
 * Starts or stops the XMobiSense service on broadcasts by retargeting the received intent, action
 * included, at the service. Consent is either the stored flag or the static disclaimer flag;
 * without consent only boot completion starts it.
 */
package fr.elnovan.XMobiSense;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.Toast;

public class PhoneActivityReceiver extends BroadcastReceiver {
	
	@Override
	public void onReceive(Context c,Intent i) {
		
	SharedPreferences settings = c.getSharedPreferences("XMobiSense", Context.MODE_PRIVATE);
	boolean check= settings.getBoolean("Xmobisense_conditions", false);
	i.setClass(c, XMobiSense.class);	// the service intents below name the service

	if (check || XMobiSense._Disclaimer) {
			
  		// A shutdown stops the service only while it is flagged as on; every other action starts
  		// it.
  		if (i.getAction().equalsIgnoreCase("android.intent.action.ACTION_SHUTDOWN") && XMobiSense._XMobiSenseON){
			c.stopService(i);
		
  		} else{
  			 c.startService(i);

		}
	}

		// Runs even without consent; with consent, a boot makes this a second start after the one
		// above.
		if (i.getAction().equalsIgnoreCase("android.intent.action.BOOT_COMPLETED")){
	  			c.startService(i);       // Start Service after boot
   				Toast.makeText(c, "Boot Completed", Toast.LENGTH_LONG).show();}
		
	}
		
}
