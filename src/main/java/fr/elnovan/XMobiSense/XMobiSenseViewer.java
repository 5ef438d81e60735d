/*
 * Shows a live dashboard of the phone's radio state, read from static fields that the XMobiSense
 * service keeps, and estimates transmit power and a SAR figure from it. onCreate asks for
 * permissions, shows the licence dialog once per app version, starts the service, then runs update
 * every 500 ms through a self-reposting Handler task that onStop, onResume and onDestroy cancel or
 * requeue. update keeps the previous byte count and time in fields to turn traffic counters into
 * bit rates, and handover compares the cell id with the one seen last. The options menu opens the
 * Location and Timer screens.
 */
package fr.elnovan.XMobiSense;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.TrafficStats;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class XMobiSenseViewer extends Activity {

	static protected long mobilerxbytes,totalrxbytes;
	/**
	 * Transmit byte counters read from TrafficStats on each refresh.
	 */
	static protected long mobiletxbytes,totaltxbytes;
	/**
	 * Cell id seen at the last refresh; handover compares it with the service's current one.
	 */
	static protected long cellid;
  
	/**
	 * Previous mobile transmit byte count, subtracted from the new reading to get the mobile bit
	 * rate.
	 */
	protected long oldmobilebytestx=0;

	protected long oldtotalbytestx=0;
	/**
	 * Time of the previous refresh in epoch milliseconds; starting at 0 makes the first rate
	 * divide by the whole epoch span, so it comes out near zero.
	 */
	protected long olddate=0;

	/**
	 * Estimated transmit power in dBm and its position on the 62-step transmit bar.
	 */
	protected double PowTx=0,Scale=0;
	/**
	 * Whether the last known network type was 2G (EDGE or GPRS); it stays as it was when the type
	 * is unknown or not listed in update's switch.
	 */
	protected boolean _2g=true;
	/**
	 * Estimated SAR in W/kg, 0 when idle and at most 1.0 at the power cap.
	 */
	protected double sar=0;

	
	private static final String TAG = "XMobiSense_Activity";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Permissions are only requested here and the answer is not awaited, so the first refresh
		// may run before the user replies.
		ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
		
		//First call EULA
       SimpleEula eula = new SimpleEula(this);
        eula.show();
		
        // Starts the service whose static fields every refresh reads.
        startService(new Intent(this, XMobiSense.class));
        
        // The layout must be set before update and maj look up their views.
        setContentView(R.layout.main);    

        final ViewFlipper Flipper = (ViewFlipper)findViewById(R.id.Flipper); 
		Flipper.showNext();

        // Seeding with the current cell id keeps handover from reporting a change on the first
        // refresh.
        cellid=XMobiSense._gsmlocationcid;
       
        update();       
         
        maj();

      	// Removing first keeps a single refresh task queued.
      	handler.removeCallbacks(updateTimeTask);
    	handler.postDelayed(updateTimeTask, 500);           
        
	}
	

	/**
	 * Rebuilds every widget from the service's static fields and TrafficStats. The rate, power and
	 * SAR figures depend on the previous call's byte count and time stored in fields, so calls
	 * rely on the Handler spacing them out.
	 */
	private void update() {

	   float x = XMobiSense._fAcceleration[0]; 
	   float y = XMobiSense._fAcceleration[1];
	   float z = XMobiSense._fAcceleration[2];

	   // Magnitude of the acceleration vector, e.g. (3, 4, 0) gives 5.
	   float accel = (float) Math.sqrt(Math.pow(x,2)+Math.pow(y,2)+Math.pow(z,2));
       
        TelephonyManager tm = (TelephonyManager) getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
        
        final TextView heure=(TextView)findViewById(R.id.heure);
        final TextView version=(TextView)findViewById(R.id.version);
        final TextView imei=(TextView)findViewById(R.id.imei);
        final TextView accelerometre=(TextView)findViewById(R.id.accelerometre);
        final TextView type=(TextView)findViewById(R.id.type);
		final TextView operator=(TextView)findViewById(R.id.operator);
		final TextView lac_cid=(TextView)findViewById(R.id.laccid);
		final TextView wifi=(TextView)findViewById(R.id.Wifi);
		final TextView gps=(TextView)findViewById(R.id.gps);
		final TextView method_provider=(TextView)findViewById(R.id.provider);
		final TextView progressrx=(TextView)findViewById(R.id.datarx);
		final TextView progresstx=(TextView)findViewById(R.id.datatx);
		

       Date date = new Date(System.currentTimeMillis());
       
       SimpleDateFormat formatdate = new SimpleDateFormat("dd.MM.yyyy '-' HH:mm:ss ");       
       NumberFormat format_GPS = new DecimalFormat("#0.00000");
       
       NumberFormat format_accel = new DecimalFormat("#0.00");
       
       NumberFormat format_dB = new DecimalFormat("#0");
       
       
       maj();
       
       
       // ---- BEGIN OF WIFI UPDATE ----
       if (XMobiSense._bWifing) {wifi.setText(format_dB.format(XMobiSense._iWifiSignalStrength)+" dBm ");
	   } else {wifi.setText("None");}
	   // ---- END OF WIFI UPDATE ----
       
       
       version.setText(XMobiSense._apkname);

       type.setText(XMobiSense._NetworkTypeName+" ");       
      
       heure.setText(formatdate.format(date));
       accelerometre.setText( format_accel.format(x)+" - "+format_accel.format(y)+" - "+format_accel.format(z)+ " // " + format_accel.format(accel));       
       
      // ---- BEGIN OF SERVICESTATE UPDATE ----
       if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
           // Without READ_PHONE_STATE the refresh stops here, so the IMEI, location, traffic,
           // power and SAR views keep their previous text and the stored byte count and time are
           // not advanced.
           return;
       }
       imei.setText(tm.getDeviceId());
	   method_provider.setText(XMobiSense._locationProvider);
	   operator.setText(XMobiSense._NetworkOperatorName);
       lac_cid.setText(XMobiSense._gsmlocationlac+" - "+XMobiSense._gsmlocationcid);
	   gps.setText(format_GPS.format(XMobiSense._fLocation[0])+" - "+format_GPS.format(XMobiSense._fLocation[1])+" - "+format_GPS.format(XMobiSense._fLocation[2]));
      // ---- END OF SERVICESTATE UPDATE ----
       
            
       // ---- BEGIN OF DATA TRAFFIC UPDATE ----
       progressrx.setText(TrafficStats.getMobileRxBytes()+" octets - "+TrafficStats.getTotalRxBytes()+" octets ");
       progresstx.setText(TrafficStats.getMobileTxBytes()+" octets - "+TrafficStats.getTotalTxBytes()+" octets ");

		long Date = new Date().getTime();
       
       	totaltxbytes = TrafficStats.getTotalTxBytes();
       	mobiletxbytes = TrafficStats.getMobileTxBytes();
       	// Mobile upload rate in bit/s: bytes times 8 times 1000 over elapsed ms; e.g. 3000 bytes
       	// in 500 ms gives 48000.
       	long debitmobiletx = 1000*8*(mobiletxbytes-oldmobilebytestx)/(Date-olddate);
       // Rate in steps of 12000 bit/s plus one, so the log10 below never sees zero: 48000 gives 5,
       // and 0 gives 1.
       long diffmobiletx=debitmobiletx/12000+1;
       	// Total upload rate minus the mobile one, shown as the Wi-Fi rate.
       	long debitwifitx= 1000*8*(totaltxbytes-oldtotalbytestx)/(Date-olddate)-debitmobiletx;
       
       	
       // Stored for the next call's differences.
       olddate=Date;
		oldmobilebytestx = mobiletxbytes;
		oldtotalbytestx = totaltxbytes;

       final ProgressBar progress_rx = (ProgressBar) findViewById(R.id.progress_rx);
       // Both bars span 62 steps; adding 113 to the received dBm maps -113 to 0 and -51 to 62,
       // e.g. -85 dBm to 28.
       progress_rx.setMax(62);
       final ProgressBar progress_tx = (ProgressBar) findViewById(R.id.progress_tx);
       progress_tx.setMax(62);
    
       // Compute the 'progress bar' value.
 	   int progression_rx = Math.round((XMobiSense._iPhoneSignalStrength+113));
 	  
 	   // Set the 'progress bar' value.
 	   progress_rx.setProgress(progression_rx);

 	   // Set the 'progress bar' secondary progress value.
 	   progress_rx.setSecondaryProgress(progression_rx);
 	   
 	   TextView powrx=(TextView)findViewById(R.id.pow_rx);
 	   powrx.setText("Rx Power : "+format_dB.format(XMobiSense._iPhoneSignalStrength)+" dBm ");
 	    
 	  // Transmit bar reference: 62 while transmitting, 42 otherwise; the SAR bar is measured down
 	  // from it.
 	  int progression_tx=0;
 	 
 	   			   
 	  
 	   // Each case from HSPAP to EVDO_A falls through to the UMTS block after marking the network
 	   // as not 2G; UNKNOWN and unlisted types leave PowTx, Scale and _2g as they were.
 	   switch (XMobiSense._NetworkType) {
 	   
 	   	case TelephonyManager.NETWORK_TYPE_UNKNOWN:
 	   		break;
 	   	case TelephonyManager.NETWORK_TYPE_HSPAP : _2g=false;
		case TelephonyManager.NETWORK_TYPE_LTE: _2g=false;
		case TelephonyManager.NETWORK_TYPE_HSPA: _2g=false;
		case TelephonyManager.NETWORK_TYPE_HSDPA: _2g=false;
 	   	case TelephonyManager.NETWORK_TYPE_HSUPA: _2g=false;
		case TelephonyManager.NETWORK_TYPE_1xRTT: _2g=false;
		case TelephonyManager.NETWORK_TYPE_CDMA: _2g=false;
		case TelephonyManager.NETWORK_TYPE_EVDO_0:
 	   	case TelephonyManager.NETWORK_TYPE_EVDO_A: _2g=false;
 	// gros pb d'adaptation de puissance en EVDO - Pas de fonction d'adaptation simple efficace
		case TelephonyManager.NETWORK_TYPE_UMTS :  _2g=false;
 	   			// 3G/4G estimate capped at 24 dBm: -85 dBm received with diffmobiletx 5 gives 85 -
 	   			// 100 + 7 = -8 dBm, and Scale 41.
 	   			PowTx=Math.min( -XMobiSense._iPhoneSignalStrength-100+Math.round(10*Math.log10(diffmobiletx)),24);
 	   			Scale=49+PowTx;// 49 corresponds to 62-13
 	   			break;
 	   	
 	   	case TelephonyManager.NETWORK_TYPE_EDGE:
 	   	case TelephonyManager.NETWORK_TYPE_GPRS: _2g=true;	   		
 	   		// 2G estimate capped at 33 dBm: -85 dBm received with diffmobiletx 1 gives 25 dBm, and
 	   		// Scale 34.
 	   		PowTx=Math.min(-XMobiSense._iPhoneSignalStrength-60+Math.round(10*Math.log10(diffmobiletx)),33);
 	   		Scale=9+PowTx;
 	   	break;
 	   }
 	   
 	   TextView powtx=(TextView)findViewById(R.id.pow_tx);
 	   
 	   // A call or any data activity counts as transmitting.
 	   boolean transmitting=XMobiSense._bCalling || XMobiSense._dataactivity;
 	     
 	   // Compute the 'progress bar' value.  	   
 	   if (transmitting) {
 		   powtx.setText("Tx Power : "+format_dB.format(PowTx)+" dBm ");
		   // sar is 10 to the power of (PowTx minus the cap) over 10, so it reaches 1.0 at the
		   // cap; e.g. 3G at -8 dBm gives about 0.0006.
		   if (_2g) {Scale=PowTx+9;sar=Math.pow(10,(PowTx-33)/10);progression_tx=62;} 
			else {Scale=PowTx+49;sar=Math.pow(10,(PowTx-24)/10);progression_tx=62;}
		   } else { 
			powtx.setText("Tx Power : None ");
			// Idle values put the transmit bar at 0 in both branches.
			if (_2g) {PowTx=-9;Scale=PowTx+9;sar=0;progression_tx=42;}
			else {PowTx=-49;Scale=PowTx+49;sar=0;progression_tx=42;}
			}
			// Runs after the estimate so that, on a 2G cell change, its full-power values replace
			// it.
			handover();
		   int progression_scale=Math.round((float) Scale);
		   
		   
	 	   // Set the 'progress bar' value.
	 	   progress_tx.setProgress(progression_scale);
	
	 	   
	 	   // Set the 'progress bar' secondary progress value.
	 	   progress_tx.setSecondaryProgress(progression_scale);
    	   
     	   TextView debitmobile=(TextView)findViewById(R.id.debitmobile);
     	   debitmobile.setText(debitmobiletx/1000+"kb/s");
     	   TextView debitwifi=(TextView)findViewById(R.id.debitwifi);
     	   debitwifi.setText(debitwifitx/1000+"kb/s");

     	  final ProgressBar progress_sar = (ProgressBar) findViewById(R.id.progress_sar);
     	  progress_sar.setMax(100);
     	   
     	  // Adds sar in dB to the reference, so while transmitting the bar sits PowTx minus the
     	  // cap below it, e.g. 62 - 32 = 30; with sar 0, log10 gives negative infinity, the int
     	  // cast yields Integer.MIN_VALUE, and the bar clamps that to 0.
     	  int progression_sar=(int) (progression_tx+10*Math.log10(sar));
     	  if (progression_sar>progression_tx) {progression_sar=progression_tx;}
     	  
     	  // Set the 'progress bar' value.
     	  progress_sar.setProgress(progression_sar);
     	  progress_sar.setSecondaryProgress(progression_sar);
     	  
    	  TextView sar0=(TextView)findViewById(R.id.sar);
    	  sar0.setText(format_accel.format(sar)+"W/kg");
      
	
	}
	
	/**
	 * Refreshes the screen and reposts itself, giving one update about every 500 ms until removed.
	 */
	private Runnable updateTimeTask = new Runnable() {
		public void run() {
			update();
			handler.postDelayed(this, 500);
		}
	};

	
	@Override
	protected void onStop() {
		super.onStop();
		// Stops refreshing while the activity is not visible; onResume queues the task again.
		handler.removeCallbacks(updateTimeTask);
	}

	@Override
	protected void onResume() {
		super.onResume();
		handler.removeCallbacks(updateTimeTask);
		handler.postDelayed(updateTimeTask, 500);
	}

	/**
	 * Created with the activity, so it posts to the looper of the thread that constructs the
	 * activity.
	 */
	private Handler handler = new Handler();
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (handler != null) {
			// Removing pending callbacks before dropping the handler keeps the task from running
			// after destruction.
			handler.removeCallbacks(updateTimeTask);
			handler = null;
		}
	}
 
    
    /**
     * Labels which side the phone is held on from the sign of the x acceleration; exactly 0 gives
     * the undetermined text.
     */
    protected void maj(){
    	 
    	float x = XMobiSense._fAcceleration[0]; 
		 
	     TextView latéralité=(TextView)findViewById(R.id.lateralite);
	    
	      
	    if (x<0) { latéralité.setText("Right side"); }
	    else if (x>0) { latéralité.setText("Left side"); }  
	    else { latéralité.setText("Impossible to define the side"); }
   }
    
    /**
     * Toasts a change of cell id, and on 2G also forces the transmit figures to their maximum (33
     * dBm, full bar, sar 1.0). The stored id is replaced on every call, so each change is reported
     * once.
     */
    protected void handover(){
   	        	  
	    if ( cellid != XMobiSense._gsmlocationcid) { 
	    	if (_2g) {PowTx=33; Scale=62; sar=1.0;}
	    	Toast.makeText(getApplicationContext(), "Handover - cellid : "+cellid+" to "+XMobiSense._gsmlocationcid, Toast.LENGTH_LONG).show();
	    }
	    cellid=XMobiSense._gsmlocationcid;
    	}
