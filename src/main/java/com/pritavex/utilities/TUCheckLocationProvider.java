package com.pritavex.utilities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

/**
 * Checks the providers enabled within **Settings->Location Services** and notifies the user
 * when network location is not enabled.
 */
@Deprecated
public class TUCheckLocationProvider {
    
    /**
     * Warns the user if their device's location settings are not preconfigured.
     * @param context Activity context
     */
    public static void warn(final Activity context) {
        // The setting is a comma-separated list of provider names; the checks below only look for
        // the substrings "gps" and "network".
        String enabledLocationProviders =Settings.Secure.getString(context.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
        //only gps location services
        if(enabledLocationProviders.contains("gps")&&!enabledLocationProviders.contains("network")){
        	// Shown when GPS is on but network location is off. The positive button opens the
        	// system location settings.
        	new AlertDialog.Builder(context).setMessage("Only GPS Enabled")
            .setPositiveButton("Enable Location Services", new DialogInterface.OnClickListener() {
                            @Override
                public void onClick(final DialogInterface dialog, final int id) {
                                context.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
           }
           }).setNegativeButton("Close", new DialogInterface.OnClickListener(){
               @Override
               public void onClick(final DialogInterface dialog, final int id){
                    // Closing only dismisses the dialog and leaves the settings unchanged.
                    dialog.cancel();
               }
           }).create()
           .show();
        }
        //only network location services
        else if((!enabledLocationProviders.contains("gps")&&enabledLocationProviders.contains("network"))){
        	// Network alone needs no warning. With both providers enabled no branch matches, so
        	// nothing is shown either.
        	return;
        }
        
        //No Location services
        else if(!enabledLocationProviders.contains("gps") && !enabledLocationProviders.contains("network")) {
        	
        	//Neither the gps nor the network service is turned on
        	new AlertDialog.Builder(context).setMessage("No Location Services Enabled")
            .setPositiveButton("Enable Location Services", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int id) {
                                context.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
           }
           }).setNegativeButton("Close", new DialogInterface.OnClickListener(){
               @Override
               public void onClick(final DialogInterface dialog, final int id){
                    dialog.cancel();
               }
           }).create()
           .show();
        }
       }
    }
