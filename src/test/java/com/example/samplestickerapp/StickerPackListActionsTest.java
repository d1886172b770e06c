/*
 * Drives the pack list's drawer items, buttons, options menu and update screens under Robolectric,
 * and checks what each action starts by taking the next started intent off the shadow application.
 * Remote config values are set by writing a properties file into the app's files directory before
 * a test launches through the entry screen. Each of nextStarted, opened and chosenText removes one
 * intent from the started queue, so the checks must follow the order in which the actions fire.
 * Dialogs, toasts and log lines are read back through Robolectric's shadow classes.
 */
package com.example.samplestickerapp;

import static com.example.samplestickerapp.StickerPackListActivityTest.launch;
import static com.example.samplestickerapp.StickerPackListActivityTest.launcherIntent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;
import com.tochie.naijastickerapp.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class StickerPackListActionsTest {

    /**
     * Every helper works through this context; its files directory, shared preferences and package
     * manager are what the tests prepare before launching.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** Writes the values the remote config server hands out, as the stand-in reads them. */
    private void serve(String values) throws Exception {
        // Each test calls this before launch(), so the launch-time config check already sees these
        // key=value lines.
        Files.writeString(new File(app.getFilesDir(), "remote_config.properties").toPath(), values);
    }

    private Intent nextStarted() {
        // Robolectric removes the intent from its queue and returns null once none is left, which
        // the assertNull checks rely on.
        return shadowOf(app).getNextStartedActivity();
    }

    private String opened() {
        // A missing intent or one without data makes this throw, so an action that starts nothing
        // fails the test.
        return nextStarted().getData().toString();
    }

    private String chosenText() {
        // Share actions are expected to wrap the real intent in a chooser; the shared text is read
        // from that inner intent's EXTRA_TEXT.
        Intent chooser = nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
    }

    private void select(StickerPackListActivity activity, int itemId) {
        NavigationView navigation = activity.findViewById(R.id.navigation);
        // The navigation menu runs the item as if it were chosen, without the drawer having to be
        // opened first.
        navigation.getMenu().performIdentifierAction(itemId, 0);
    }

    @Test
    public void drawerOpensItsPages() {
        StickerPackListActivity activity = launch();
        select(activity, R.id.nav_share);
        assertTrue(chosenText().contains("Sticker App"));
        select(activity, R.id.nav_rate_us);
        // Nothing resolves the web page yet and activity checks are off, so the store-scheme link
        // is started as is.
        assertEquals("market://details?id=com.tochie.naijastickerapp", opened());
        String webPage = "https://play.google.com/store/apps/details?id=com.tochie.naijastickerapp";
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        // A browser registered for the web page makes only that link resolvable.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(webPage)), browser);
        // With checks on, starting an intent nothing resolves throws ActivityNotFoundException, so
        // the expected result is the fallback to the web page.
        shadowOf(app).checkActivities(true);
        select(activity, R.id.nav_rate_us);
        assertEquals(webPage, opened());
        // Checks are turned off again so the later links need no registered handler.
        shadowOf(app).checkActivities(false);
        select(activity, R.id.nav_viasoft);
        assertTrue(opened().contains("/store/apps/dev?id="));
        select(activity, R.id.nav_privacy);
        assertEquals("https://stickers.example/privacy-policy/", opened());
        select(activity, R.id.action_request);
        assertEquals(RequestActivity.class.getName(), nextStarted().getComponent().getClassName());
        select(activity, R.id.nav_update);
        // The update item shows a dialog instead of starting an activity.
        assertTrue(((AlertDialog) ShadowDialog.getLatestDialog()).isShowing());
    }

    @Test
    public void sisterAppsFollowTheirFlags() throws Exception {
        serve("launch_ss=0\nlaunch_sw=1\n");
        ResolveInfo hive = new ResolveInfo();
        hive.activityInfo = new ActivityInfo();
        hive.activityInfo.packageName = "com.example.stickermania";
        hive.activityInfo.name = "com.example.stickermania.Main";
        // Registers a launcher activity for that package so the hive item finds one to start.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.example.stickermania"), hive);
        StickerPackListActivity activity = launch();
        select(activity, R.id.nav_sticker_hive);
        assertEquals("com.example.stickermania.Main", nextStarted().getComponent().getClassName());
        select(activity, R.id.nav_sticker_studio);
        // Under this config the studio item starts nothing and only shows a toast.
        assertNull(nextStarted());
        assertTrue(ShadowToast.getTextOfLatestToast().contains("testing"));
    }

    @Test
    public void buttonsShareCheckAndCreate() throws Exception {
        serve("launch_ss=1\n");
        // Tapped before the config fetch completes, the check waits for the fetch to answer it.
        StickerPackListActivity early = Robolectric.buildActivity(StickerPackListActivity.class, launcherIntent()).create().get();
        early.findViewById(R.id.button2).performClick();
        // Idling runs the queued main-thread work, so the waiting check completes and shows its
        // dialog.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        StickerPackListActivity activity = launch();
        activity.findViewById(R.id.share_button).performClick();
        assertTrue(chosenText().contains("Sticker App"));
        // With no version values served, a manual check reports that the packs are current.
        activity.findViewById(R.id.button2).performClick();
        AlertDialog upToDate = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Your Sticker Packs are up-to-date!", shadowOf(upToDate).getMessage().toString());
        upToDate.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The dismissal is posted, so the looper must idle before isShowing turns false.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(upToDate.isShowing());
        activity.findViewById(R.id.btn_create_stickers).performClick();
        assertEquals("https://play.google.com/store/apps/details?id=com.example.stickerstudio", opened());
        // get(0) assumes the create click is the first analytics event this test logs.
        assertTrue(ShadowLog.getLogsForTag("AnalyticsLogger").get(0).msg.endsWith("sticker_studio_clicked"));
    }

    @Test
    public void optionsMenuBadgeRequestShareAndDrawer() {
        // The coin count is stored before launch so the badge reads 7 when the menu is built.
        app.getSharedPreferences("coins", 0).edit().putInt("count", 7).commit();
        StickerPackListActivity activity = launch();
        // A menu built by hand lets the test call onCreateOptionsMenu directly and inspect the
        // items it inflates.
        Menu menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        TextView badge = menu.findItem(R.id.action_badge).getActionView().findViewById(R.id.actionbar_notifcation_textview);
        assertEquals("7", badge.getText().toString());
        badge.performClick();
        assertEquals(CoinsActivity.class.getName(), nextStarted().getComponent().getClassName());
        activity.onOptionsItemSelected(menu.findItem(R.id.action_request));
        assertEquals(RequestActivity.class.getName(), nextStarted().getComponent().getClassName());
        activity.onOptionsItemSelected(menu.findItem(R.id.action_share));
        assertTrue(chosenText().contains("Sticker App"));
        // The home id usually arrives from the action bar's up button, so it is added here to
        // reach that branch of onOptionsItemSelected.
        MenuItem home = menu.add(0, android.R.id.home, 0, "Home");
        assertTrue(activity.onOptionsItemSelected(home));
        // Advancing the clock one second lets the drawer's opening animation run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        drawer.computeScroll(); // the frame that slides the drawer in
        assertTrue(drawer.isDrawerVisible(Gravity.START));
    }

    @Test
    public void forcedUpdateOpensOnEveryCheck() throws Exception {
        serve("latest_version=2.0\nforce_update_version=1\n");
        StickerPackListActivity activity = launch();
        // A forced version above the installed one opens the notice at launch, with the force flag
        // passed as the string "1".
        assertEquals("1", nextStarted().getStringExtra("force_update"));
        // A second check opens the notice again, which the optional case below does not do.
        activity.fetchConfigValues();
        assertEquals("2.0", nextStarted().getStringExtra("server_version"));
    }

    @Test
    public void optionalUpdateOpensOnceUntilAManualCheck() throws Exception {
        serve("latest_version=1.5\nforce_update_version=0\nholiday_background=1\n");
        StickerPackListActivity activity = launch();
        // An optional update opens the notice on the first check after launch.
        assertEquals(NotifyUpdateActivity.class.getName(), nextStarted().getComponent().getClassName());
        activity.fetchConfigValues();
        // The automatic check does not repeat it.
        assertNull(nextStarted());
        // A manual check through button2 shows it again, carrying the served version.
        activity.findViewById(R.id.button2).performClick();
        assertEquals("1.5", nextStarted().getStringExtra("server_version"));
        StickerPackListActivity again = launch();
        // With holiday_background=1 served, the later launch's layout holder is expected to use
        // drawable bd.
        assertEquals(R.drawable.bd, shadowOf(again.findViewById(R.id.layout_holder).getBackground()).getCreatedFromResId());
    }

    @Test
    public void updateNoticeKeepsAForcedUser() throws Exception {
        serve("update_title=Big update\n");
        launch();
        // The notice is opened directly with the same extras the list would pass.
        Intent intent = new Intent(app, NotifyUpdateActivity.class).putExtra("force_update", "1").putExtra("server_version", "2.0");
        NotifyUpdateActivity notice = Robolectric.buildActivity(NotifyUpdateActivity.class, intent).setup().get();
        assertEquals("Big update", ((TextView) notice.findViewById(R.id.update_title)).getText().toString());
        // Only the title was served, so the description keeps its built-in text.
        assertEquals("A new version with more sticker packs is out.", ((TextView) notice.findViewById(R.id.update_desc)).getText().toString());
        notice.onBackPressed();
        // While the update is forced, back leaves the notice open.
        assertFalse(notice.isFinishing());
        notice.findViewById(R.id.update_button).performClick();
        // The update button opens the app's store page.
        assertEquals("https://play.google.com/store/apps/details?id=com.tochie.naijastickerapp", opened());
        intent.putExtra("force_update", "0");
        NotifyUpdateActivity optional = Robolectric.buildActivity(NotifyUpdateActivity.class, intent).setup().get();
        optional.onBackPressed();
        // With the force flag "0", back closes the notice.
        assertTrue(optional.isFinishing());
    }

    @Test
    public void requestAndCoinsScreens() {
        RequestActivity request = Robolectric.buildActivity(RequestActivity.class).setup().get();
        request.findViewById(R.id.send_request).performClick();
        // An empty request starts nothing and only asks, through a toast, for a description.
        assertNull(nextStarted());
        assertTrue(ShadowToast.getTextOfLatestToast().contains("describe"));
        ((TextView) request.findViewById(R.id.request_text)).setText("Lagos traffic");
        request.findViewById(R.id.send_request).performClick();
        // The typed request ends up in the shared text.
        assertTrue(chosenText().contains("Lagos traffic"));
        app.getSharedPreferences("coins", 0).edit().putInt("count", 12).commit();
        CoinsActivity coins = Robolectric.buildActivity(CoinsActivity.class).setup().get();
        // The coins screen shows the count stored under "count" in the "coins" preferences.
        assertEquals("12", ((TextView) coins.findViewById(R.id.coins_count)).getText().toString());
    }
}