//---------------------------------------------------------------------------------
    

	/** Create the menu option **/
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu, menu);
		
		// Expects the first menu item to carry a submenu, whose header gets the options icon.
		menu.getItem(0).getSubMenu().setHeaderIcon(R.drawable.options);

		return true;
	}

	
	/** Management of the clicked option **/
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Returning true marks the item handled; unknown ids return false so the framework can
		// handle them.
		switch (item.getItemId()) {

		case R.id.options:
			Toast.makeText(this, "Choose parameter", Toast.LENGTH_SHORT).show();
			return true;	

		case R.id.location:
			startActivity(new Intent(this, Location.class));
			return true;
		
		case R.id.timer:
			startActivity(new Intent(this, Timer.class));
			return true;
		// Closes only this screen.
		case R.id.quitter:
			this.finish();
			return true;
		default:
			return false;
		}
	}

//---------------------------------------------------------------------------------

	
	
	
 private class SimpleEula {

	/**
	 * Activity the dialog is built on, and the one finished if the user declines.
	 */
	private Activity mActivity;
	private String EULA_PREFIX = "eula_";

	private SimpleEula(Activity context) {
		mActivity = context;
	}
		
	/**
	 * Returns null when the package manager cannot find this app's own package.
	 */
	private PackageInfo getPackageInfo() {
		PackageInfo pi = null;
		try {
			pi = mActivity.getPackageManager().getPackageInfo(mActivity.getPackageName(), PackageManager.GET_ACTIVITIES);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return pi;
	}
		
	private void show() {
		PackageInfo versionInfo = getPackageInfo();

		// the eulaKey changes every time you increment the version number in the AndroidManifest.xml
		final String eulaKey = EULA_PREFIX + versionInfo.versionCode;
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mActivity);
		// The key includes the version code, so each new version shows the dialog again until it
		// is accepted.
		boolean hasBeenShown = prefs.getBoolean(eulaKey, false);
		// Declining never stores the key, so the dialog returns on the next launch.
		if (hasBeenShown == false){

			// Show the Eula
			String title = "   XMobiSense";
			String message = mActivity.getString(R.string.eula);

			AlertDialog.Builder builder=new AlertDialog.Builder(mActivity)
			.setTitle(title)
			.setMessage(message)
			.setPositiveButton(R.string.Discl_Agree, new Dialog.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialogInterface, int i) {

					// Mark this version as read.
					SharedPreferences.Editor editor = prefs.edit();
					editor.putBoolean(eulaKey, true);
					// commit writes synchronously, so the flag is stored before the next screen
					// opens.
					editor.commit();
					// The consent, where PhoneActivityReceiver reads it.
					mActivity.getSharedPreferences("XMobiSense", Context.MODE_PRIVATE).edit().putBoolean("Xmobisense_conditions", true).commit();
					dialogInterface.dismiss();
					// Acceptance leads straight to the questionnaire screen.
					mActivity.startActivity(new Intent(mActivity, questionnaireActivity.class));
				}
			})
			.setNegativeButton(R.string.Discl_Disagree, new Dialog.OnClickListener() {
				//Close the activity as they have declined the EULA
								
				@Override
				public void onClick(DialogInterface dialogInterface, int i) {

					// Clears the static consent flag that PhoneActivityReceiver also checks.
					XMobiSense._Disclaimer=false;
					// Asks the system to uninstall this package by name; the user still has to
					// confirm.
					Uri packageURI = Uri.parse("package:"+"fr.elnovan.XMobiSense");
					Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, packageURI); 
					mActivity.startActivity(uninstallIntent);
					mActivity.finish();
				}
			}) ;

			// The dialog is shown without waiting; onCreate goes on to start the service and
			// refresh the screen behind it.
			builder.create().show();
		}
	}
}
}
