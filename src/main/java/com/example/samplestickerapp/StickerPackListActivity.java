/*
 * Shows the sticker packs passed in through the launching intent as one list, with a banner ad
 * after every ninth entry. It also handles remote-config update prompts, a navigation drawer,
 * links to the companion apps and an exit dialog that carries an ad. onCreate sets up the ads and
 * starts a remote-config fetch; when that fetch completes, fetchConfigValues stores the version
 * values and runs checkForUpdates. onCreate also builds the shared static items list and the
 * adapter through showStickerPacks. Each onResume starts a StickerPackLoader that loads tray
 * images off the main thread and then refreshes the adapter. onPause cancels that loader.
 */
package com.example.samplestickerapp;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.tochie.naijastickerapp.R;

import com.google.android.gms.tasks.Task;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The activity relies on BaseActivity giving it a support action bar, because onCreate calls
 * getSupportActionBar to show the drawer toggle.
 */
public class StickerPackListActivity extends BaseActivity implements StickerPackActionListener {

    /**
     * Static, so it outlives any single activity instance; showStickerPacks clears it before
     * adding the packs and banners, so a second onCreate in the same process shows each pack once.
     */
    private static ArrayList<Object> items = new ArrayList<> ();
    /**
     * Set only by the load callback in onCreate, so it stays null until an ad arrives, becomes
     * null again if loading fails, and is cleared once the ad has been shown.
     */
    public InterstitialAd interstitialAd;
    /**
     * Read from the "sticker_pack_list" intent extra; showStickerPacks and onResume both use it
     * without a null check, so the extra must be present.
     */
    private List<StickerPack> stickerPacks;
    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private StickerPackAdapter adapter;
    /**
     * Recreated on each onResume because an AsyncTask instance can execute only once; onPause
     * cancels it.
     */
    private StickerPackLoader loadTask;
    private AdView adView;
    private DrawerLayout drawerLayout;
    private ActionBarDrawerToggle drawerToggle;
    private NavigationView navigationView;
    private FirebaseRemoteConfig remoteConfig;
    private Long launchSs;
    private Long launchSw;
    /**
     * Trimmed string from remote config, compared as a float by checkForUpdates.
     */
    private String latestVersion;
    private String forceUpdateVersion;
    /**
     * Limits a non-forced update prompt to one showing until an explicit update request resets it.
     */
    private Boolean updateNotified = false;
    private FrameLayout createStickersButton;
    private View switchButton;
    /**
     * One medium-rectangle banner that is moved into every exit dialog rather than created per
     * dialog.
     */
    private AdView exitAdView;
    private FirebaseRemoteConfig appConfig;
    /**
     * True only after the user asks for an update check; the "up-to-date" dialog is shown only
     * then, and its OK button sets this back to false.
     */
    private Boolean showUpToDateDialog = false;


