/*
 * Base class for the Robolectric tests. startHost runs before every test and gives each test a
 * fresh Application with the ABI, singletons, media provider, player info, permissions and ffmpeg
 * link set up again. The other members drive the app as a user would, always through the top
 * fragment of fl_container, and each action ends with idle() so posted work has run before the
 * test checks anything. Media files sit in a static folder shared by the whole run, while provider
 * rows, the activity and toasts belong to one test. Tests call addVideo or addAudio first, then
 * start(), then act, and call runConvertService after any action that starts the service.
 */
package app.lorvobex.host;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import app.lorvobex.database.DbHelper;
import app.lorvobex.ui.BaseFragment;

import com.github.hiteshsondhi88.libffmpeg.FFmpeg;

import dev.video.mixer.edito.cutter.R;
import dev.video.studio.activity.MainActivity;
import dev.video.studio.service.ConvertService;
import dev.video.studio.video.VideoTimelineView;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Runs the app under Robolectric with the host's part done: the JVM's ABI (so FFmpegAndroid
 * loads no Android binary), Debian's ffmpeg where FFmpegAndroid keeps its binary, a MediaStore
 * over test media made with ffmpeg, and MediaPlayer / MediaMetadataRetriever answering from
 * ffprobe. Tests drive the app through its views and listeners.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = ProbedRetriever.class)
public abstract class AppTest {
    /**
     * Test media, made once per run.
     */
    private static File mediaDir;

    /**
     * The test's Application; replaced in every startHost.
     */
    protected Application app;
    /**
     * Registered anew in each startHost, so rows never carry over between tests.
     */
    protected FakeMediaProvider media;
    /**
     * Set by start(); every helper that reads the screen needs it.
     */
    protected MainActivity activity;

