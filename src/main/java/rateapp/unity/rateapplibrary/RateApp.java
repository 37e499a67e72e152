/*
 * Shows a rate-this-app dialog at most three times, tracking a show count and a permanent "done"
 * flag in private SharedPreferences. ShowRate must run first, because it assigns the preferences
 * field that the button handlers later write to. The rate button opens the app's store listing,
 * trying the market scheme, then the web URL, then showing a toast. The rate and neutral buttons
 * both set the flag so the dialog stops appearing.
 */
package rateapp.unity.rateapplibrary;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.widget.Toast;

public class RateApp
{
    private SharedPreferences preferences;

    public void ShowRate(Activity activity)
    {
        preferences = activity.getSharedPreferences("UnityPluginRateApp", Context.MODE_PRIVATE);

        boolean isRateEnded = preferences.getBoolean("rate_end", false);
        int rateCounter = preferences.getInt("rate_counter", 0);

        // The counter starts at 0, so the dialog appears at counts 0, 1 and 2 and stops once the
        // stored count reaches 3; rate_end stops it earlier.
        if (!isRateEnded && rateCounter < 3) {
            AlertDialog alert = createAppRatingDialog(activity);
            if( alert != null ) {
                alert.show();

                // The count rises only after a shown dialog, and the negative button writes
                // nothing, so choosing "later" just uses up one of the three showings.
                rateCounter++;

                SharedPreferences.Editor editor = preferences.edit();
                editor.putInt("rate_counter", rateCounter);
                editor.apply();
            }
        }
    }

    private AlertDialog createAppRatingDialog(Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setPositiveButton(context.getString(R.string.rateapp_button_rate), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        openAppInPlayStore(context);
                        // The flag is set whether or not a store could be opened, since
                        // openAppInPlayStore reports failure only through a toast.
                        setPreferences();
                    }
                })
                .setNegativeButton(context.getString(R.string.rateapp_button_later), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .setNeutralButton(context.getString(R.string.rateapp_button_newer), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        setPreferences();
                    }
                })
                .setMessage(context.getString(R.string.rateapp_message))
                .setTitle(context.getString(R.string.rateapp_title));

        return builder.create();
    }

    private void openAppInPlayStore(Context context) {
        Intent rateIntent = new Intent(Intent.ACTION_VIEW);

        // try Google Play
        rateIntent.setData(Uri.parse("market://details?id=" + context.getPackageName()));
        // Returns true only on ActivityNotFoundException; any other exception from startActivity
        // propagates to the click handler.
        if( showRateIntentFailed(context, rateIntent) ) {
            // market app not available? try web browser
            rateIntent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + context.getPackageName()));
            if( showRateIntentFailed(context, rateIntent) ) {
                Toast.makeText(context, "Could not open Android market, please install the market app.", Toast.LENGTH_SHORT).show();
            }
        }
    }

    private boolean showRateIntentFailed(Context context, Intent rateIntent) {
        try {
            context.startActivity(rateIntent);
        } catch (ActivityNotFoundException e) {
            return true;
        }
        return false;
    }

    private void setPreferences(){
        // The field is null if ShowRate never ran on this instance, and then the flag is silently
        // not stored.
        if(preferences != null){
            SharedPreferences.Editor editor = preferences.edit();

            editor.putBoolean("rate_end", true);
            editor.apply();
        }
    }
}
