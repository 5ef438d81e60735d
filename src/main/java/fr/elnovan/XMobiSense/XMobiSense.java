/*
 * Collects phone readings into static fields and appends them as semicolon-separated lines to a
 * file on external storage. onCreate registers the accelerometer and the Wi-Fi receiver, schedules
 * a periodic job and posts the first log write. onStartCommand then registers the telephony and
 * location listeners, which need runtime permissions. Listener callbacks only update the static
 * fields; each log write reads them and reposts itself with a delay chosen from the call and Wi-Fi
 * flags. The static editgps and edittimer let screens change providers and intervals, reaching the
 * live instance through running, and onDestroy undoes every registration.
 */
package fr.elnovan.XMobiSense;

import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The measurement service: fills the static fields that the screens read from the phone's sensors,
 * telephony, Wi-Fi and location, and appends a line of readings to its log file at the interval
 * of the current state.
 */
public class XMobiSense extends Service {

	/**
	 * The service copies into this array rather than replacing it, so anyone holding the reference
	 * sees new values.
	 */
	static protected float[] _fAcceleration = new float[3];
	/**
	 * Starts at -113 dBm, the value the conversion below gives for ASU 0, until the first signal
	 * callback arrives.
	 */
	static protected int _iPhoneSignalStrength = -113;
	static protected int _NetworkType = TelephonyManager.NETWORK_TYPE_UNKNOWN;
	static protected String _NetworkTypeName = "UNKNOWN";
	static protected String _NetworkOperatorName = "";
	static protected int _gsmlocationlac, _gsmlocationcid;
	static protected boolean _bCalling, _dataactivity;
	static protected boolean _bWifing;
	static protected int _iWifiSignalStrength;
	static protected float[] _fLocation = new float[3];
	/**
	 * Holds the provider of the latest fix; GPS and network updates share one listener, so
	 * whichever arrives last wins.
	 */
	static protected String _locationProvider = "";
	/**
	 * Read by listen() and changed through editgps.
	 */
	static protected boolean _gpsuse = true, _networkuse = true;
	// Log intervals in milliseconds.
	static protected int _iLogFrequency_Idle = 60000, _iLogFrequency_Wifi = 30000, _iLogFrequency_Call = 10000;
	/**
	 * Built in onCreate from the app name and version name, for example "XMobiSense 1.0"; it stays
	 * empty if the package lookup fails.
	 */
	static protected String _apkname = "";
	/**
	 * True from onCreate until onDestroy.
	 */
	static protected boolean _XMobiSenseON = false;
	static protected boolean _Disclaimer = false;

	// Indexed by TelephonyManager.NETWORK_TYPE_*.
	private static final String[] NETWORK_TYPE_NAMES = {"UNKNOWN", "GPRS", "EDGE", "UMTS", "CDMA", "EVDO_0", "EVDO_A",
			"1xRTT", "HSDPA", "HSUPA", "HSPA", "IDEN", "EVDO_B", "LTE", "EHRPD", "HSPAP", "GSM", "TD_SCDMA", "IWLAN", "LTE_CA", "NR"};
	/**
	 * Resolved against the external storage directory, where every line is appended.
	 */
	static final String LOG_FILE = "XMobiSense_log.txt";

	/**
	 * Set in onCreate and cleared in onDestroy, so editgps can re-register listeners only while an
	 * instance exists.
	 */
	private static XMobiSense running;
	/**
	 * Created with the service on the main thread, so logTask and its reposts run on the main
	 * looper.
	 */
	private Handler handler = new Handler();
	private SensorManager sensorManager;
	private TelephonyManager tm;
	private LocationManager lm;
	private WifiManager wm;

