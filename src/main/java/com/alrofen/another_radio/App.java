/*
 * Holds the playback state shared across the app: the current preset and server, the server index,
 * the song title and a playing flag, which the main activity reads and writes. It keeps two
 * most-recent lists, of presets and of song titles, with the newest first, no duplicates and at
 * most 50 entries. A sleep timer runs on a background thread and stops the radio service when it
 * runs out. On start it creates a silent notification channel, copies the bundled database out of
 * raw resources and opens it from that path.
 */
package com.alrofen.another_radio;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Build;
import android.support.v4.content.LocalBroadcastManager;

import com.alrofen.another_radio.bean.Preset;
import com.alrofen.another_radio.bean.Server;
import com.alrofen.another_radio.util.AppContextHolder;
import com.alrofen.another_radio.util.RadioDatabase;
import com.alrofen.another_radio.util.RawResourceCopier;

import java.util.ArrayList;
import java.util.List;

public class App extends Application{

    public Preset currentPreset = null;
    public Server currentServer = null;
    public int serverIndex;
    public String songTitle;
    public boolean playing = false;

    private List<Preset> recentPresets = null;
    private List<String> recentSongs = null;

    // Remaining sleep time in seconds
    private int sleepTimer = 0;
    private Thread timerThread = null;
    private boolean timerRunning = false;
    /**
     * Used only as a monitor, so that stopTimer can wake the countdown thread out of its
     * one-second wait.
     */
    private byte[] timerLock = new byte[0];

    public String databasePath;
    public long lastAdTime;
    public boolean adPending;

    @Override
    public void onCreate() {
        super.onCreate();
        AppContextHolder.set(this);
        createNotificationChannel();

        lastAdTime = System.currentTimeMillis();

        // An empty path here is how MainActivity detects a failed start; it then shows an error
        // and kills the process.
        databasePath = RawResourceCopier.copyRawResource(this, "radio.db", R.raw.radio);
        RadioDatabase.init(databasePath);
    }

    /**
     * A null list becomes an empty one, so the getters never have to deal with null; the broadcast
     * tells the recent list to redraw.
     */
    public void setRecentPresets(List<Preset> presets) {
        if (presets != null) {
            this.recentPresets = presets;
        } else {
            this.recentPresets = new ArrayList<>();
        }

        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.alrofen.another_radio.RecentFragment.UPDATED"));
    }

    public void addRecentPreset(Preset preset) {
        if (recentPresets == null) {
            recentPresets = new ArrayList<>();
        }

        // Presets match by id, not by object, so a copy restored from preferences still replaces
        // the older entry. Removing and then breaking right away keeps the loop from going on over
        // a changed list.
        for (Preset p : recentPresets) {
            if (p.id == preset.id) {
                recentPresets.remove(p);
                break;
            }
        }
        recentPresets.add(0, preset);

        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.alrofen.another_radio.RecentFragment.UPDATED"));

        // Trimming happens after the broadcast. For example, a 51st new preset makes the size 51
        // and then the oldest one is dropped, leaving 50.
        if (recentPresets.size() > 50) {
            recentPresets.remove(recentPresets.size() - 1);
        }
    }

    public List<Preset> getRecentPresets() {
        if (recentPresets == null) {
            recentPresets = new ArrayList<>();
        }
        return recentPresets;
    }

    public void setRecentSongs(List<String> recentSongs) {
        if (recentSongs != null) {
            this.recentSongs = recentSongs;
        } else {
            this.recentSongs = new ArrayList<>();
        }
    }

    public void addRecentSong(String song) {
        if (recentSongs == null) {
            recentSongs = new ArrayList<>();
        }

        // Removal uses equals, so playing the same title again moves it to the front instead of
        // adding it twice.
        recentSongs.remove(song);
        recentSongs.add(0, song);

        if (recentSongs.size() > 50) {
            recentSongs.remove(recentSongs.size() - 1);
        }
    }

    public List<String> getRecentSongs() {
        if (recentSongs == null) {
            recentSongs = new ArrayList<>();
        }

        return recentSongs;
    }

    /**
     * notifyAll cuts the countdown's one-second wait short so it sees the cleared flag at once,
     * and join blocks the caller until the thread has ended.
     */
    private void stopTimer() {
        if (timerThread != null) {
            timerRunning = false;
            synchronized (timerLock) {
                timerLock.notifyAll();
            }
            try {
                timerThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    private void startTimer(int time) {
        stopTimer();

        sleepTimer = time;
        // The flag is set before the thread starts, so a stopTimer that comes first can clear it.
        timerRunning = true;
        timerThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Count down once per second and stop the radio when time runs out
                while (timerRunning) {
                    // With time 2 the count goes to 1 and waits, then 0 and waits, then -1 and
                    // stops the service, so playback ends about time seconds after the start.
                    sleepTimer--;
                    if (sleepTimer < 0) {
                        timerRunning = false;
                        stopRadioService();
                    } else {
                        synchronized (timerLock) {
                            try {
                                timerLock.wait(1000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
        });
        timerThread.start();
    }

    /**
     * Zero or a negative value cancels a running countdown and resets the remaining time to 0. A
     * positive value replaces any countdown already running.
     */
    public void setSleepTimer(int t) {
        if (t <= 0) {
            stopTimer();
            sleepTimer = 0;
        } else {
            startTimer(t);
        }
    }

    private void stopRadioService() {
        stopService(new Intent(this, RadioServiceAAC.class));
    }

    public int getSleepTimer() {
        return sleepTimer;
    }

    private void createNotificationChannel() {
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O on. The channel has minimum importance,
        // no sound, no lights and no vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("com.alrofen.another_radio",
                    getString(R.string.app_name), NotificationManager.IMPORTANCE_MIN);
            channel.setSound(null, null);
            channel.enableLights(false);
            channel.enableVibration(false);
            if (nm != null) {
                nm.createNotificationChannel(channel);
            }
        }
    }

}
