/*
 * Robolectric tests that drive the service through shadow system services. They inject sensor,
 * telephony, Wi-Fi and location events, then check the static fields and the lines appended to the
 * log file. Log timing is checked by advancing the clock of the main looper, on which the
 * service's log handler runs. Further tests press validate on the Location and Timer screens, run
 * the scheduled job and send boot and shutdown broadcasts. The service state is static and
 * outlives each test, so idlePhone resets it first; the viewer tests reuse it.
 */
package fr.elnovan.XMobiSense;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;
import android.telephony.CellSignalStrength;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.widget.EditText;
import android.widget.ToggleButton;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.CellSignalStrengthGsmBuilder;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.SignalStrengthBuilder;

@RunWith(RobolectricTestRunner.class)
public class XMobiSenseTest {

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * This is the file the service appends to, so its line count is the number of writes.
	 */
	private final File log = new File(Environment.getExternalStorageDirectory(), XMobiSense.LOG_FILE);

	@Before
	public void setUp() {
		idlePhone();
	}

	/** The service's fields are static: each test starts from an idle phone with the defaults. */
	static void idlePhone() {
		// A fresh array, call, Wi-Fi and data off and both providers on, so the first log wait is
		// the idle one.
		XMobiSense._fAcceleration = new float[3];
		XMobiSense._bCalling = XMobiSense._bWifing = XMobiSense._dataactivity = false;
		XMobiSense._gpsuse = XMobiSense._networkuse = true;
		// Restores the default intervals: 60000, 30000 and 10000 ms.
		XMobiSense.edittimer(60, 30, 10);
		// Deleting the file makes every test's line count start at zero.
		new File(Environment.getExternalStorageDirectory(), XMobiSense.LOG_FILE).delete();
	}

	static void feedSignal(int dBm) {
		// Builds a single GSM strength with the given RSSI; setting it on the shadow notifies the
		// registered phone listener. In the service's formula the asserted -91 and -89 are ASU 11
		// and 12.
		List<CellSignalStrength> gsm = Collections.singletonList(CellSignalStrengthGsmBuilder.newBuilder().setRssi(dBm).build());
		TelephonyManager tm = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setSignalStrength(SignalStrengthBuilder.newBuilder().setCellSignalStrengths(gsm).build());
	}

	private List<String> logLines() throws Exception {
		return Files.readAllLines(log.toPath());
	}

	/** Lets ms pass: the line is written at ms, not one millisecond earlier. */
	private void assertWait(long ms, int lines) throws Exception {
		// For example, assertWait(60000, 2) expects 1 line at 59999 ms and 2 lines at 60000 ms,
		// counted from the looper's current time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms - 1));
		assertEquals(lines - 1, logLines().size());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
		assertEquals(lines, logLines().size());
	}

