/*
 * Main screen: it restores the last station and the recent lists from preferences, builds an
 * eight-tab pager and keeps the play and favorite controls in step with the shared state in App.
 * Playback requests reach it as local PLAY and STOP broadcasts. It starts or stops RadioServiceAAC
 * with the chosen server's URL, and reacts to the service's buffering, title, started and stopped
 * broadcasts with progress updates, toasts, dialogs and interstitial ads. Launched with a "close"
 * extra, it stops playback and finishes without building any UI; otherwise it saves its state when
 * destroyed.
 */
package com.alrofen.another_radio;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.alrofen.another_radio.bean.Preset;
import com.alrofen.another_radio.bean.Server;
import com.alrofen.another_radio.util.AdRequestFactory;
import com.alrofen.another_radio.util.FadePageTransformer;
import com.alrofen.another_radio.util.PagerSlidingTabStrip;
import com.alrofen.another_radio.util.PresetUtils;
import com.alrofen.another_radio.util.RadioDatabase;
import com.alrofen.another_radio.util.ToastUtil;

import java.util.List;

public class MainActivity extends FragmentActivity {

    private TextView stationLabel;
    private ImageButton playButton;
    private ImageButton favButton;
    private ProgressBar bufferProgress;
    private ViewPager pager;

    private App app;
    private Activity activity;

    private BroadcastReceiver playerReceiver;
    private BroadcastReceiver commandReceiver;

    private AlertDialog connectingDialog;
    private AnimationDrawable connectingAnimation;

    private boolean receiversRegistered;
    private boolean paused;
    private boolean closing;

    private AdView adView;
    private InterstitialAd interstitialAd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = this;
        app = (App)getApplication();
        MobileAds.initialize(this, getString(R.string.alrofen_app_id));

        // On a close request the method returns before setContentView, so no views or receivers
        // exist. That is why onResume and onDestroy check closing before touching them.
        closing = getIntent().getBooleanExtra("close", false);
        if (closing) {
            stopAndFinish();
            return;
        }

        // An empty database path means the copy in App.onCreate failed, so the app shows an error
        // and ends its whole process.
        if (TextUtils.isEmpty(app.databasePath)) {
            Toast.makeText(this, getString(R.string.init_error), Toast.LENGTH_LONG).show();
            stopAndFinish();
            android.os.Process.killProcess(android.os.Process.myPid());
            System.exit(0);
            return;
        }

        // Restoring comes before the views are built so that the first updateUi already sees the
        // saved station.
        restoreState();

        setContentView(R.layout.activity_main);

        stationLabel = (TextView)findViewById(R.id.station_label);
        favButton = (ImageButton)findViewById(R.id.fav_icon);

        bufferProgress = (ProgressBar)findViewById(R.id.buffer);
        playButton = (ImageButton)findViewById(R.id.play_button);

        pager = (ViewPager)findViewById(R.id.pager);
        pager.setPageTransformer(true, new FadePageTransformer());
        TabsPagerAdapter adapter = new TabsPagerAdapter(getSupportFragmentManager());
        pager.setAdapter(adapter);
        // The limit covers each side of the current page, so with eight tabs every fragment stays
        // alive and keeps its receivers.
        pager.setOffscreenPageLimit(8);

        PagerSlidingTabStrip tabs = (PagerSlidingTabStrip)findViewById(R.id.titles);
        tabs.setUnderlineHeight(0);
        tabs.setIndicatorColorResource(R.color.indicator_color);
        tabs.setIndicatorHeight(4);
        tabs.setTextColorStateListResource(R.color.indicator_text);
        tabs.setTextSize(getResources().getDimensionPixelSize(R.dimen.tab_text_size));
        tabs.setViewPager(pager);
        // Page 1 is the now-playing tab, the home page used by Back and by clickNow.
        pager.setCurrentItem(1);

        playerReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();