    @Before
    public void startHost() throws Exception {
        app = RuntimeEnvironment.getApplication();
        ReflectionHelpers.setStaticField(Build.class, "CPU_ABI", System.getProperty("os.arch"));
        // Robolectric gives each test a new Application, so both singletons are cleared and built
        // again against it rather than against the previous test's context.
        ReflectionHelpers.setStaticField(FFmpeg.class, "instance", null);
        ReflectionHelpers.setStaticField(DbHelper.class, "instance", null);
        // Registering under the "media" authority makes the app's MediaStore queries and inserts
        // reach this provider.
        media = Robolectric.setupContentProvider(FakeMediaProvider.class, "media");
        // MediaPlayer's shadow asks this for each source's length; a source ffprobe can't read
        // gets no info.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            Media.Info info = Media.probe(Media.pathOf(source));
            return info == null ? null : new ShadowMediaPlayer.MediaInfo((int) info.durationMs, 0);
        });
        // Granted up front so the media lists load without a permission request.
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.READ_MEDIA_AUDIO);
        File binary = new File(app.getFilesDir(), "ffmpeg");
        binary.getParentFile().mkdirs();
        // createSymbolicLink fails when the path already exists, so any earlier file or link is
        // removed first.
        binary.delete();
        Files.createSymbolicLink(binary.toPath(), ffmpegPath());
        // Kept static so clips made by one test are reused by name in later ones.
        if (mediaDir == null) {
            mediaDir = Files.createTempDirectory("media").toFile();
        }
    }

    private static Path ffmpegPath() {
        // The first PATH entry holding an executable ffmpeg wins; if there is none, an exception
        // is thrown.
        for (String dir : System.getenv("PATH").split(File.pathSeparator)) {
            if (new File(dir, "ffmpeg").canExecute()) {
                return Paths.get(dir, "ffmpeg");
            }
        }
        throw new IllegalStateException("no ffmpeg on PATH");
    }

    protected MainActivity start() {
        // setup() takes the activity through create, start and resume; the idle then runs the work
        // they posted, such as showing the first screen.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return activity;
    }

    protected static void idle() {
        // Runs the main looper's tasks that are due now without moving its clock; delayed tasks
        // wait for idleFor.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The screen on top of the container.
     */
    @SuppressWarnings("unchecked")
    protected <T extends Fragment> T top() {
        // The cast is unchecked: a wrong T only fails, with ClassCastException, where the caller
        // uses the result.
        return (T) activity.getSupportFragmentManager().findFragmentById(R.id.fl_container);
    }

    protected <T extends View> T view(int id) {
        // Searches only the top fragment's views; an id that isn't there gives null.
        return top().requireView().findViewById(id);
    }

    protected void click(int id) {
        view(id).performClick();
        idle();
    }

    /**
     * Taps a toolbar item of the screen on top.
     */
    protected void menu(int itemId) {
        ((BaseFragment) top()).getToolbar().findViewById(itemId).performClick();
        idle();
    }

    /**
     * Taps a row of a list on the screen on top.
     */
    protected void tapRow(int listId, int position) {
        RecyclerView list = view(listId);
        // findViewHolderForAdapterPosition gives null for a row that isn't laid out, so the row
        // must be on screen.
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        idle();
    }

    /**
     * From the home screen, opens a device video with a tool tile (editor, speed or converter).
     */
    protected void openVideo(int tileId, int position) {
        // Clicking the tile opens the list screen, whose row is then tapped.
        click(tileId);
        tapRow(R.id.rv_list, position);
    }

    protected static Dialog dialog() {
        // The latest dialog shown in this test, which is an earlier one if the action opened none.
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Drags the timeline's handles to the given fractions of the video.
     */
    protected static void setRange(VideoTimelineView timeline, float left, float right) {
        // Both drags start at the edges, so the handles must still span the whole video. For
        // example, with 20 px padding and 600 px between, right 0.75 moves the right handle from
        // 620 to 470, and left 0.25 moves the left handle from 20 to 170.
        float start = timeline.getPaddingLeft();
        float width = timeline.getWidth() - start - timeline.getPaddingRight();
        drag(timeline, start + width, start + right * width);
        drag(timeline, start, start + left * width);
    }

    protected void back() {
        // Goes through the dispatcher so the fragments' back callbacks run as they would on a real
        // back press.
        activity.getOnBackPressedDispatcher().onBackPressed();
        idle();
    }

    protected static String toast() {
        // The latest toast's text, or null when none was shown; an older toast stays the latest if
        // the action shows none.
        return ShadowToast.getTextOfLatestToast() == null ? null : ShadowToast.getTextOfLatestToast().toString();
    }

    /**
     * A device video: made with ffmpeg and listed in MediaStore as the device lists it.
     */
    protected File addVideo(String name, int seconds, String size, boolean withAudio) {
        File file = new File(mediaDir, name);
        // A file that is already there is reused whatever the arguments, so a test can make a file
        // itself and only list it here.
        if (!file.exists()) {
            Media.video(mediaDir, name, seconds, size, withAudio);
        }
        // The file must probe and have a video stream, because its width and height are parsed as
        // integers.
        Media.Info info = Media.probe(file.getPath());
        ContentValues values = new ContentValues();
        // DATA is the path column that the provider's paths() reads back.
        values.put(MediaStore.Video.Media.DATA, file.getPath());
        values.put(MediaStore.Video.Media.DISPLAY_NAME, name);
        values.put(MediaStore.Video.Media.DURATION, info.durationMs);
        values.put(MediaStore.Video.Media.WIDTH, Integer.parseInt(info.width));
        values.put(MediaStore.Video.Media.HEIGHT, Integer.parseInt(info.height));
        app.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
        return file;
    }

    /**
     * A device song: made with ffmpeg and listed in MediaStore.
     */
    protected File addAudio(String name, int seconds) {
        File file = new File(mediaDir, name);
        if (!file.exists()) {
            Media.audio(mediaDir, name, seconds);
        }
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Media.DATA, file.getPath());
        // The title drops the extension, so the name needs a dot.
        values.put(MediaStore.Audio.Media.TITLE, name.substring(0, name.lastIndexOf('.')));
        values.put(MediaStore.Audio.Media.DURATION, Media.probe(file.getPath()).durationMs);
        app.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        return file;
    }

    /**
     * Does the host's part for a started ConvertService: runs it and waits for its ffmpeg job.
     */
    protected void runConvertService() {
        // getNextStartedService consumes the intent, so each started service is run once; if none
        // was started, the assertion fails.
        Intent intent = shadowOf(app).getNextStartedService();
        assertNotNull("no ConvertService started", intent);
        // Creates the service and delivers the intent with flags 0 and start id 1, as the system
        // would after startService.
        Robolectric.buildService(ConvertService.class, intent).create().startCommand(0, 1);
        waitFfmpeg();
    }

    /**
     * Idles the main looper until FFmpegAndroid's running job has delivered its result.
     */
    protected void waitFfmpeg() {
        // The running job is read from FFmpeg's private field; if no job was started it is null
        // and the loop is skipped.
        AsyncTask<?, ?, ?> task = ReflectionHelpers.getField(FFmpeg.getInstance(app), "ffmpegExecuteAsyncTask");
        // Gives the job up to 120 s; on timeout the method just returns and the test's own checks
        // fail.
        long end = System.currentTimeMillis() + 120_000;
        while (task != null && task.getStatus() != AsyncTask.Status.FINISHED && System.currentTimeMillis() < end) {
            // Each pass idles to deliver what the job posts to the main looper, then sleeps so its
            // background thread can work.
            idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        // A last idle runs whatever the result handling itself posted.
        idle();
    }

    /**
     * Drags one of a range view's two handles from one x to another.
     */
    protected static void drag(View view, float fromX, float toX) {
        // Down, move and up share one down time and are 10 ms apart, all at mid-height, so the
        // view sees one drag from fromX to toX.
        long now = SystemClock.uptimeMillis();
        float y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, fromX, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_MOVE, toX, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_UP, toX, y, 0));
        idle();
    }
}