    /**
     * Wraps a plain-text ACTION_SEND in a chooser, so the user picks the target app each time
     * instead of a saved default.
     */
    private void shareApp() {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, "Hey! I use this awesome Sticker App in my WhatsApp. Check it out here: https://play.google.com/store/apps/details?id=com.example.stickers ");
        sendIntent.setType("text/plain");
        startActivity(Intent.createChooser(sendIntent, getString(R.string.action_share_app)));
    }

    /**
     * Builds the rows in a fixed order: packs first, then banners inserted among them, then the
     * adapter. This way the adapter positions already count the banners.
     */
    private void showStickerPacks(List<StickerPack> stickerPackList) {

        Log.d("KK", "showSPL");

        items.clear();
        items.addAll(stickerPackList);
        insertAds();

        Log.d("KK",String.valueOf(items.size()));

        adapter = new StickerPackAdapter(items, adapterListener);
        recyclerView.setAdapter(adapter);

        layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(RecyclerView.VERTICAL);


        DividerItemDecoration divider = new DividerItemDecoration(recyclerView.getContext(), layoutManager.getOrientation());
        recyclerView.addItemDecoration(divider);

        recyclerView.setLayoutManager(layoutManager);

        // Measured widths exist only after layout, so the span count is recalculated on every
        // global layout pass instead of once here.
        recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(() -> updateSpanCount());
    }

    /**
     * Example with 20 packs: the loop inserts at 9 (size becomes 21) and at 18 (size 22), then
     * stops at 27. That leaves 9 packs before the first banner and 8 between the two. With fewer
     * than 9 packs no banner is added.
     */
    private void insertAds() {


        // Put a banner ad after every ninth list entry.
        for (int counter = 9; counter <= items.size(); counter += 9) {

            AdView adView = new AdView(this);
            adView.setAdSize(AdSize.SMART_BANNER);
            adView.setAdUnitId(getResources().getString(R.string.admob_Banner_id));
            // Inserting shifts later entries right, so each step of 9 counts the banners already
            // placed.
            items.add(counter, adView);
            Log.d("KK", "counter =" + counter);
        }
        // Loading starts at position 9, the first banner, and loadAdAt steps by the same 9 as this
        // loop.
        loadAds();
    }

    /**
     * Both versions are parsed as floats, so "1.10" counts as 1.1. For example, app "1.2" against
     * server "1.3" is an update. Only NameNotFoundException is caught, so a non-numeric version
     * string throws out of this method.
     */
    private void checkForUpdates() {
        // Until the first config fetch completes, latestVersion is null; that fetch runs the check.
        if (latestVersion == null) return;
        boolean update = false;
        try {
            PackageManager manager = getPackageManager();
            PackageInfo info = manager.getPackageInfo(
                    this.getPackageName(), 0);
            float version = Float.parseFloat(info.versionName.trim());
            float serverVersion = Float.parseFloat(latestVersion);
            if (serverVersion > version) {
                update = true;
            }

            Log.d("StickerPackListActivity", "update=" + update +
                    " app= " + version +
                    ", server= " + serverVersion);
            if (update) {

                Log.d("KK", forceUpdateVersion);

                // A force flag of 1 opens the update screen on every check and skips
                // updateNotified. Any other value opens it once until the flag is reset.
                if (Integer.parseInt(forceUpdateVersion) == 1) {
                    startActivity(new Intent(this, NotifyUpdateActivity.class).putExtra("force_update", forceUpdateVersion).putExtra("server_version", latestVersion));

                } else {

                    if (updateNotified) {
                        return;
                    }
                    updateNotified = true;
                    startActivity(new Intent(this, NotifyUpdateActivity.class).putExtra("force_update", forceUpdateVersion).putExtra("server_version", latestVersion));
                }

            } else if (showUpToDateDialog) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage("Your Sticker Packs are up-to-date!");
                builder.setPositiveButton(R.string.ok, (dialog, which) -> onUpdateDialogOk(dialog, which));
                AlertDialog alertDialog = builder.create();
                alertDialog.show();

            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    private void resetState() {
    }

    /**
     * Back no longer finishes the activity directly; only the dialog's save button does, through
     * exitApp, while cancel only closes the dialog.
     */
    @Override
    public void onBackPressed() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_exitx, null);
        builder.setView(view);
        AlertDialog dialog = builder.create();
        View btnCancel = view.findViewById(R.id.btnCancel);
        View btnSave = view.findViewById(R.id.btnSave);
        LinearLayout layout = view.findViewById(R.id.adWrapper);
        // The same exitAdView is reused for every dialog. A view can have only one parent, so it
        // is detached from the previous wrapper whenever that dialog is dismissed, or on exit, and
        // cleared here before being added again.
        layout.removeAllViews();
        layout.addView(exitAdView);
        dialog.setOnDismissListener(d -> layout.removeAllViews());
        btnCancel.setOnClickListener(v -> {
            dialog.dismiss();
            layout.removeAllViews();
        });
        btnSave.setOnClickListener(v -> exitApp(layout, v));
        dialog.show();
    }

    /**
     * The ad views are set up first, then config, drawer and buttons, and the list last, because
     * showStickerPacks needs recyclerView assigned.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sticker_pack_list);

        // Initialize the Google Mobile Ads SDK.
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
                // AdMob Initialize is complete.
            }
        });
        adView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        // This one request object is also reused for the exit banner and the interstitial load
        // below.
        adView.loadAd(adRequest);
        exitAdView = new AdView(this);
        exitAdView.setAdSize(AdSize.MEDIUM_RECTANGLE);
        exitAdView.setAdUnitId(getResources().getString(R.string.admob_Banner_id));
        exitAdView.loadAd(adRequest);
        new AppConfig().initialize();
        appConfig = new AppConfig().getRemoteConfig();
        // This is read right after initialization and before the fetch below completes, so it
        // reflects values that were already active, not this launch's fetch.
        if (appConfig.getLong("holiday_background") == 1) {
            ((LinearLayout) findViewById(R.id.layout_holder)).setBackgroundResource(R.drawable.bd);
        }

        remoteConfig = FirebaseRemoteConfig.getInstance();
        FirebaseRemoteConfigSettings.Builder builder = new FirebaseRemoteConfigSettings.Builder();
        Long refresh = AppConfig.REFRESH_INTERVAL;
        builder.setMinimumFetchIntervalInSeconds(refresh);
        FirebaseRemoteConfigSettings settings = builder.build();
        // Fetch interval and XML defaults are applied asynchronously to the default instance
        // before it is replaced below.
        remoteConfig.setConfigSettingsAsync(settings);
        remoteConfig.setDefaultsAsync(R.xml.remote_config_defaults);

        // Replaced by the AppConfig instance before fetching; fetchAndActivate's completion is the
        // only path that fills latestVersion and forceUpdateVersion.
        remoteConfig = new AppConfig().getRemoteConfig();
        remoteConfig.fetchAndActivate()
                .addOnCompleteListener(task -> onRemoteConfigFetched(task));
        Log.d("StickerPackListActivity", "refresh=" + refresh);

        createStickersButton = findViewById(R.id.btn_create_stickers);
        createStickersButton.setOnClickListener(v -> onCreateStickersClicked(v));

        switchButton = findViewById(R.id.btn_sw);

        // Loading is asynchronous; the callback assigns interstitialAd later on the main thread.
        InterstitialAd.load(this, getResources().getString(R.string.admob_Inter_id), adRequest,
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(InterstitialAd ad) {
                        // The interstitialAd reference will be null until
                        // an ad is loaded.
                        interstitialAd = ad;
                        Log.i("StickerPackListActivity", "onAdLoaded");

                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        // Handle the error
                        Log.i("StickerPackListActivity", loadAdError.getMessage());
                        interstitialAd = null;
                    }
                });

        if (interstitialAd != null) {
            interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                @Override
                public void onAdDismissedFullScreenContent() {
                    // Called when fullscreen content is dismissed.
                    Log.d("TAG", "The ad was dismissed.");
                }

                @Override
                public void onAdFailedToShowFullScreenContent(AdError adError) {
                    // Called when fullscreen content failed to show.
                    Log.d("TAG", "The ad failed to show.");
                }

                @Override
                public void onAdShowedFullScreenContent() {
                    // Called when fullscreen content is shown.
                    interstitialAd = null;
                    Log.d("TAG", "The ad was shown.");
                }
            });
        }

        drawerLayout = findViewById(R.id.drawer_layout);

        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.string.Open, R.string.Close);

        drawerToggle.syncState();

        drawerLayout.addDrawerListener(drawerToggle);

        drawerToggle.setDrawerIndicatorEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        navigationView = findViewById(R.id.navigation);

        // The handler returns false for every known item, so the drawer does not mark it as
        // selected.
        navigationView.setNavigationItemSelectedListener(item -> onNavigationItem(item));

        Button shareButton = findViewById(R.id.share_button);
        shareButton.setOnClickListener(v -> {
            onShareClicked(v);
        });
        final Button button = findViewById(R.id.button2);
        button.setOnClickListener(v -> {
            onUpdateClicked(v);
        });
        recyclerView = findViewById(R.id.sticker_pack_list);
        stickerPacks = getIntent().getParcelableArrayListExtra("sticker_pack_list");
        showStickerPacks(stickerPacks);
    }

    /**
     * The "rate us" entry tries the market: scheme first and falls back to the web store page when
     * no app handles that scheme. Unknown ids return true.
     */
    private boolean onNavigationItem(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case R.id.nav_share:
                shareApp();
                return false;
            case R.id.nav_rate_us:
                String appPackageName = getPackageName();
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                } catch (ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                }
                return false;
            case R.id.nav_viasoft:
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/dev?id=0000000000000000000"));
                startActivity(intent);
                return false;
            case R.id.nav_update:
                // Same effect as the update button: shows the up-to-date dialog and allows the
                // non-forced prompt again.
                showUpToDateDialog = true;
                updateNotified = false;
                checkForUpdates();
                return false;
            case R.id.nav_sticker_studio:
                // The launch flag is checked here and again inside openApp, so both paths show the
                // same message when it is off.
                if (appConfig.getLong("launch_ss") == 1) {
                    openApp(getApplicationContext(), "stickerstudio");
                } else {
                    Toast.makeText(this, "This app is currently in testing. We'll notify you once its released.",
                            Toast.LENGTH_SHORT).show();
                }
                return false;
            case R.id.nav_sticker_hive:
                if (appConfig.getLong("launch_sw") == 1) {
                    openApp(getApplicationContext(), "stickerhive");
                } else {
                    Toast.makeText(this, "This app is currently in testing. We'll notify you once its released.",
                            Toast.LENGTH_SHORT).show();
                }
                return false;
            case R.id.nav_privacy:
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://stickers.example/privacy-policy/"));
                startActivity(intent);
                return false;
            case R.id.action_request:
                startActivity(new Intent(this, RequestActivity.class));
                return false;
            default:
                break;
        }

        return true;
    }

    /**
     * Picks a package name from string resources only when the matching launch flag is 1; an empty
     * name means nothing to open. An installed app is started through its launch intent, otherwise
     * its store page is opened.
     */
    public void openApp(Context context, String appName) {


        Log.d("StickerPackListActivity", "long = " + appConfig.getLong("launch_sw"));

        String appPackageName = "";
        if (appName.equals("stickerhive") && appConfig.getLong("launch_sw") == 1) {
            appPackageName = context.getString(R.string.stickermania);
        } else if (appName.equals("stickerstudio") && appConfig.getLong("launch_ss") == 1) {
            appPackageName = context.getString(R.string.sticker_studio);
            AnalyticsLogger logger = new AnalyticsLogger();
            // Only the studio path logs an analytics event; the hive path does not.
            logger.logEvent(this, "sticker_studio_clicked");
        } else {
            Toast.makeText(this, "The app is currently in testing. We'll notify you once its released.",
                    Toast.LENGTH_SHORT).show();
        }
        if (!appPackageName.equals("")) {
            PackageManager manager = context.getPackageManager();
            Intent i = manager.getLaunchIntentForPackage(appPackageName);
            if (i != null) {
                context.startActivity(i);
            } else {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName));
                startActivity(intent);
            }
        }
    }

    private void onShareClicked(View view) {
        shareApp();
    }

    /**
     * Clearing updateNotified lets a non-forced prompt appear again even if one was already shown
     * in this activity.
     */
    private void onUpdateClicked(View view) {
        showUpToDateDialog = true;
        updateNotified = false;
        checkForUpdates();
    }

    private void onCoinsClicked(View view) {
        startActivity(new Intent(this, CoinsActivity.class));
    }

    /**
     * Must run only after a fetch completes. latestVersion and forceUpdateVersion are null until
     * this point, and checkForUpdates does nothing while they are.
     */
    void fetchConfigValues() {

        // The values are stored in fields so that later manual checks from the drawer or button
        // work without fetching again.
        launchSs = remoteConfig.getLong("launch_ss");
        launchSw = remoteConfig.getLong("launch_sw");
        latestVersion = remoteConfig.getString("latest_version").trim();
        forceUpdateVersion = remoteConfig.getString("force_update_version").trim();
        remoteConfig.getString("update_desc");
        remoteConfig.getString("update_title");

        resetState();
        // Runs the first check automatically once the fetch has completed; showUpToDateDialog is
        // still false then, so an up-to-date result shows nothing.
        checkForUpdates();

        Log.d("StickerPackListActivity", "launch ss= " + launchSs.toString());
        Log.d("StickerPackListActivity", "launch sw= " + launchSw.toString());
        Log.d("StickerPackListActivity", "force_update_version= " + forceUpdateVersion);
        Log.d("StickerPackListActivity", "version = " + Float.parseFloat(remoteConfig.getString("latest_version")));

    }

    private void onUpdateDialogOk(DialogInterface dialog, int which) {
        dialog.dismiss();
        showUpToDateDialog = false;
    }

    private void onCreateStickersClicked(View view) {
        openApp(this, "stickerstudio");
    }

    /**
     * The shared exit banner is detached before finishing, so it is not left attached to the
     * dialog's wrapper when the activity goes away.
     */
    private void exitApp(LinearLayout layout, View v) {
        layout.removeAllViews();
        finish();
    }

    private void onRemoteConfigFetched(Task<Boolean> task) {
        fetchConfigValues();
    }

    // Loads the banner at the given position, then the next one once it has loaded.
    private void loadAdAt(int position) {
        // Stops at the end of the list or at any position that is not a banner; with under 9 packs
        // the chain ends at once.
        if (position >= items.size()) return;
        Object obj = items.get(position);
        if (!(obj instanceof AdView)) return;
        AdView adView = (AdView) obj;
        // The next banner is requested only from onAdLoaded, so loads run one at a time. If one
        // load fails, the banners after it are never requested.
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                // Step of 9 matches the spacing used by insertAds.
                loadAdAt(position + 9);
            }
        });
        adView.loadAd(new AdRequest.Builder().build());
    }

    private void loadAds() {
        loadAdAt(9);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.main, menu);
        MenuItem item = menu.findItem(R.id.action_badge);
        View actionView = item.getActionView();
        TextView badgeTv = actionView.findViewById(R.id.actionbar_notifcation_textview);
        // Runs each time the menu is built; onResume calls invalidateOptionsMenu, so the badge is
        // refreshed on every return to this screen.
        badgeTv.setText(new BadgeCounter().getCount());
        badgeTv.setOnClickListener(this :: onCoinsClicked);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        // Releases the top banner and the exit-dialog banner created in onCreate.
        adView.destroy();
        exitAdView.destroy();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The drawer toggle gets the first chance, so the home button opens or closes the drawer
        // before the other checks run.
        if (drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        if(item.getItemId() == R.id.action_request)
            startActivity(new Intent(this, RequestActivity.class));
        if (item.getItemId() == R.id.action_share) {
            shareApp();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Fits as many preview images as the first visible row is wide, clamped to the range 1 to 4.
     * For example, a 1000 px preview row with 220 px images gives 1000 / 220 = 4, and a 150 px row
     * gives 0, raised to 1. When a banner holder is first, the span count is left as it is.
     */
    private void updateSpanCount() {
        int size = getResources()
                .getDimensionPixelSize(R.dimen.sticker_pack_list_item_preview_image_size);


        // When no row is laid out, no holder is found and the span count stays as it was.
        int position = layoutManager.findFirstVisibleItemPosition();
        RecyclerView.ViewHolder holder = recyclerView.findViewHolderForAdapterPosition(position);
        StickerPackViewHolder view = holder instanceof StickerPackViewHolder ? (StickerPackViewHolder) holder : null;
        if (view != null) {
            int spanCount = Math.max(1, view.previewView.getMeasuredWidth() / size);
            spanCount = Math.min(4, spanCount);
            adapter.setSpanCount(spanCount);
        }
    }

    /**
     * Built at construction, so it exists before onCreate passes it to the adapter in
     * showStickerPacks.
     */
    private final StickerPackAdapter.Listener adapterListener = new AdapterListener(this);

    @Override
    public void onStickerPackAction(String action, String stickerPackIdentifier) {
    }

    /**
     * The class is static and holds only a weak reference, so a running load does not keep a
     * finished activity in memory.
     */
    static class StickerPackLoader extends AsyncTask<StickerPack, Void, List<StickerPack>> {

        private final WeakReference<StickerPackListActivity> activityRef;

        StickerPackLoader(StickerPackListActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        protected final List<StickerPack> doInBackground(StickerPack... stickerPacksArray) {
            // If the activity has been collected, the packs are returned without preview images.
            StickerPackListActivity activity = activityRef.get();
            if (activity == null) {
                return Arrays.asList(stickerPacksArray);
            }
            // Runs on the background thread, so reading tray image files does not block the UI.
            for (StickerPack stickerPack : stickerPacksArray) {
                stickerPack.setPreviewImage(
                        StickerFileUtils.loadTrayImage(activity, stickerPack.identifier));
            }
            return Arrays.asList(stickerPacksArray);
        }

        @Override
        protected void onPostExecute(List<StickerPack> stickerPacks) {
            StickerPackListActivity activity = activityRef.get();
            if (activity != null) {
                // Runs on the main thread. The adapter gets the shared static items list with
                // packs and banners, not the list returned by doInBackground.
                activity.adapter.setItems(items);
                activity.adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (loadTask != null && !loadTask.isCancelled()) {
            loadTask.cancel(true);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        loadTask = new StickerPackLoader(this);
        loadTask.execute(stickerPacks.toArray(new StickerPack[stickerPacks.size()]));

        invalidateOptionsMenu();
    }
}