	private SensorEventListener sensorListener = new SensorEventListener() {
		public void onSensorChanged(SensorEvent event) {
			System.arraycopy(event.values, 0, _fAcceleration, 0, 3);
		}
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}
	};

	private PhoneStateListener phoneListener = new PhoneStateListener() {
		@Override
		public void onSignalStrengthsChanged(SignalStrength signalStrength) {
			// ASU 0 to 31 gives -113 to -51 dBm.
			_iPhoneSignalStrength = -113 + 2 * signalStrength.getGsmSignalStrength();
			// The network type and operator are refreshed only here, on each signal change, not by
			// listeners of their own.
			_NetworkType = tm.getNetworkType();
			// A type past the end of the table, 21 or more, falls back to "UNKNOWN"; type 3, for
			// example, gives "UMTS".
			_NetworkTypeName = _NetworkType < NETWORK_TYPE_NAMES.length ? NETWORK_TYPE_NAMES[_NetworkType] : "UNKNOWN";
			_NetworkOperatorName = tm.getNetworkOperatorName();
		}
		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			// Only the off-hook state counts as a call; ringing and idle both clear the flag,
			// which also moves the log back to the Wi-Fi or idle interval.
			_bCalling = state == TelephonyManager.CALL_STATE_OFFHOOK;
		}
		@Override
		public void onDataActivity(int direction) {
			// In, out and in-out traffic count as active; none and dormant clear the flag.
			_dataactivity = direction != TelephonyManager.DATA_ACTIVITY_NONE && direction != TelephonyManager.DATA_ACTIVITY_DORMANT;
		}
		@Override
		public void onCellLocationChanged(CellLocation location) {
			// Other cell location types leave the last LAC and cell id unchanged.
			if (location instanceof GsmCellLocation) {
				_gsmlocationlac = ((GsmCellLocation) location).getLac();
				_gsmlocationcid = ((GsmCellLocation) location).getCid();
			}
		}
	};

	private BroadcastReceiver wifiReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context c, Intent i) {
			// Both the RSSI and the network-state broadcasts lead here, and the current connection
			// info is read instead of the intent extras.
			WifiInfo info = wm.getConnectionInfo();
			// Wi-Fi counts as connected only once the supplicant reports COMPLETED; the RSSI is
			// stored in any case, but the log uses it only while connected.
			_bWifing = info.getSupplicantState() == SupplicantState.COMPLETED;
			_iWifiSignalStrength = info.getRssi();
		}
	};

	private LocationListener locationListener = new LocationListener() {
		public void onLocationChanged(android.location.Location location) {
			// The coordinates are narrowed to float, which keeps about seven significant digits.
			_fLocation[0] = (float) location.getLatitude();
			_fLocation[1] = (float) location.getLongitude();
			_fLocation[2] = (float) location.getAltitude();
			_locationProvider = location.getProvider();
		}
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}
		public void onProviderEnabled(String provider) {
		}
		public void onProviderDisabled(String provider) {
		}
	};

	/**
	 * Appends a line of readings, then waits the interval of the current state: call, else Wi-Fi,
	 * else idle.
	 */
	private Runnable logTask = new Runnable() {
		public void run() {
			SimpleDateFormat formatdate = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
			// Fields in order: date, network type, cell power, call, data, Wi-Fi power or None,
			// latitude, longitude, altitude, provider and the three acceleration axes.
			String line = formatdate.format(new Date()) + ";" + _NetworkTypeName + ";" + _iPhoneSignalStrength + " dBm;"
					+ (_bCalling ? "call" : "no call") + ";" + (_dataactivity ? "data" : "no data") + ";"
					+ (_bWifing ? _iWifiSignalStrength + " dBm" : "None") + ";"
					+ _fLocation[0] + ";" + _fLocation[1] + ";" + _fLocation[2] + ";" + _locationProvider + ";"
					+ _fAcceleration[0] + ";" + _fAcceleration[1] + ";" + _fAcceleration[2] + "\n";
			try {
				// Append mode keeps earlier lines; a failed write only prints the stack trace, and
				// the next write is still scheduled.
				FileWriter fw = new FileWriter(new File(Environment.getExternalStorageDirectory(), LOG_FILE), true);
				fw.write(line);
				fw.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// The next delay comes from the state at this write, so a change only takes effect
			// after the wait already running. If a call starts mid-wait, the idle 60 s still
			// elapse before the 10 s waits begin; a call wins over Wi-Fi.
			handler.postDelayed(this, _bCalling ? _iLogFrequency_Call : _bWifing ? _iLogFrequency_Wifi : _iLogFrequency_Idle);
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		running = this;
		_XMobiSenseON = true;
		try {
			_apkname = getString(R.string.app_name) + " " + getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		sensorManager.registerListener(sensorListener, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);
		tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		// Both actions feed the same two fields through wifiReceiver.
		IntentFilter filter = new IntentFilter(WifiManager.RSSI_CHANGED_ACTION);
		filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
		registerReceiver(wifiReceiver, filter);

		// The job starts this service again if the system stops it.
		JobScheduler scheduler = (JobScheduler) getSystemService(Context.JOB_SCHEDULER_SERVICE);
		// Scheduling again with the fixed id 1 replaces the pending job instead of adding another;
		// 15 * 60 * 1000 ms is a 15-minute period.
		scheduler.schedule(new JobInfo.Builder(1, new ComponentName(this, XMobiSenseJobScheduler.class))
				.setPeriodic(15 * 60 * 1000).build());

		// The first line is written as soon as the main looper runs, before any interval passes.
		handler.post(logTask);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Each start listens again, so that permissions granted since the last one take effect.
		listen();
		// START_STICKY asks the system to recreate the service after it has been killed.
		return START_STICKY;
	}

	private void listen() {
		// Removing first drops a provider that editgps has since turned off.
		lm.removeUpdates(locationListener);
		try {
			// A SecurityException here skips the rest of the block, so location is requested only
			// once telephony listening is allowed.
			tm.listen(phoneListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS | PhoneStateListener.LISTEN_CALL_STATE
					| PhoneStateListener.LISTEN_DATA_ACTIVITY | PhoneStateListener.LISTEN_CELL_LOCATION);
			// 1000 ms and 0 m ask for fixes as often as the provider gives them, at most once a
			// second.
			if (_gpsuse) {lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, locationListener);}
			if (_networkuse) {lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, 0, locationListener);}
		} catch (SecurityException e) {
			// Not granted yet: the viewer asks, and the next start listens again.
			e.printStackTrace();
		}
	}

	/**
	 * Stores the providers to use and, while the service runs, moves its location updates to them.
	 */
	static protected void editgps(boolean gps, boolean network) {
		_gpsuse = gps;
		_networkuse = network;
		// With no running instance only the flags change, and the next start applies them.
		if (running != null) {running.listen();}
	}

	/**
	 * Stores the log intervals, given in seconds, in milliseconds.
	 */
	static protected void edittimer(int idle, int wifi, int call) {
		// Seconds become milliseconds, so 60 becomes 60000; a log wait already posted keeps its
		// old delay.
		_iLogFrequency_Idle = idle * 1000;
		_iLogFrequency_Wifi = wifi * 1000;
		_iLogFrequency_Call = call * 1000;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		sensorManager.unregisterListener(sensorListener);
		tm.listen(phoneListener, PhoneStateListener.LISTEN_NONE);
		lm.removeUpdates(locationListener);
		unregisterReceiver(wifiReceiver);
		// Removing the pending logTask ends the log, and the file keeps what was already written.
		handler.removeCallbacks(logTask);
		_XMobiSenseON = false;
		// Cleared so that editgps no longer reaches a destroyed instance.
		running = null;
	}

	@Override
	public IBinder onBind(Intent intent) {
		// The service can't be bound, so screens read the static fields instead.
		return null;
	}
}
