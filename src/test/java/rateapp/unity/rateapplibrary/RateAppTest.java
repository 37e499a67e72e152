/*
 * Checks, under Robolectric, the rate prompt that RateApp.ShowRate shows on a real activity: its
 * texts, what each button does, and the counter kept in the UnityPluginRateApp preferences. Each
 * test gets a fresh activity from setUp, calls showRate for the newest dialog, presses a button
 * through press, and then reads the opened link, the toast or the stored counter. handledLinks
 * sets which links can open, so a test can make the market link, the web page or neither of them
 * work.
 */
package rateapp.unity.rateapplibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RateAppTest {
    /**
     * Market-scheme link that the tests expect Rate to try first.
     */
    private static final String MARKET = "market://details?id=rateapp.unity.rateapplibrary";
    /**
     * Web page that the tests expect Rate to open when the market link cannot be opened.
     */
    private static final String WEB = "https://play.google.com/store/apps/details?id=rateapp.unity.rateapplibrary";

    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** Calls the plug-in as Unity's C# side does and returns the dialog it showed, or null. */
    private AlertDialog showRate() {
        // The reset stops a dialog from an earlier call being returned, so a null result means
        // this call showed nothing.
        ShadowAlertDialog.reset();
        new RateApp().ShowRate(activity);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Runs the tasks posted to the main looper, so the click's effects, such as a started
        // activity or a toast, happen before the asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private SharedPreferences preferences() {
        return activity.getSharedPreferences("UnityPluginRateApp", 0);
    }

    /** Lets startActivity fail for intents that nothing handles, and makes the given links handled. */
    private void handledLinks(String... links) {
        // With this on, startActivity throws for an intent with no matching ResolveInfo, so every
        // link not listed fails to open.
        shadowOf(activity.getApplication()).checkActivities(true);
        for (String link : links) {
            shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
                    new Intent(Intent.ACTION_VIEW, Uri.parse(link)), new ResolveInfo());
        }
    }

    private Uri openedLink() {
        // Takes the next recorded activity start, so a test sees null when every start failed.
        Intent started = shadowOf(activity).getNextStartedActivity();
        return started == null ? null : started.getData();
    }

    @Test
    public void showsThePromptAndCountsIt() {
        AlertDialog dialog = showRate();

        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.rateapp_title), shadowOf(dialog).getTitle().toString());
        assertEquals(activity.getString(R.string.rateapp_message), shadowOf(dialog).getMessage().toString());
        assertEquals(activity.getString(R.string.rateapp_button_rate), dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        assertEquals(activity.getString(R.string.rateapp_button_later), dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        assertEquals(activity.getString(R.string.rateapp_button_newer), dialog.getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());
        // The counter is already 1 after the first showing, before any button is pressed.
        assertEquals(1, preferences().getInt("rate_counter", 0));
    }

    @Test
    public void rateOpensTheMarketAndEndsThePrompts() {
        handledLinks(MARKET, WEB);
        press(showRate(), AlertDialog.BUTTON_POSITIVE);

        assertEquals(Uri.parse(MARKET), openedLink());
        // Once Rate has been pressed, a later call shows no dialog.
        assertNull(showRate());
    }

    @Test
    public void rateFallsBackToTheWebPage() {
        handledLinks(WEB);
        press(showRate(), AlertDialog.BUTTON_POSITIVE);

        assertEquals(Uri.parse(WEB), openedLink());
        // No toast is expected, because the web page did open.
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void rateShowsTheToastWhenNoLinkOpens() {
        // No links are listed, so both the market link and the web page fail.
        handledLinks();
        press(showRate(), AlertDialog.BUTTON_POSITIVE);

        assertNull(openedLink());
        assertEquals("Could not open Android market, please install the market app.",
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void laterClosesTheDialogAndThePromptComesAgain() {
        AlertDialog first = showRate();
        press(first, AlertDialog.BUTTON_NEGATIVE);

        assertFalse(first.isShowing());
        AlertDialog second = showRate();
        assertNotSame(first, second);
        assertTrue(second.isShowing());
    }

    @Test
    public void neverClosesTheDialogAndNoPromptComesAgain() {
        AlertDialog dialog = showRate();
        press(dialog, AlertDialog.BUTTON_NEUTRAL);

        assertFalse(dialog.isShowing());
        assertNull(showRate());
        // Never stops the prompts without raising the counter past the one showing.
        assertEquals(1, preferences().getInt("rate_counter", 0));
    }

    @Test
    public void thePromptIsShownAtMostThreeTimes() {
        // Each pass shows the prompt and closes it with Later, so the counter reads 1, 2, 3; the
        // fourth call then shows nothing and leaves it at 3.
        for (int shown = 1; shown <= 3; shown++) {
            press(showRate(), AlertDialog.BUTTON_NEGATIVE);
            assertEquals(shown, preferences().getInt("rate_counter", 0));
        }

        assertNull(showRate());
        assertEquals(3, preferences().getInt("rate_counter", 0));
    }
}
