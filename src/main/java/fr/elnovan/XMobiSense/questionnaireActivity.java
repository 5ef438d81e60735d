/*
 * Shows a profile questionnaire that the user must complete before leaving the screen. The OK
 * handler reads the identification code, birth year, three radio choices and seven device counts,
 * and checks that the code, the year and all three choices are filled in. It then joins the
 * answers into one text block that carries the device IMEI, saves it in app-private storage and
 * calls Questionnaire_transfert before finishing. Questionnaire_transfert reads numeric settings
 * from string resources into cc1..cc3 and locals. Incomplete answers raise an alert and keep the
 * screen open.
 */
package fr.elnovan.XMobiSense;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class questionnaireActivity extends Activity 
{
	/**
	 * Stays null when getDeviceId is refused. Concatenation then writes the text "null" in both
	 * the answers and the file name.
	 */
	private String _IMEI;
	private String reponses;
	/**
	 * Only Questionnaire_transfert sets these, from digit pairs of Kn1.
	 */
	int cc1, cc2, cc3;

	// Questionnaire
	// ************************************************** 
	private TextView t_Id;
	private TextView t_age;
	private TextView t_dev1;
	private TextView t_dev2;
	private TextView t_dev3;
	private TextView t_dev4;
	private TextView t_dev5;
	private TextView t_dev6;
	private TextView t_dev7;
	
	private RadioGroup radioSexGroup;
	private RadioGroup radioUsageGroup;
	private RadioGroup radioUsersGroup;
	private RadioButton radioSexButton;
	private RadioButton radioUsageButton;
	private RadioButton radioUsersButton;
	private Button ok;
	// **************************************************
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.questionnaire);

		// Récupération de l'IMEI
		// ##################################################
		radioSexGroup	  = (RadioGroup) findViewById(R.id.radioGroup1);
		// Until the user picks an option, getCheckedRadioButtonId returns View.NO_ID, and the
		// check in onClick relies on that.
		radioSexGroup.clearCheck();                             // Unselect all RadioButton

		radioUsageGroup   = (RadioGroup) findViewById(R.id.radioGroup_Usage);
		radioUsageGroup.clearCheck();
		
		radioUsersGroup   = (RadioGroup) findViewById(R.id.radioGroup_Users);
		radioUsersGroup.clearCheck();

		TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
		try {
			_IMEI = telephonyManager.getDeviceId();
		} catch (SecurityException e) {
			// READ_PHONE_STATE refused: the answers are saved without the IMEI.
			e.printStackTrace();
		}

		Button obt = (Button) findViewById(R.id.Q_b_OK);

		obt.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{
				// Questionnaire
				// ************************************************** 
				t_Id       = (TextView) findViewById(R.id.editT_Id);
				t_age      = (TextView) findViewById(R.id.editT_YearBirth);
			    
				int selectedSexId = radioSexGroup.getCheckedRadioButtonId();
				// Only dereferenced after the NO_ID check, so findViewById here resolves to a real
				// button of the group.
				radioSexButton    = (RadioButton) findViewById(selectedSexId);

				int selectedUsageId = radioUsageGroup.getCheckedRadioButtonId();
				radioUsageButton    = (RadioButton) findViewById(selectedUsageId);

				int selectedUsersId = radioUsersGroup.getCheckedRadioButtonId();
				radioUsersButton    = (RadioButton) findViewById(selectedUsersId); 

				t_dev1   	= (TextView) findViewById(R.id.editT_Dev1);       // Nombre : téléphones classiques
				t_dev2   	= (TextView) findViewById(R.id.editT_Dev2);       // Nombre : smartphones classiques
				t_dev3   	= (TextView) findViewById(R.id.editT_Dev3);       // Nombre : tablettes
				t_dev4   	= (TextView) findViewById(R.id.editT_Dev4);   	 // Nombre : phablettes
				t_dev5   	= (TextView) findViewById(R.id.editT_Dev5);   	// Nombre : activity/life tracker
				t_dev6   	= (TextView) findViewById(R.id.editT_Dev6);   	// Nombre : smart watchs
				t_dev7   	= (TextView) findViewById(R.id.editT_Dev7);   	// Nombre : smart glasses
				
				// True when any mandatory answer is missing. The seven device counts are not
				// checked and may be saved empty.
				boolean b =        t_Id.getText().toString().equals("") 
						        || t_age.getText().toString().equals("")
						        || (selectedSexId     == View.NO_ID)
						        || (selectedUsageId   == View.NO_ID)
						        || (selectedUsersId   == View.NO_ID);

				if (b == false) 
				{
					// Each getText() is appended as it stands, for example "Year of birth: 1980".
					// An empty count leaves nothing after its label.
					reponses ="IMEI: " + _IMEI
							+ "\nIdentification code: " + t_Id.getText()
							+ "\nYear of birth: " + t_age.getText()
							+ "\nGender: " + radioSexButton.getText()
							+ "\nPrimary usage of the phone: " + radioUsageButton.getText()
							+ "\nNumbers of users: "  + radioUsersButton.getText()
							+ "\nDevices used: "
							+ "\n\tClassic mobile: " 		+ 	t_dev1.getText()
							+ "\n\tSmartphone: " 			+ 	t_dev2.getText()
							+ "\n\tTablet: " 				+ 	t_dev3.getText()
							+ "\n\tPhablet: " 				+ 	t_dev4.getText()
							+ "\n\tActivity/Life trackers: " + 	t_dev5.getText()
							+ "\n\tSmart watches: " 		+ 	t_dev6.getText()
							+ "\n\tSmart glasses: " 		+ 	t_dev7.getText();
					
							// The name is built from _IMEI, so a refused IMEI gives
							// "null_Questionnaire.txt". A failed write returns early, so the
							// activity stays open and nothing is transferred.
							if (!WriteReponse(_IMEI + "_Questionnaire.txt",reponses)) {
								Toast.makeText(questionnaireActivity.this, "The answers could not be saved", Toast.LENGTH_LONG).show();
								return;
							}
							// Runs only after a successful write. finish() follows whatever it
							// returns.
							Questionnaire_transfert(_IMEI,_IMEI+"_Questionnaire.txt");
							questionnaireActivity.this.finish();
				}
				else {
					// Affiche une boîte avec un bouton OK
					AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(questionnaireActivity.this);
		            alertDialogBuilder.setTitle("XMobiSense alert");
		            alertDialogBuilder.setIcon(R.drawable.xmobisense);
		            alertDialogBuilder.setMessage(getResources().getString(R.string.QuestionAlert));
		            alertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() 
		            {
		    			public void onClick(DialogInterface dialog, int which) 
		    			{
		    				// L'utilisateur ne fait rien
		    			}
		    		});
		            alertDialogBuilder.show();	
				}
			}
		});
	}
	//##################################################################################
	
	@Override
	public void onBackPressed()  
	{
		 // super is not called, so Back never closes the activity. Only finish() after a
		 // successful save leaves it.
		 Toast.makeText(questionnaireActivity.this, "Please send the questionnaire", Toast.LENGTH_LONG).show();
	}
	
	// ##################################################################################
	// Ecriture des réponses au questionnaire
	//##################################################################################

	public boolean WriteReponse(String filename, String message)
	{
		File filesDir = getFilesDir(); // Nom du répertoire, privé à l'application
	    File file = new File(filesDir, filename);                  // Nom du fichier dans le répertoire
	    
	    BufferedWriter bw = null;
	    try {
	      // FileWriter truncates an existing file, so a second submission replaces the earlier
	      // answers.
	      FileWriter fw = new FileWriter(file);
	      bw = new BufferedWriter(fw);
	      bw.write(message);
	      bw.flush();
	      // The finally block still closes the writer after this return. A close error is only
	      // logged and the result stays true.
	      return true;
	    } catch (Exception e) {
	      e.printStackTrace();
	      return false;
	    } finally {
	      if (bw != null) {
	        try {
	           bw.close();
	        } catch (IOException e1) {
	          e1.printStackTrace();
	        }
	      }
	    }
	}
	
	
 private boolean Questionnaire_transfert(String _IMEI,String filename)
 {
	File filesDir = getFilesDir(); 
    File file = new File(filesDir ,filename);            
	int Port_serveur_ftp,FTPnmode;
	String rep_destination;
	boolean Upload_ko=false;
	
    decodeQ();
    Resources res = getResources();

    // Les trois codes sont lus par paires de chiffres dans Kn1
    cc1= Integer.parseInt(res.getString(R.string.Kn1).substring(0,2));
    cc2= Integer.parseInt(res.getString(R.string.Kn1).substring(2,4));
    cc3= Integer.parseInt(res.getString(R.string.Kn1).substring(4,6));

    // Resource text that is not numeric throws NumberFormatException here, uncaught by this
    // method.
    FTPnmode = Integer.parseInt(res.getString(R.string.type_ftp));
    rep_destination=res.getString(R.string.folder);
    Port_serveur_ftp=Integer.parseInt(res.getString(R.string.serpor));
   
	return  Upload_ko;
 }

  // Décodage de Ks1+Ks2 : on saute 3 caractères puis chaque paire hexadécimale donne un caractère décalé de sa position + 2
  private String decodeQ()
  {
   Resources res = getResources();
   // Both resources are joined before decoding, so one pair may span the boundary between Ks1 and
   // Ks2.
   String kn = res.getString(R.string.Ks1) + res.getString(R.string.Ks2);
   String ks1= kn.substring(3,kn.length());
   int dec;
   StringBuilder str = new StringBuilder();
   // The loop stops at length-1, so a trailing odd character is ignored. For example, with input
   // "43" then "45", i=0 gives 0x43-0-2=0x41 and i=2 gives 0x45-1-2=0x42.
   for (int i = 0; i < ks1.length() -1; i+=2)   
   { dec =Integer.parseInt(ks1.substring(i,i+2),16)- (i/2) - 2; 
     // A pair value below position+2 would give a negative int, which the cast wraps into a high
     // char value.
     char ch= (char) dec ;
     str.append(ch);
   }
   return str.toString();

  }
  
}
