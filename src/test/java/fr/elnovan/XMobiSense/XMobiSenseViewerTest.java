/*
 * Robolectric tests for the main screen, its EULA dialog and menu, and the questionnaire screen.
 * Readings either come from a real service fed by shadow telephony or are written straight into
 * the service's static fields. refresh then advances one 500 ms update of the screen.
 * XMobiSenseTest.idlePhone resets the static fields and the log file before each test.
 */
package fr.elnovan.XMobiSense;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class XMobiSenseViewerTest {

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Its shadow supplies the device id and the network type the screen shows.
	 */
	private final TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);

	@Before
	public void setUp() {
		XMobiSenseTest.idlePhone();
	}

	private static String text(XMobiSenseViewer screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/** One 500 ms refresh; update() divides by the real time since the last one, so some passes. */
	private static void refresh() throws InterruptedException {
		Thread.sleep(5);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
	}

	@Test
	public void mainScreenShowsServiceReadings() throws Exception {
		XMobiSenseViewer screen = Robolectric.setupActivity(XMobiSenseViewer.class);
		// The viewer asks for permissions on launch; granting them all and then starting the
		// service it requested follows the system's flow.
		String[] asked = shadowOf(screen).getLastRequestedPermission().requestedPermissions;
		assertTrue(Arrays.asList(asked).contains(Manifest.permission.READ_PHONE_STATE));
		shadowOf(app).grantPermissions(asked);
		Intent start = shadowOf(app).getNextStartedService();
		assertEquals(XMobiSense.class.getName(), start.getComponent().getClassName());

		shadowOf(tm).setDeviceId("123456789012345");
		shadowOf(tm).setNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
		// The service starts from the viewer's own intent, and feedSignal comes after it so the
		// registered phone listener receives -89.
		Robolectric.buildService(XMobiSense.class, start).create().startCommand(0, 1);
		XMobiSenseTest.feedSignal(-89);
		refresh();

		assertEquals("XMobiSense 1.0", text(screen, R.id.version));
		assertEquals("LTE ", text(screen, R.id.type));
		assertEquals("123456789012345", text(screen, R.id.imei));
		assertEquals("Rx Power : -89 dBm ", text(screen, R.id.pow_rx));
		assertEquals(24, ((ProgressBar) screen.findViewById(R.id.progress_rx)).getProgress());
		assertTrue(text(screen, R.id.heure).matches("\\d\\d\\.\\d\\d\\.\\d{4} - \\d\\d:\\d\\d:\\d\\d "));
		// The zeros come from the array idlePhone reset, and with no tilt the side can't be
		// determined.
		assertEquals("0.00 - 0.00 - 0.00 // 0.00", text(screen, R.id.accelerometre));
		assertEquals("Impossible to define the side", text(screen, R.id.lateralite));
		// Neither connected to Wi-Fi nor calling, so both the Wi-Fi and the Tx power fields show
		// None.
		assertEquals("None", text(screen, R.id.Wifi));
		assertEquals("Tx Power : None ", text(screen, R.id.pow_tx));
	}

	@Test
	public void txPowerSarAndHandover() throws Exception {
		// Set before the activity starts, so its first update already shows a GPRS call.
		XMobiSense._bCalling = true;
		XMobiSense._NetworkType = TelephonyManager.NETWORK_TYPE_GPRS;
		XMobiSense._iPhoneSignalStrength = -89;
		// The starting cell id; changing it to 2 later brings up the handover toast.
		XMobiSense._gsmlocationcid = 1;
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		XMobiSenseViewer screen = Robolectric.setupActivity(XMobiSenseViewer.class);
		// 2G: 89-60 = 29 dBm, SAR 10^((29-33)/10).
		assertEquals("Tx Power : 29 dBm ", text(screen, R.id.pow_tx));
		assertEquals("0.40W/kg", text(screen, R.id.sar));
		assertEquals(38, ((ProgressBar) screen.findViewById(R.id.progress_tx)).getProgress());

		// Switching to HSPA moves the Tx computation to the 3G case.
		XMobiSense._NetworkType = TelephonyManager.NETWORK_TYPE_HSPA;
		XMobiSense._iPhoneSignalStrength = -110;
		refresh();
		// 3G: 110-100 = 10 dBm, SAR 10^((10-24)/10).
		assertEquals("Tx Power : 10 dBm ", text(screen, R.id.pow_tx));
		assertEquals("0.04W/kg", text(screen, R.id.sar));

		// Ending the call clears Tx power and SAR on the next refresh.
		XMobiSense._bCalling = false;
		XMobiSense._gsmlocationcid = 2;
		refresh();
		assertEquals("Tx Power : None ", text(screen, R.id.pow_tx));
		assertEquals("0.00W/kg", text(screen, R.id.sar));
		assertEquals("Handover - cellid : 1 to 2", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void eulaAgreeRecordsConsentAndOpensQuestionnaire() {
		XMobiSenseViewer screen = Robolectric.setupActivity(XMobiSenseViewer.class);
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs the click's work: storing consent and starting the questionnaire.
		shadowOf(Looper.getMainLooper()).idle();

		assertTrue(app.getSharedPreferences("XMobiSense", Context.MODE_PRIVATE).getBoolean("Xmobisense_conditions", false));
		assertEquals(questionnaireActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		// Cleared so the next check sees only a dialog from the second launch; none appears once
		// consent is stored.
		ShadowAlertDialog.reset();
		Robolectric.setupActivity(XMobiSenseViewer.class);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void eulaDisagreeOpensUninstallAndCloses() {
		XMobiSenseViewer screen = Robolectric.setupActivity(XMobiSenseViewer.class);
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		Intent uninstall = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
		// The uninstall targets the app's own package.
		assertEquals("package:fr.elnovan.XMobiSense", uninstall.getDataString());
		assertTrue(screen.isFinishing());
	}

	@Test
	public void menuOpensSettingsAndQuits() {
		XMobiSenseViewer screen = Robolectric.setupActivity(XMobiSenseViewer.class);
		Window window = screen.getWindow();
		// Dispatches an options-menu selection by item id, as tapping the item does.
		window.performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, R.id.location, 0);
		assertEquals(Location.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		window.performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, R.id.timer, 0);
		assertEquals(Timer.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		window.performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, R.id.quitter, 0);
		assertTrue(screen.isFinishing());
	}

	@Test
	public void questionnaireAlertsThenWritesAnswers() throws Exception {
		shadowOf(tm).setDeviceId("123456789012345");
		questionnaireActivity screen = Robolectric.setupActivity(questionnaireActivity.class);
		// Back is refused with a toast until the answers are sent.
		screen.onBackPressed();
		assertEquals("Please send the questionnaire", ShadowToast.getTextOfLatestToast());
		((TextView) screen.findViewById(R.id.editT_Id)).setText("P01");
		((TextView) screen.findViewById(R.id.editT_YearBirth)).setText("1980");
		// The id and year alone aren't enough: unanswered radio groups bring up the alert and keep
		// the screen open.
		screen.findViewById(R.id.Q_b_OK).performClick();
		assertEquals(app.getString(R.string.QuestionAlert), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertFalse(screen.isFinishing());

		for (int group : new int[] {R.id.radioGroup1, R.id.radioGroup_Usage, R.id.radioGroup_Users}) {
			RadioGroup radios = (RadioGroup) screen.findViewById(group);
			// Picks the first option in each group, which gives "Gender: Male" below.
			radios.check(radios.getChildAt(0).getId());
		}
		File answers = new File(app.getFilesDir(), "123456789012345_Questionnaire.txt");
		assertTrue(answers.mkdirs());	// the file can't be written
		screen.findViewById(R.id.Q_b_OK).performClick();
		// The failed write shows a toast and leaves the screen open for another try.
		assertEquals("The answers could not be saved", ShadowToast.getTextOfLatestToast());
		assertFalse(screen.isFinishing());

		assertTrue(answers.delete());
		screen.findViewById(R.id.Q_b_OK).performClick();
		String written = new String(Files.readAllBytes(answers.toPath()));
		// The answers go to internal storage in a file named after the IMEI, and no copy is
		// written to external storage.
		assertTrue(written, written.startsWith("IMEI: 123456789012345\nIdentification code: P01\nYear of birth: 1980\nGender: Male\n"));
		assertFalse(new File(Environment.getExternalStorageDirectory(), answers.getName()).exists());
		assertTrue(screen.isFinishing());

		// Without the phone-state permission the questionnaire still opens instead of finishing.
		shadowOf(tm).setReadPhoneStatePermission(false);
		assertFalse(Robolectric.setupActivity(questionnaireActivity.class).isFinishing());
	}
}
