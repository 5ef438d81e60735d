/*
 * Follows the launcher's path once and prints what the main screen shows. It grants the
 * permissions the viewer requested and starts the service from the intent the viewer sent. It then
 * advances the main looper in four 500 ms steps with short real sleeps, so each refresh sees
 * elapsed time. Finally it prints any EULA message and walks the view tree.
 */
package fr.elnovan.XMobiSense;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Starts the app in Robolectric, the host, as the launcher does and prints its main screen:
 * mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() throws Exception {
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		XMobiSenseViewer screen = Robolectric.buildActivity(XMobiSenseViewer.class, launch).setup().get();
		// Allow, in the system's permission dialog.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(shadowOf(screen).getLastRequestedPermission().requestedPermissions);
		// Calling create before startCommand follows the system's order, so listeners register
		// after the permissions are granted.
		Robolectric.buildService(XMobiSense.class, shadowOf(screen).getNextStartedService()).create().startCommand(0, 1);
		for (int i = 0; i < 4; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		}
		if (ShadowAlertDialog.getLatestAlertDialog() != null) {
			System.out.println("EULA dialog: " + shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		}
		print(screen.getWindow().getDecorView());
	}

	private static void print(View view) {
		// Only views with an id are printed, under their resource entry name; TextView subclasses
		// such as EditText print their text, and other ViewGroups are searched recursively.
		if (view instanceof TextView && view.getId() != View.NO_ID) {
			System.out.println(view.getResources().getResourceEntryName(view.getId()) + ": " + ((TextView) view).getText());
		} else if (view instanceof ProgressBar && view.getId() != View.NO_ID) {
			ProgressBar bar = (ProgressBar) view;
			System.out.println(view.getResources().getResourceEntryName(view.getId()) + ": " + bar.getProgress() + "/" + bar.getMax());
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
