package fr.elnovan.XMobiSense;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

public class Timer extends Activity {

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.edittimer);

		final EditText idleedit = (EditText)findViewById(R.id.idletimer);
		final EditText wifiedit = (EditText)findViewById(R.id.wifitimer);
		final EditText calledit = (EditText)findViewById(R.id.calltimer);
		
		// Intervals are stored in milliseconds and shown in whole seconds. Integer division
		// truncates, so 1500 ms shows as 1.
		idleedit.setText(String.valueOf(XMobiSense._iLogFrequency_Idle/1000));
		wifiedit.setText(String.valueOf(XMobiSense._iLogFrequency_Wifi/1000));
		calledit.setText(String.valueOf(XMobiSense._iLogFrequency_Call/1000));

		final Button validate = (Button)findViewById(R.id.validate);

		validate.setOnClickListener(new View.OnClickListener() {     
			public void onClick(View v) {
		   
				// The values are passed in the seconds shown, in the order idle, Wi-Fi, call.
				// A field left empty or too long for an int keeps the screen open and changes nothing.
				try {
					XMobiSense.edittimer(Integer.valueOf(idleedit.getText().toString()),Integer.valueOf(wifiedit.getText().toString()),Integer.valueOf(calledit.getText().toString()));       
				} catch (NumberFormatException e) {
					Toast.makeText(Timer.this, "Please enter each interval in whole seconds", Toast.LENGTH_LONG).show();
					return;
				}
				Timer.this.finish();
			}
		});                


	}
}
