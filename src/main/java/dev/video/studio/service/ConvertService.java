/*
 * Gets an ffmpeg argument list, a title, an output path, a type and a length through the start
 * Intent and runs the command once in the foreground. Each ffmpeg progress line becomes a
 * percentage through MediaUtils.parseProgress, and the callbacks share the notification builder
 * and manager fields. onFinish ends the foreground state and this start after either outcome, and
 * a refused start ends them at once. On success, register chooses the MediaStore insert and the My
 * Studio record type from the conversion type.
 */
package dev.video.studio.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Build;
import android.os.IBinder;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import app.lorvobex.database.DbHelper;
import app.lorvobex.util.AppLogger;
import app.lorvobex.util.MediaStoreHelper;
import app.lorvobex.util.MediaUtils;

import com.github.hiteshsondhi88.libffmpeg.ExecuteBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.FFmpeg;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException;

import dev.video.mixer.edito.cutter.R;

import java.io.File;

/**
 * Runs the ffmpeg command a screen built ("action_convert") with its progress in an ongoing
 * notification; on success registers the output in MediaStore and in My Studio, on failure
 * deletes the partial output. Types: 0 trim, 1 GIF, 2 video with music, 4 video to audio.
 */
public class ConvertService extends Service {
    private static final int NOTIFICATION_ID = 1;
    private static final String CHANNEL_ID = "convert";

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notification;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String[] command = intent.getStringArrayExtra("extra_command_execute");
        String title = intent.getStringExtra("extra_video_title");
        String outputPath = intent.getStringExtra("extra_new_video_path");
        // A missing type extra defaults to 0 and is handled as a trim.
        int type = intent.getIntExtra("extra_type_convert", 0);
        // The screens send the output length in whole seconds; the music mix sends none, so the
        // source length is used.
        int seconds = intent.getIntExtra("extra_duration_destination_file", 0);
        // Example: the music mix sends no seconds but "extra_duration" 95000 ms, which gives 95.
        long totalSeconds = seconds > 0 ? seconds : intent.getLongExtra("extra_duration", 0) / 1000;

        notificationManager = getSystemService(NotificationManager.class);
        // Notification channels exist only from API 26; creating one with the same id again on
        // every start is allowed.
        if (Build.VERSION.SDK_INT >= 26) {
            notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.progress_dialog_saving), NotificationManager.IMPORTANCE_LOW));
        }
        notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_cut)
                .setContentTitle(getString(R.string.progress_dialog_saving))
                .setContentText(title)
                .setOngoing(true)
                .setProgress(100, 0, false);
        // Called before ffmpeg starts, so the service is in the foreground with its notification
        // for the whole run.
        startForeground(NOTIFICATION_ID, notification.build());
        try {
            FFmpeg.getInstance(this).execute(command, new ExecuteBinaryResponseHandler() {
                @Override
                public void onProgress(String line) {
                    try {
                        long done = MediaUtils.parseProgress(line, totalSeconds);
                        // Example: 90 of 120 seconds gives 90 * 100 / 120 = 75. With totalSeconds
                        // 0 the long division throws ArithmeticException, which the catch absorbs.
                        notification.setProgress(100, (int) (done * 100 / totalSeconds), false);
                        notificationManager.notify(NOTIFICATION_ID, notification.build());
                    } catch (RuntimeException e) {
                        // Not a progress line, or no known length.
                    }
                }

                @Override
                public void onSuccess(String output) {
                    // seconds * 1000L turns the screen's seconds into ms in long arithmetic;
                    // register uses the value only for GIFs.
                    register(outputPath, title, type, seconds * 1000L);
                    Toast.makeText(ConvertService.this, R.string.save_video_success, Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onFailure(String output) {
                    AppLogger.log("Convert failed " + output);
                    // Removes whatever ffmpeg wrote before it failed, so no broken output is left
                    // behind.
                    new File(outputPath).delete();
                    Toast.makeText(ConvertService.this, R.string.can_not_create_file, Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onFinish() {
                    // onFinish follows both onSuccess and onFailure, so the notification and this
                    // start end on either path; stopSelf(startId) ends only this start.
                    stopForeground(true);
                    stopSelf(startId);
                }
            });
        } catch (FFmpegCommandAlreadyRunningException e) {
            // Thrown when the shared FFmpeg instance is already running a command.
            AppLogger.log("Convert refused: " + e.getMessage());
            Toast.makeText(this, R.string.can_not_create_file, Toast.LENGTH_SHORT).show();
            stopForeground(true);
            stopSelf(startId);
        }
        // If the system kills the process, the service is not recreated for this command.
        return START_NOT_STICKY;
    }

    /**
     * Videos (trim, music mix) are records of type 0 with their length and size in pixels, audio
     * of type 1, GIFs of type 2 with the length the screen sent (ms) and no size in pixels.
     */
    private void register(String path, String title, int type, long gifDuration) {
        // The size is the byte count as a string; File.length gives 0 for a missing file.
        String size = String.valueOf(new File(path).length());
        if (type == 0 || type == 2) {
            MediaStoreHelper.insertVideo(this, path, title);
            String resolution = MediaUtils.getMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)
                    + "x" + MediaUtils.getMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
            DbHelper.getInstance(this).insertRecord(title, path, MediaUtils.getDuration(path), size, 0, resolution, "");
        } else if (type == 4) {
            MediaStoreHelper.insertMedia(this, path, title);
            DbHelper.getInstance(this).insertRecord(title, path, MediaUtils.getDuration(path), size, 1, "", "");
        } else {
            MediaStoreHelper.insertMedia(this, path, title);
            DbHelper.getInstance(this).insertRecord(title, path, gifDuration, size, 2, "", "");
        }
    }
}
