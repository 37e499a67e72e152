// Stands in for Unity: GameActivity plays the game's activity and calls the plug-in as the C# side
// does, under Robolectric, then prints what the dialog shows. Run it with the README's command;
// the plain test run leaves it out.
package rateapp.unity.rateapplibrary;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Prints the prompt's texts instead of asserting them, so a reader can see what a game's player
 * would see.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityExample {
    /**
     * Calls ShowRate from onCreate, so the dialog is shown while the activity is being set up.
     */
    public static class GameActivity extends Activity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            new RateApp().ShowRate(this);
        }
    }

    @Test
    public void run() {
        // setup() drives the activity through onCreate to resume, so the dialog from ShowRate
        // exists once this returns.
        Robolectric.buildActivity(GameActivity.class).setup();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ShadowAlertDialog shown = shadowOf(dialog);
        // Title and message come back as CharSequences, and the string concatenation turns them
        // into text.
        System.out.println("Title:   " + shown.getTitle());
        System.out.println("Message: " + shown.getMessage());
        System.out.println("Buttons: " + dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText()
                + " | " + dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText()
                + " | " + dialog.getButton(AlertDialog.BUTTON_NEUTRAL).getText());
    }
}