	@Test
	public void readingsReachFieldsAndLog() throws Exception {
		SensorManager sm = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		// Added before the service starts, so that getDefaultSensor finds an accelerometer to
		// register with.
		shadowOf(sm).addSensor(accelerometer);
		TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		// Set before any signal update, because the service reads the type and the operator only
		// inside its signal callback.
		shadowOf(tm).setNetworkType(TelephonyManager.NETWORK_TYPE_UMTS);
		shadowOf(tm).setNetworkOperatorName("Operator");
		Robolectric.buildService(XMobiSense.class).create().startCommand(0, 1);
		assertTrue(XMobiSense._XMobiSenseON);
		assertEquals("XMobiSense 1.0", XMobiSense._apkname);

		shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] {3, 4, 0}).build());
		feedSignal(-91);
		shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
		// Called directly on the registered listener to deliver a data-activity event.
		shadowOf(tm).getListener().onDataActivity(TelephonyManager.DATA_ACTIVITY_INOUT);
		GsmCellLocation cell = new GsmCellLocation();
		cell.setLacAndCid(12, 345);
		shadowOf(tm).setCellLocation(cell);
		WifiInfo wifi = ShadowWifiInfo.newInstance();
		shadowOf(wifi).setSupplicantState(SupplicantState.COMPLETED);
		shadowOf(wifi).setRssi(-60);
		shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
		app.sendBroadcast(new Intent(WifiManager.RSSI_CHANGED_ACTION));
		android.location.Location fix = new android.location.Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(48.5);
		fix.setLongitude(2.25);
		fix.setAltitude(35);
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		// Runs the queued broadcast and location deliveries without advancing time.
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(Arrays.toString(new float[] {3, 4, 0}), Arrays.toString(XMobiSense._fAcceleration));
		assertEquals(-91, XMobiSense._iPhoneSignalStrength);
		assertEquals(TelephonyManager.NETWORK_TYPE_UMTS, XMobiSense._NetworkType);
		assertEquals("UMTS", XMobiSense._NetworkTypeName);
		assertEquals("Operator", XMobiSense._NetworkOperatorName);
		assertTrue(XMobiSense._bCalling && XMobiSense._dataactivity && XMobiSense._bWifing);
		assertEquals(12, XMobiSense._gsmlocationlac);
		assertEquals(345, XMobiSense._gsmlocationcid);
		assertEquals(-60, XMobiSense._iWifiSignalStrength);
		assertEquals(Arrays.toString(new float[] {48.5f, 2.25f, 35}), Arrays.toString(XMobiSense._fLocation));
		assertEquals("gps", XMobiSense._locationProvider);

		// The first line is written at the start, the next after the idle wait chosen then.
		assertWait(60000, 2);
		// The expected tail shows float formatting, with altitude 35 as 35.0 and acceleration as
		// 3.0;4.0;0.0; the date prefix is not checked.
		assertTrue(logLines().get(1), logLines().get(1).endsWith(";UMTS;-91 dBm;call;data;-60 dBm;48.5;2.25;35.0;gps;3.0;4.0;0.0"));
	}

	@Test
	public void logWaitFollowsState() throws Exception {
		Robolectric.buildService(XMobiSense.class).create().startCommand(0, 1);
		// The first line exists before any time passes.
		assertEquals(1, logLines().size());
		XMobiSense._bCalling = XMobiSense._bWifing = true;
		// The wait posted at start was chosen while idle, so 60 s pass despite the call. The
		// second write sees the call and posts 10 s, the third sees only Wi-Fi and posts 30 s, and
		// the fourth sees neither and posts 60 s.
		assertWait(60000, 2);
		XMobiSense._bCalling = false;
		assertWait(10000, 3);
		XMobiSense._bWifing = false;
		assertWait(30000, 4);
		assertWait(60000, 5);
	}

	@Test
	public void stopUnregistersAndEndsLog() throws Exception {
		SensorManager sm = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		Robolectric.buildService(XMobiSense.class).create().startCommand(0, 1).destroy();
		assertFalse(XMobiSense._XMobiSenseON);
		assertTrue(shadowOf(sm).getListeners().isEmpty());
		assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());
		assertTrue(shadowOf(app).getReceiversForIntent(new Intent(WifiManager.RSSI_CHANGED_ACTION)).isEmpty());
		// An hour of looper time after destroy adds nothing to the single line written at create.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(1));
		assertEquals(1, logLines().size());
	}

	@Test
	public void locationValidateMovesUpdates() {
		Robolectric.buildService(XMobiSense.class).create().startCommand(0, 1);
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		// Both providers start on, so network has one listener before the screen changes anything.
		assertEquals(1, shadowOf(lm).getLocationUpdateListeners(LocationManager.NETWORK_PROVIDER).size());

		Location screen = Robolectric.setupActivity(Location.class);
		ToggleButton gps = (ToggleButton) screen.findViewById(R.id.toggleGPS);
		assertTrue(gps.isChecked() && ((ToggleButton) screen.findViewById(R.id.toggleNETWORK)).isChecked());
		// Turns GPS off; validate applies this to the running service, which removes the GPS
		// listener and keeps the network one.
		gps.performClick();
		screen.findViewById(R.id.validate).performClick();

		assertTrue(screen.isFinishing());
		assertTrue(shadowOf(lm).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty());
		assertEquals(1, shadowOf(lm).getLocationUpdateListeners(LocationManager.NETWORK_PROVIDER).size());
	}

	@Test
	public void timerValidateChangesLogInterval() throws Exception {
		Timer screen = Robolectric.setupActivity(Timer.class);
		EditText idle = (EditText) screen.findViewById(R.id.idletimer);
		assertEquals("60", idle.getText().toString());
		// An empty field is rejected: the screen stays open and the idle interval keeps 60000 ms.
		idle.setText("");
		screen.findViewById(R.id.validate).performClick();
		assertFalse(screen.isFinishing());
		assertEquals(60000, XMobiSense._iLogFrequency_Idle);
		idle.setText("5");
		screen.findViewById(R.id.validate).performClick();
		assertTrue(screen.isFinishing());

		// The service is created after validate, so its first wait already uses 5000 ms;
		// startCommand isn't needed for logging.
		Robolectric.buildService(XMobiSense.class).create();
		assertWait(5000, 2);
	}

	@Test
	public void serviceSchedulesJobThatStartsIt() {
		Robolectric.buildService(XMobiSense.class).create();
		// The only pending job is the one onCreate scheduled.
		JobInfo job = ((JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getAllPendingJobs().get(0);
		assertEquals(XMobiSenseJobScheduler.class.getName(), job.getService().getClassName());
		assertTrue(job.isPeriodic());

		// Null job parameters are enough for this job to start the service.
		Robolectric.buildService(XMobiSenseJobScheduler.class).create().get().onStartJob(null);
		assertEquals(XMobiSense.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void bootStartsServiceAndShutdownStopsIt() {
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(XMobiSense.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		assertEquals("Boot Completed", ShadowToast.getTextOfLatestToast());

		// Consent is stored before the shutdown broadcast, so the stop is checked with the
		// conditions accepted.
		app.getSharedPreferences("XMobiSense", Context.MODE_PRIVATE).edit().putBoolean("Xmobisense_conditions", true).commit();
		Robolectric.buildService(XMobiSense.class).create();
		app.sendBroadcast(new Intent(Intent.ACTION_SHUTDOWN));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(XMobiSense.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
	}
}