                if ("com.alrofen.another_radio.PLAYER_BUFFERING".equals(action)) {
                    // Buffer updates are dropped while the activity is paused; a broadcast without
                    // the extra shows 50.
                    if (!paused) {
                        int buffer = intent.getIntExtra("buffer", 50);
                        bufferProgress.setProgress(buffer);
                    }
                } else if ("com.alrofen.another_radio.PLAYER_TITLE".equals(action)) {
                    String title = intent.getStringExtra("title");
                    if (!TextUtils.isEmpty(title)) {
                        // Each new non-empty title goes into the recent songs and becomes the
                        // current title, and then the now-playing page is told to refresh.
                        app.addRecentSong(title);
                        app.songTitle = title;

                        Intent i = new Intent("com.alrofen.another_radio.NowFragment.TITLE_UPDATE");
                        LocalBroadcastManager.getInstance(MainActivity.this).sendBroadcast(i);
                    }
                } else if ("com.alrofen.another_radio.PLAYER_STARTED".equals(action)) {
                    updateUi();
                    hideConnectingDialog();
                    // Toast and interstitial come only in the foreground. In the background an ad
                    // is tried only when App.adPending is set.
                    if (!paused) {
                        ToastUtil.showToast(activity, getString(R.string.player_started), true, true);
                        maybeShowAd();
                    } else if (app.adPending) {
                        maybeShowAd();
                    }
                } else if ("com.alrofen.another_radio.PLAYER_STOPPED".equals(action)) {
                    app.songTitle = "";
                    // The play button is disabled by clickPlay when the user stops playback; it
                    // stays disabled until this broadcast arrives.
                    playButton.setEnabled(true);
                    updateUi();
                    hideConnectingDialog();
                    if (!paused) {
                        // A non-empty msg means playback failed: a generic dialog is shown whose
                        // second button opens the raw message. Without msg it is treated as a
                        // normal stop.
                        final String msg = intent.getStringExtra("msg");
                        if (!TextUtils.isEmpty(msg)) {
                            new AlertDialog.Builder(activity)
                                    .setTitle(getString(R.string.play_failed))
                                    .setMessage(getString(R.string.try_again_latter))
                                    .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    }).setNegativeButton(getString(R.string.detail), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    showErrorDialog(msg);
                                }
                            }).show();
                        } else {
                            ToastUtil.showToast(activity, getString(R.string.player_stopped), true, true);
                        }
                    }
                } else if ("com.alrofen.another_radio.FavoriteFragment.UPDATED".equals(action)) {
                    updateUi();
                }
            }
        };

        commandReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if ("com.alrofen.another_radio.PLAY".equals(action)) {
                    // A PLAY without a preset falls back to the current one; startPlayback handles
                    // the case where that is null too.
                    Preset p = intent.getParcelableExtra("preset");
                    if (p == null) {
                        p = app.currentPreset;
                    }
                    startPlayback(p);
                } else if ("com.alrofen.another_radio.STOP".equals(action)) {
                    stopPlayback();
                }
            }
        };
        registerReceivers();

        adView = (AdView)findViewById(R.id.adView);
        // The banner stays hidden unless an ad actually loads.
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                adView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAdFailedToLoad(int i) {
                adView.setVisibility(View.GONE);
            }
        });
        adView.loadAd(AdRequestFactory.build());

        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getString(R.string.alrofen_play));
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                super.onAdClosed();
                // Preload the next interstitial once the current one is closed
                interstitialAd.loadAd(AdRequestFactory.build());
            }
        });
        interstitialAd.loadAd(AdRequestFactory.build());
    }

    // Shows an interstitial at most once every three minutes
    private void maybeShowAd() {
        long now = System.currentTimeMillis();
        // lastAdTime is first set when App starts, so no interstitial comes within three minutes
        // of launch. It moves forward only when an ad is really shown, so a missed chance is tried
        // again on the next start.
        if ((System.currentTimeMillis() - app.lastAdTime) > 3 * 60 * 1000
                && showInterstitial()) {
            app.lastAdTime = now;
        }
    }

    public boolean showInterstitial() {
        // An ad that hasn't loaded yet gives false, which leaves the three-minute window
        // unchanged.
        if (interstitialAd != null && interstitialAd.isLoaded()) {
            interstitialAd.show();
            return true;
        } else {
            return false;
        }
    }

    private void restoreState() {
        SharedPreferences sp = getPreferences(MODE_PRIVATE);
        String presetStr = sp.getString("preset", null);
        String serverStr = sp.getString("server", null);

        Gson gson = new GsonBuilder().create();
        // Preset and server are restored only as a pair, so a station is never set without the
        // server it played from.
        if (!TextUtils.isEmpty(presetStr) && !TextUtils.isEmpty(serverStr)) {
            app.currentPreset = gson.fromJson(presetStr, Preset.class);
            app.currentServer = gson.fromJson(serverStr, Server.class);
        }

        String recents = sp.getString("recents", null);
        if (!TextUtils.isEmpty(recents)) {
            try {
                // Unreadable JSON is logged and skipped, leaving the list empty. setRecentPresets
                // also sends the update broadcast to the recent tab.
                List<Preset> list = gson.fromJson(recents, new TypeToken<List<Preset>>() {}.getType());
                app.setRecentPresets(list);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        String songs = sp.getString("songs", null);
        if (!TextUtils.isEmpty(songs)) {
            try {
                List<String> list = gson.fromJson(songs, new TypeToken<List<String>>() {}.getType());
                app.setRecentSongs(list);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    private void saveState() {
        Gson gson = new GsonBuilder().create();

        SharedPreferences sp = getPreferences(MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        // When there is no station, nothing is written for preset and server, so the pair stored
        // earlier stays in the preferences.
        if (app.currentPreset != null && app.currentServer != null) {
            String presetStr = gson.toJson(app.currentPreset);
            String serverStr = gson.toJson(app.currentServer);

            editor.putString("preset", presetStr).putString("server", serverStr);
        }

        // The getters never return null, so an empty history is saved as an empty JSON array.
        editor.putString("recents", gson.toJson(app.getRecentPresets()));
        editor.putString("songs", gson.toJson(app.getRecentSongs()));

        editor.apply();
    }

    private void showErrorDialog(String msg) {
        new AlertDialog.Builder(activity)
                .setMessage(msg)
                .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A close request from a later intent stops and finishes; any other intent brings the user
        // back to the now-playing page.
        if (intent.getBooleanExtra("close", false)) {
            stopAndFinish();
        } else {
            pager.setCurrentItem(1);
        }
    }

    private void stopAndFinish() {
        // Stopping the sleep timer joins its thread, so a countdown can't stop the service again
        // once the activity is gone.
        app.setSleepTimer(0);
        stopPlayback();
        finish();
    }

    private void registerReceivers() {
        IntentFilter filter = new IntentFilter("com.alrofen.another_radio.PLAYER_TITLE");
        filter.addAction("com.alrofen.another_radio.PLAYER_BUFFERING");
        filter.addAction("com.alrofen.another_radio.PLAYER_STARTED");
        filter.addAction("com.alrofen.another_radio.PLAYER_STOPPED");
        filter.addAction("com.alrofen.another_radio.FavoriteFragment.UPDATED");

        LocalBroadcastManager.getInstance(this).registerReceiver(playerReceiver, filter);

        filter = new IntentFilter("com.alrofen.another_radio.PLAY");
        filter.addAction("com.alrofen.another_radio.STOP");
        LocalBroadcastManager.getInstance(this).registerReceiver(commandReceiver, filter);

        receiversRegistered = true;
    }

    private void unregisterReceivers() {
        // The flag stops a second unregister from throwing, for example if onDestroy ran twice or
        // no receiver was ever registered.
        if (receiversRegistered) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(commandReceiver);
            LocalBroadcastManager.getInstance(this).unregisterReceiver(playerReceiver);
        }
        receiversRegistered = false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        paused = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // When closing, the views were never inflated, so updateUi would hit null fields.
        if (!closing) {
            updateUi();
        }
        paused = false;
    }

    /**
     * The play icon and buffer bar follow App.playing. The favorite icon comes from a database
     * lookup by preset id on each call.
     */
    private void updateUi() {
        if (app.playing) {
            playButton.setImageResource(R.drawable.stop_play_button);
            bufferProgress.setVisibility(View.VISIBLE);
        } else {
            playButton.setImageResource(R.drawable.start_play_button);
            bufferProgress.setVisibility(View.INVISIBLE);
        }

        if (app.currentPreset == null) {
            stationLabel.setText(getString(R.string.app_name));
            favButton.setImageResource(R.drawable.favorite_icon_button);
        } else {
            stationLabel.setText(app.currentPreset.name);
            boolean checked = RadioDatabase.getInstance().isFavorite(app.currentPreset.id);
            favButton.setImageResource(checked? R.drawable.favorite_icon_checked_button : R.drawable.favorite_icon_button);
        }
    }

    public void clickMore(View v) {
        startActivity(new Intent(this, MoreActivity.class));
    }

    public void clickPlay(View v) {
        if (app.playing) {
            stopPlayback();
            // Disabled until the PLAYER_STOPPED broadcast enables it again, so the user can't
            // start while the service is still stopping.
            playButton.setEnabled(false);
        } else if (app.currentPreset == null) {
            ToastUtil.showToast(this, getString(R.string.no_station_find_one));
            // With no station chosen yet, the user is sent to page 3, the genre list, to pick one.
            pager.setCurrentItem(3);
        } else {
            // Playback goes through the same PLAY broadcast that other screens send, so
            // commandReceiver is the single way into startPlayback.
            Intent i = new Intent("com.alrofen.another_radio.PLAY");
            i.putExtra("preset", app.currentPreset);
            LocalBroadcastManager.getInstance(this).sendBroadcast(i);
        }
    }

    public void clickNow(View v) {
        pager.setCurrentItem(1);
    }

    public void clickFav(View v) {
        if (app.currentPreset != null) {
            if (RadioDatabase.getInstance().isFavorite(app.currentPreset.id)) {
                // The favorite state is looked up in the database, not cached, so this button and
                // the favorites tab agree.
                if (PresetUtils.removeFromFavorites(this, app.currentPreset.id)) {
                    ToastUtil.showToast(this, getString(R.string.removed_from_fav));
                } else {
                    ToastUtil.showToast(this, getString(R.string.removed_failed));
                }
            } else {
                if (PresetUtils.addToFavorites(this, app.currentPreset)) {
                    ToastUtil.showToast(this, getString(R.string.added_to_fav));
                } else {
                    ToastUtil.showToast(this, getString(R.string.add_failed));
                }
            }
        }
    }

    @SuppressLint("InflateParams")
    private void showConnectingDialog() {
        // The dialog and its frame animation are built once and reused on later connects. It can't
        // be cancelled by touch, but Back dismisses it and stops playback.
        if (connectingDialog == null) {
            connectingDialog = new AlertDialog.Builder(this)
                    .setCancelable(false)
                    .setOnKeyListener(new DialogInterface.OnKeyListener() {
                        @Override
                        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                            if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
                                dialog.dismiss();
                                stopPlayback();
                                return true;
                            }
                            return false;
                        }
                    })
                    .show();
            View view = LayoutInflater.from(this).inflate(R.layout.connecting_view, null, false);
            ImageView wave = (ImageView) view.findViewById(R.id.connecting_wave);
            wave.setBackgroundResource(R.drawable.connecting);
            connectingAnimation = (AnimationDrawable) wave.getBackground();
            connectingAnimation.start();

            Window window = connectingDialog.getWindow();
            if (window != null) {
                // The content view is set on the window after show, because the window's content
                // is ready only once the dialog has been shown.
                window.setContentView(view);
            }
        } else {
            connectingDialog.show();
            connectingAnimation.start();
        }
    }

    private void hideConnectingDialog() {
        if (connectingDialog != null) {
            connectingDialog.dismiss();
            connectingAnimation.stop();
        }
    }

    private void startPlayback(Preset preset) {
        if (preset == null) {
            ToastUtil.showToast(this, getString(R.string.no_station_found));
            return;
        }

        // A preset without any usable server stops here, before it is added to the recent list or
        // changes any state.
        List<Server> servers = PresetUtils.parseServers(preset);
        if (servers == null || servers.size() == 0) {
            ToastUtil.showToast(this, getString(R.string.no_station_found));
            return;
        }

        app.addRecentPreset(preset);

        // A saved index can be out of range for this preset's server list; for example, index 2
        // with two servers goes back to 0.
        if (app.serverIndex < 0 || app.serverIndex >= servers.size()) {
            app.serverIndex = 0;
        }

        // Switching to a different station always starts at its first server; replaying the same
        // station keeps the chosen server.
        if (app.currentPreset == null || app.currentPreset.id != preset.id) {
            app.serverIndex = 0;
        }

        app.songTitle = "";

        Server server = servers.get(app.serverIndex);
        app.currentPreset = preset;
        app.currentServer = server;

        // Sent after the current preset and server are updated, so the now-playing page reads the
        // new station.
        Intent i = new Intent("com.alrofen.another_radio.NowFragment.STATION_UPDATE");
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);

        showConnectingDialog();

        Intent service = new Intent(this, RadioServiceAAC.class);
        service.putExtra("url", server.url);
        startService(service);

        // Set as soon as the service is asked to start, not when it reports started, so the stop
        // button shows while connecting.
        app.playing = true;
        updateUi();
    }

    private void stopPlayback() {
        stopService(new Intent(this, RadioServiceAAC.class));
        app.playing = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        hideConnectingDialog();
        // Receivers and state are handled only on a normal exit, because a close launch never
        // registered them.
        if (!closing) {
            unregisterReceivers();
            saveState();
        }
    }

    @Override
    public void onBackPressed() {
        // Back leaves the activity only from the now-playing page; from any other tab it first
        // returns there.
        if (pager.getCurrentItem() == 1) {
            super.onBackPressed();
        } else {
            pager.setCurrentItem(1);
        }
    }

    class TabsPagerAdapter extends FragmentPagerAdapter {
        /**
         * The order must match the cases in getItem and the count of 8 in getCount, because the
         * titles are looked up by the same position.
         */
        private int[] titleResIds = new int[] {
                R.string.recents,
                R.string.playing,
                R.string.favorites,
                R.string.genre,
                R.string.language,
                R.string.country,
                R.string.others,
                R.string.all_stations_list
        };

        public TabsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return getString(titleResIds[position]);
        }

        @Override
        public Fragment getItem(int index) {
            // Only positions 0 to 7 have a fragment. The pager asks only for positions below
            // getCount, so null is never returned in use.
            Fragment fragment = null;
            switch (index) {
                case 0:
                    fragment = new RecentFragment();
                    break;
                case 1:
                    fragment = new NowFragment();
                    break;
                case 2:
                    fragment = new FavoriteFragment();
                    break;
                case 3:
                    fragment = new GenreFragment();
                    break;
                case 4:
                    fragment = new LanguageFragment();
                    break;
                case 5:
                    fragment = new CountryFragment();
                    break;
                case 6:
                    fragment = new GroupFragment();
                    break;
                case 7:
                    fragment = new AllStationFragment();
                    break;
            }
            return fragment;
        }

        @Override
        public int getCount() {
            return 8;
        }
    }
}
