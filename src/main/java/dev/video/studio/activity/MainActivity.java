/*
 * Hosts the fragment container and sets up shared state before any screen runs: first the
 * preferences, then the FFmpeg binary load, then the media permission request and a receiver for
 * two in-app broadcasts. The home fragment is added once and found again by its tag after
 * recreation, and showInterstitialAd passes calls on to it.
 */
package dev.video.studio.activity;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.lorvobex.ui.HomeFragment;
import app.lorvobex.util.AppLogger;
import app.lorvobex.util.MediaUtils;
import app.lorvobex.util.PrefsHelper;

import com.github.hiteshsondhi88.libffmpeg.FFmpeg;
import com.github.hiteshsondhi88.libffmpeg.LoadBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegNotSupportedException;

import dev.video.mixer.edito.cutter.R;

/**
 * Holds the screens' container, starts the preferences and the FFmpeg binary, asks for the media
 * read permission and shows the home screen.
 */
public class MainActivity extends AppCompatActivity {
    private HomeFragment homeFragment;

    /**
     * The two broadcasts TrimVideoFragment sends for the activity.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Popping the back stack returns from the editor to the previous screen; the only
            // other action in the filter is "close_keyboard".
            if ("action_back_video_editor".equals(intent.getAction())) {
                getSupportFragmentManager().popBackStack();
            } else {
                MediaUtils.hideKeyboard(MainActivity.this);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Runs first so that PrefsHelper.getInstance and MediaUtils.scanFile have their state
        // before any screen starts.
        PrefsHelper.init(this);
        try {
            FFmpeg.getInstance(this).loadBinary(new LoadBinaryResponseHandler());
        } catch (FFmpegNotSupportedException e) {
            AppLogger.log("FFmpeg binary not supported: " + e.getMessage());
        }
        requestMediaPermission();
        IntentFilter filter = new IntentFilter("action_back_video_editor");
        filter.addAction("close_keyboard");
        // RECEIVER_NOT_EXPORTED keeps broadcasts from other apps out; onDestroy removes the
        // receiver again.
        ContextCompat.registerReceiver(this, receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
        // After recreation the fragment manager restores the home fragment on its own, so adding
        // one here would stack a second copy; the tag "home" finds the restored one.
        if (savedInstanceState == null) {
            homeFragment = HomeFragment.newInstance();
            getSupportFragmentManager().beginTransaction().add(R.id.fl_container, homeFragment, "home").commit();
        } else {
            homeFragment = (HomeFragment) getSupportFragmentManager().findFragmentByTag("home");
        }
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(receiver);
        super.onDestroy();
    }

    private void requestMediaPermission() {
        // From API 33 media access is split into per-type permissions; older versions use the
        // single storage permission.
        String[] permissions = Build.VERSION.SDK_INT >= 33
                ? new String[]{Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.READ_MEDIA_AUDIO}
                : new String[]{Manifest.permission.READ_EXTERNAL_STORAGE};
        // Only the first permission is checked, so on API 33 a granted video permission skips the
        // whole request; 1 is the request code.
        if (ContextCompat.checkSelfPermission(this, permissions[0]) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, permissions, 1);
        }
    }

    public void showInterstitialAd(boolean isClick) {
        homeFragment.showInterstitial(isClick);
    }
}
