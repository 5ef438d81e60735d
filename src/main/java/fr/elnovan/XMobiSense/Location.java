/*
 * Lets the user choose whether location uses GPS and the network: two toggles start from the
 * service's current flags, and only the validate button applies them, passing both states to
 * XMobiSense.editgps before closing the screen.
 */
package fr.elnovan.XMobiSense;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ToggleButton;

public class Location extends Activity {
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.editlocation);
        
        final ToggleButton togglenetwork = (ToggleButton)findViewById(R.id.toggleNETWORK);		
        final ToggleButton togglegps = (ToggleButton)findViewById(R.id.toggleGPS);
		final Button validate = (Button)findViewById(R.id.validate);	
		
		// The toggles show the current settings, so validating without touching them keeps those
		// settings.
		togglenetwork.setChecked(XMobiSense._networkuse);
		togglegps.setChecked(XMobiSense._gpsuse);
		
        // Empty listener: a tap only flips the toggle, and nothing is applied until validate.
        togglenetwork.setOnClickListener(new View.OnClickListener() {            
             public void onClick(View v) {
            }
     });
        
        
        togglegps.setOnClickListener(new View.OnClickListener() {
            
            public void onClick(View v) {
            }
     });
            
        
        validate.setOnClickListener(new View.OnClickListener() {     
        	 public void onClick(View v) {
        		 // Argument order is GPS first, then network.
        		 XMobiSense.editgps(togglegps.isChecked(),togglenetwork.isChecked());
        		 Location.this.finish(); 		 
        	 }
        });                
        
    }
}
