/*
 * Handles taps on the welcome coachmark's buttons through one shared listener instance: the login
 * button opens the Login screen, and the register button opens the same screen with a "register"
 * flag set to true.
 */
package com.calberia.walletini.logic;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.calberia.walletini.R;
import com.calberia.walletini.Walletini;
import com.calberia.walletini.views.Login;

/*
 * Classe singleton che si occupa di gestire i tap sui pulsanti
 * della coachmark di benvenuto di walletini
 */

 public class CoachmarkListener implements View.OnClickListener{

		

	private static CoachmarkListener instance = null;
	
	/**
	 * The instance is created on the first call and reused by every later call.
	 */
	public static CoachmarkListener getInstance() {
		
		if(instance == null) 
			instance = new CoachmarkListener();
			
		return instance;
	 }
	
	private CoachmarkListener() {
		
	}
	
	@Override
	public void onClick(View v) {

        Context context = Walletini.getAppContext();
		

		switch (v.getId()) {
				
		case R.id.coachmarkLogin:
        {
            Intent loginIntent = new Intent(context, Login.class);
            // The activity is started from the application context rather than an Activity, and
            // Android requires this flag in that case.
            loginIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(loginIntent);

            break;
        }

		case R.id.coachmarkRegister:
        {	
			Intent loginIntent = new Intent(context, Login.class);
			loginIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // This extra is the only thing that sets this launch apart from the login button's.
            loginIntent.putExtra("register", true);
            context.startActivity(loginIntent);
			
			break;
		}
				
		// Clicks from any other view id do nothing.
		default:
				
			break;
		}

	
	}

	
}
