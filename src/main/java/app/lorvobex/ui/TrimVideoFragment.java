/*
 * Shows a video preview with three tabs (trimming a time range, turning a range into a GIF, and
 * mixing in a music track), then builds an FFmpeg argument array for the chosen output and hands
 * it to ConvertService. The selected tab sets both tabPosition and mode, and most player callbacks
 * branch on tabPosition. On the trim and GIF tabs the BetterVideoPlayer loops inside the timeline
 * handles; on the music tab it drives a separate MediaPlayer. Music arrives through a broadcast
 * carrying a command and a file path, and when that command succeeds preparePlayer loads the
 * music. Saving goes through a naming dialog for trims or SaveTask for GIF and audio, and both
 * paths end in convertVideo. onViewReady must run initViews first, because it reads the arguments
 * and finds the views that every later step uses.
 */
package app.lorvobex.ui;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import app.lorvobex.adapter.TrimPagerAdapter;
import app.lorvobex.callback.SaveNameCallback;
import app.lorvobex.database.DbHelper;
import app.lorvobex.helper.ResolutionUtils;
import app.lorvobex.task.SaveTask;
import app.lorvobex.util.AppLogger;
import app.lorvobex.util.MediaStoreHelper;
import app.lorvobex.util.MediaUtils;
import app.lorvobex.util.PrefsHelper;
import app.lorvobex.util.toast.ToastUtils;

import com.bsoft.core.InterstitialAds;
import com.github.hiteshsondhi88.libffmpeg.ExecuteBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.FFmpeg;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException;
import com.google.android.material.tabs.TabLayout;
import com.halilibo.bettervideoplayer.BetterVideoCallback;
import com.halilibo.bettervideoplayer.BetterVideoPlayer;

import dev.video.mixer.edito.cutter.R;
import dev.video.studio.activity.MainActivity;
import dev.video.studio.custom.CustomViewPager;
import dev.video.studio.custom.adapter.ResolutionAdapter;
import dev.video.studio.custom.nicevideoplayer.NiceProgress;
import dev.video.studio.custom.nicevideoplayer.NiceVideoPlayer;
import dev.video.studio.model.VideoModel;
import dev.video.studio.service.ConvertService;
import dev.video.studio.video.VideoControllerView;
import dev.video.studio.video.VideoTimelineView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Acts as its own listener for the seek bars, the click targets, the music MediaPlayer and the
 * naming dialog. The controller and progress callbacks at the end of the class have empty bodies.
 */
public class TrimVideoFragment extends BaseFragment implements VideoControllerView.ControllerListener, SaveNameCallback,
        NiceProgress.Listener, NiceVideoPlayer.Callback, SeekBar.OnSeekBarChangeListener, View.OnClickListener,
        MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener {
    /**
     * Tab indices follow the order in which initTabs labels the TabLayout tabs: trim, GIF, then
     * music.
     */
    private static final int TAB_TRIM = 0;
    private static final int TAB_GIF = 1;
    private static final int TAB_MUSIC = 2;
    /**
     * Upper bound of both volume seek bars; dividing the progress by 100 maps 100 to a volume of
     * 1.0.
     */
    private static final int MAX_PROGRESS = 100;

    /**
     * Mode values must stay equal to the tab indices, because the tab listener assigns mode
     * straight from tab.getPosition(). The music tab therefore yields MODE_AUDIO.
     */
    private static final int MODE_TRIM = 0x00;
    private static final int MODE_GIF = 0x01;
    private static final int MODE_AUDIO = 0x02;

    /**
     * Plays the chosen music beside the video on the music tab. preparePlayer replaces it each
     * time a music command succeeds, and onDestroy releases it.
     */
    private MediaPlayer mediaPlayer;
    /**
     * Parsed from the "WxH" resolution argument, then overwritten whenever the save dialog's
     * spinner picks a size, so these fields do not always hold the source size.
     */
    private int videoWidth, videoHeight;
    ImageView playIcon;
    private BetterVideoPlayer betterVideoPlayer;
    private VideoTimelineView videoTimelineView;
    private Spinner resolutionSpinner;
    private TextView startTimeText, fastText;
    private TextView endTimeText, videoPercentText, musicPercentText;
    private SeekBar progressSeekBar, musicSeekBar, videoVolumeSeekBar;
    private ImageView fastRadio, slowRadio, dropdownIcon;
    private SaveTask saveTask;
    private Uri videoUri;
    private TextView trimTextView, titleText, previewResolutionText;
    private ProgressDialog convertProgressDialog;
    private ProgressDialog progressDialog;
    private View controlPlayingView, trimView, mainView, addMusicView;
    private VideoModel videoModel;
    /**
     * savedFilePath first holds the output folder and then, inside convertVideo, that folder plus
     * the name and extension; cancelConvert deletes whatever path it holds. customResolution is
     * the "W:H" string for FFmpeg's scale filter, and musicPath stays null until a music command
     * arrives.
     */
    private String savedFilePath = null, videoScope = null, customResolution, musicPath = null;
    /**
     * Both volumes range from 0.0 to 1.0. They are applied to the live players and are also
     * written into the FFmpeg volume filters for the audio mix.
     */
    private float videoVolume = 1.f;
    private float musicVolume = 1.f;
    /**
     * Pattern for the timestamp part of default output names; Locale.US keeps the digits ASCII
     * whatever the device language.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US);
    private Handler hideHandler, handler;
    /**
     * Set by the private onTabSelected; player callbacks branch on it to choose between looping
     * the timeline range and keeping the music in step.
     */
    private int tabPosition = TAB_TRIM;
    /**
     * Read from the arguments and used as the first maximum of the progress bar, whose progress is
     * later passed straight to seekTo. On the music tab the bar's maximum is replaced by the
     * player's duration.
     */
    private long videoDuration = 0;
    /**
     * playButtonVisible turns false when a fade-out starts and true again in showPlayButton.
     * videoCompleted is set on completion and by openAddMusic, and cleared when playback starts.
     * isCancelled is reset for each convertVideo call and read by the FFmpeg progress and success
     * handlers.
     */
    private boolean
            playButtonVisible = true,
            videoCompleted = false,
            useOriginalResolution = true,
            isSilentVideo = false,
            is3gpVideo = false,
            isTrackingProgress = false,
            isCancelled = false;
    /**
     * Obtained in initViews; it runs the music command and is killed by cancelConvert.
     */
    private FFmpeg ffmpeg;
    private DbHelper dbHelper;
    private String videoResolution;

    /**
     * Rebuilt from a freshly inflated layout each time showSaveDialog runs, so no dialog widgets
     * carry over between saves.
     */
    private AlertDialog saveDialog;
    private AlertDialog.Builder saveDialogBuilder;
    private ResolutionAdapter resolutionAdapter;
    private EditText fileNameEdit;
    /**
     * Picks the command shape and output extension in convertVideo; it starts as trim and changes
     * only through the tab listener.
     */
    private int mode = MODE_TRIM;
    /**
     * Copied from the arguments. HomeFragment.OPEN_EDITOR selects the trim label and enables the
     * zero-length check in initVideoTimeline.
     */
    private int action = 0;

    /**
     * Receives two app actions: a pause request, and a chosen-music message carrying an FFmpeg
     * argument array under "command" and the music file under "path_music".
     */
    private BroadcastReceiver actionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Switching on a null String throws NullPointerException, so intents without an action
            // are dropped first.
            if (intent == null || intent.getAction() == null) {
                return;
            }
            switch (intent.getAction()) {
                case "action_pause_video":
                    pausePlayback();
                    break;
                case "choose_music":
                    // Stops the window from resizing when the soft keyboard appears while the
                    // command runs.
                    getActivity().getWindow().setSoftInputMode(
                            WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
                    // This dialog is only built here. It is shown from the callback's onStart() and
                    // dismissed on success or failure.
                    progressDialog = new ProgressDialog(getContext());
                    progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    progressDialog.setTitle(R.string.progress_dialog_saving);
                    progressDialog.setIndeterminate(true);
                    // Not cancelable, so the spinner stays up until the FFmpeg handler dismisses
                    // it on success or failure.
                    progressDialog.setCancelable(false);
                    String[] command = intent.getStringArrayExtra("command");
                    // musicPath must be stored before the command runs, because preparePlayer
                    // reads it from the success callback.
                    musicPath = intent.getStringExtra("path_music");
                    runFfmpegCommand(command);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Latest handle positions as passed to the timeline listener; convertVideo and the playback
     * checks recompute positions from the timeline itself instead.
     */
    private long leftProgressMs = 0;
    private long rightProgressMs = 0;
    /**
     * Length of the trimmed range in whole seconds, computed by convertVideo and used by the
     * progress handler as the divisor. In audio mode it keeps whatever value an earlier trim left,
     * 0 at first.
     */
    int trimDuration = 0;

    /**
     * initViews reads the arguments under "actrion", "video_model", "video_resolution",
     * "video_scope", "extra_is_silent_video", "extra_duration" and "extra_is_3gp_video".
     */
    public static TrimVideoFragment newInstance(Bundle arguments) {
        TrimVideoFragment fragment = new TrimVideoFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_trim_video;
    }

    @Override
    public void setupToolbar() {
        super.setupToolbar();
        getToolbar().setNavigationIcon(R.drawable.ic_back);
        // The back arrow pops this fragment; onDestroy then releases both players and the
        // receiver.
        getToolbar().setNavigationOnClickListener(v -> getFragmentManager().popBackStack());
    }

    /**
     * initViews must come first. It reads the arguments, including videoModel, and finds the views
     * that the player callbacks, the timeline listener and the tab listener later touch.
     */
    @Override
    public void onViewReady() {
        initViews();
        initVideoPlayer();
        initVideoTimeline();
        registerActionReceiver();
        initTabs();
    }

    public void initViews() {
        // ADJUST_NOTHING stays in force while this screen is up; onDestroy and a successful save
        // restore ADJUST_RESIZE.
        getActivity().getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);

        dbHelper = DbHelper.getInstance(getContext());
        action = getArguments().getInt("actrion");
        videoModel = getArguments().getParcelable("video_model");
        videoResolution = getArguments().getString("video_resolution");
        videoScope = getArguments().getString("video_scope");
        isSilentVideo = getArguments().getBoolean("extra_is_silent_video");
        videoDuration = getArguments().getLong("extra_duration");
        is3gpVideo = getArguments().getBoolean("extra_is_3gp_video");
        // The resolution argument must be two integers joined by "x". "1280x720" gives width 1280
        // and height 720, while a null or malformed value throws before any view is set up.
        String[] splits = videoResolution.split("x");
        videoWidth = Integer.parseInt(splits[0]);
        videoHeight = Integer.parseInt(splits[1]);
        AppLogger.log("xxx " + videoResolution + "___" + videoScope);
        // Without a model there is no file to play, so the fragment pops itself and leaves the
        // remaining views unbound.
        if (videoModel == null) {
            getFragmentManager().popBackStack();
            return;
        }
        ffmpeg = FFmpeg.getInstance(getContext());
        trimTextView = findView(R.id.tv_trim);
        // The trim button goes through onSaveClicked, which validates the range before any dialog
        // opens.
        trimTextView.setOnClickListener(v -> onSaveClicked());
        videoTimelineView = findView(R.id.video_timeline);
        playIcon = findView(R.id.iv_play);
        playIcon.setOnClickListener(this);
        startTimeText = findView(R.id.tv_start_time);
        endTimeText = findView(R.id.tv_end_time);
        controlPlayingView = findView(R.id.view_control_playing);
        // The volume and seek controls start hidden; only the music tab shows them.
        controlPlayingView.setVisibility(View.GONE);
        progressSeekBar = findView(R.id.seekBar);
        progressSeekBar.setOnSeekBarChangeListener(this);
        // The bar's range is the duration value itself, so its progress and the seekTo positions
        // share one unit.
        progressSeekBar.setMax((int) videoDuration);
        progressSeekBar.getProgressDrawable().setColorFilter(
                requireContext().getResources().getColor(R.color.colorAccent), PorterDuff.Mode.SRC_IN);
        progressSeekBar.getThumb().setColorFilter(
                requireContext().getResources().getColor(R.color.colorAccent), PorterDuff.Mode.SRC_IN);
        endTimeText.setText(MediaUtils.formatDuration(videoDuration));
        // The action argument decides the first label; the tab listener later replaces it for each
        // tab.
        if (action == HomeFragment.OPEN_EDITOR) {
            trimTextView.setText(getString(R.string.trim_video));
        } else {
            trimTextView.setText(getString(R.string.convert_to_gif));
        }

        mainView = findView(R.id.view);
        addMusicView = findView(R.id.view_add_music1);
        trimView = findView(R.id.view_trim1);
        musicPercentText = findView(R.id.tv_music_pecent);
        videoPercentText = findView(R.id.tv_video_pecent);
        videoVolumeSeekBar = findView(R.id.seekbar_volume);
        musicSeekBar = findView(R.id.seekbar_music);
        // Both volume bars start at 100, matching the initial videoVolume and musicVolume of 1.0.
        // The listeners are attached afterwards, so these calls do not reach onProgressChanged.
        musicSeekBar.setMax(MAX_PROGRESS);
        videoVolumeSeekBar.setMax(MAX_PROGRESS);
        videoVolumeSeekBar.setProgress(MAX_PROGRESS);
        musicSeekBar.setProgress(MAX_PROGRESS);
        videoVolumeSeekBar.setOnSeekBarChangeListener(this);
        musicSeekBar.setOnSeekBarChangeListener(this);

        // Only view_choose_music and view_control have cases in onClick; clicks on the other three
        // views reach its default branch and do nothing.
        findView(R.id.view2).setOnClickListener(this);
        findView(R.id.view3).setOnClickListener(this);
        findView(R.id.view_choose_music).setOnClickListener(this);
        findView(R.id.view_control).setOnClickListener(this);
        findView(R.id.view_seekbar).setOnClickListener(this);
    }

    /**
     * Each call first clears every pending message on hideHandler, so only the latest request
     * fades the button, 2000 ms after it was made.
     */
    private void scheduleHidePlayButton() {
        if (hideHandler == null) {
            hideHandler = new Handler();
        } else {
            hideHandler.removeCallbacksAndMessages(null);
        }
        hideHandler.postDelayed(() -> {
            playButtonVisible = false;
            playIcon.animate().cancel();
            // The animation is cancelled and alpha reset to 1 so the fade always starts from fully
            // visible, even if a fade-in was still running.
            playIcon.setAlpha(1f);
            playIcon.setVisibility(View.VISIBLE);
            playIcon.animate()
                    .alpha(0f)
                    .setInterpolator(new DecelerateInterpolator())
                    .setListener(new PlayIconFadeListener(this))
                    .start();
        }, 2000);
    }

    /**
     * Builds a horizontal dialog whose progress the FFmpeg progress handler sets as a percentage.
     * Its cancel button runs cancelConvert, and back presses or outside touches do not dismiss it.
     */
    private void showConvertProgressDialog() {
        convertProgressDialog = new ProgressDialog(getContext());
        convertProgressDialog.setCancelable(false);
        convertProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        convertProgressDialog.setTitle(getString(R.string.progress_dialog_saving));
        convertProgressDialog.setProgress(0);
        convertProgressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(android.R.string.cancel),
                (dialog, which) -> cancelConvert());
        convertProgressDialog.show();
    }

    private boolean isVideoPlaying() {
        // Null-checked because onDestroy clears the player field.
        return betterVideoPlayer != null && betterVideoPlayer.isPlaying();
    }

    private boolean isPlayButtonVisible() {
        return playButtonVisible;
    }

    /**
     * Returns the save dialog to the stream-copy option. The spinner goes back to its first entry
     * and is disabled, and useOriginalResolution tells convertVideo to build the copy command. The
     * preview shows the current videoWidth and videoHeight, which may already reflect a spinner
     * pick.
     */
    private void selectFastConvert() {
        previewResolutionText.setTextColor(getResources().getColor(R.color.white_80pc));
        dropdownIcon.setImageResource(R.drawable.iv_drop_not_select);
        resolutionSpinner.setSelection(0, false);
        previewResolutionText.setText(videoWidth + "x" + videoHeight);
        fastRadio.setImageResource(R.drawable.ic_radio_button_checked_black_24dp);
        slowRadio.setImageResource(R.drawable.ic_radio_button_unchecked_black_24dp);
        useOriginalResolution = true;
        resolutionSpinner.setEnabled(false);
    }

    /**
     * With useOriginalResolution false, convertVideo re-encodes through a scale filter using
     * customResolution, or the current width and height if nothing was picked.
     */
    private void selectSlowConvert() {
        useOriginalResolution = false;
        resolutionSpinner.setEnabled(true);
        slowRadio.setImageResource(R.drawable.ic_radio_button_checked_black_24dp);
        fastRadio.setImageResource(R.drawable.ic_radio_button_unchecked_black_24dp);
        previewResolutionText.setTextColor(getResources().getColor(R.color.white));
        dropdownIcon.setImageResource(R.drawable.ic_arrow_drop_down_black_24dp);
    }

    /**
     * On the trim and GIF tabs, playback is refused when the selected range is under 1000 ms. Each
     * position is its progress value times the video length: for a 10000 ms video with handles at
     * 0.30 and 0.38, 3800 - 3000 = 800, so the toast shows and the video does not play.
     */
    private void togglePlayback() {
        if (tabPosition == TAB_TRIM || tabPosition == TAB_GIF) {
            if (Math.round(videoTimelineView.getRightProgress() * videoTimelineView.getVideoLength())
                    - Math.round(
                    videoTimelineView.getLeftProgress() * videoTimelineView.getVideoLength()) < 1000) {
                Toast.makeText(requireContext(), getString(R.string.time_fail), Toast.LENGTH_SHORT).show();
                return;
            }
        }
        // On the music tab no range check applies; the player just toggles.
        if (betterVideoPlayer != null) {
            betterVideoPlayer.togglePlayPause();
        }
    }

    // Đọc width/height từ videoResolution
    private void parseResolution() {
        String[] splits = videoResolution.split("x");
        videoWidth = Integer.parseInt(splits[0]);
        videoHeight = Integer.parseInt(splits[1]);
    }

    /**
     * Clears any scheduled hide before fading in. setListener(null) stops the fade-out's listener
     * from also running at the end of this animation.
     */
    private void showPlayButton() {
        if (hideHandler != null) {
            hideHandler.removeCallbacksAndMessages(null);
        }
        playButtonVisible = true;
        playIcon.animate().cancel();
        playIcon.setAlpha(0f);
        playIcon.setVisibility(View.VISIBLE);
        playIcon.animate()
                .alpha(1f)
                .setListener(null)
                .setInterpolator(new DecelerateInterpolator())
                .start();
    }

    /**
     * Validates the range in whole seconds, rounding each handle separately. For a 30000 ms video
     * with handles at 0.1 and 0.5, leftSecond is 3 and duration is 15 - 3 = 12. Trims need at
     * least 1 second; GIFs need 1 to 20 seconds. Always returns true, even after a failed check.
     */
    private boolean onSaveClicked() {
        if (mode == MODE_GIF || mode == MODE_TRIM) {
            int leftSecond = Math.round(
                    videoTimelineView.getLeftProgress() * videoTimelineView.getVideoLength()
                            / 1000.0F);
            int duration = Math.round(
                    videoTimelineView.getRightProgress() * videoTimelineView.getVideoLength()
                            / 1000.0F) - leftSecond;
            if (mode == MODE_TRIM) {
                if (duration < 1) {
                    ToastUtils.makeText(getContext(), getString(R.string.time_fail), ToastUtils.TOAST_TYPE,
                            2).show();
                    return true;
                }
            } else if (duration < 1 || duration > 20) {
                ToastUtils.makeText(getContext(), getString(R.string.not_convert_to_gif), ToastUtils.TOAST_TYPE,
                        2).show();
                return true;
            }
        }
        // Trims ask for a name and a resolution. GIF and audio saves open SaveTask with a
        // timestamped default name and pass this fragment as the callback, whose onSaveName runs
        // convertVideo.
        if (mode == MODE_TRIM) {
            showSaveDialog();
        } else if (mode == MODE_GIF) {
            String fileName = "GIF_" + dateFormat.format(System.currentTimeMillis());
            saveTask = new SaveTask(getContext(), this, fileName, getString(R.string.save));
            saveTask.show();
        } else if (mode == MODE_AUDIO) {
            String fileName = "VA_" + dateFormat.format(System.currentTimeMillis());
            saveTask = new SaveTask(getContext(), this, fileName, getString(R.string.save));
            saveTask.show();
        }
        // The video pauses only once a dialog is open; a failed check returns earlier and leaves
        // it playing.
        pausePlayback();
        return true;
    }

    @Override
    public void onSeekEnded() {
        // Ends the tracking that the timeline listener starts.
        isTrackingProgress = false;
    }

    @Override
    public void onClick(View v) {
        // iv_play toggles playback, with the range check; view_choose_music opens music selection.
        switch (v.getId()) {
            case R.id.iv_play: {
                togglePlayback();
                break;
            }
            case R.id.view_choose_music: {
                openAddMusic();
                break;
            }
            // A tap on the video while it plays keeps the button up for another 2000 ms, and first
            // shows it if it was hidden or the video had completed. While the video is paused, a
            // tap only reveals a hidden button.
            case R.id.view_control:
                if (isVideoPlaying()) {
                    if (isPlayButtonVisible() && !videoCompleted) {
                        AppLogger.log("xxx 11111");
                        scheduleHidePlayButton();
                    } else {
                        AppLogger.log("xxx 22222");
                        showPlayButton();
                        scheduleHidePlayButton();
                    }
                } else {
                    AppLogger.log("xxx 33333");
                    if (isPlayButtonVisible()) {
                        return;
                    }
                    showPlayButton();
                }
                break;
            default:
                break;
        }
    }


    @Override
    public void onCompletion(MediaPlayer mp) {
        // Music completion is only logged; the video callbacks decide when the music stops.
        AppLogger.log("onStop mediaplayer");
    }

    @Override
    public void onDestroy() {
        // Undoes the ADJUST_NOTHING mode set in initViews and in the receiver.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered, so the call is wrapped.
        try {
            getContext().unregisterReceiver(actionReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Both players are stopped, reset and released, and their fields nulled so later null
        // checks skip them.
        if (betterVideoPlayer != null) {
            betterVideoPlayer.stop();
            betterVideoPlayer.reset();
            betterVideoPlayer.release();
            betterVideoPlayer = null;
        }
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pauses only a video that is playing, then shows the play button.
        pausePlayback();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        AppLogger.log(" prepare  media  ");
        try {
            mediaPlayerPrepared = true;
            mp.start();
            mp.setVolume(musicVolume, musicVolume);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            betterVideoPlayer.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, final int progress, boolean fromUser) {
        // One handler serves all three bars, told apart by view id.
        switch (seekBar.getId()) {
            case R.id.seekbar_volume: {
                // Progress 40 gives a volume of 0.4 and the text "40%". The value is stored even
                // with no player, so convertVideo still uses it.
                videoVolume = videoVolumeSeekBar.getProgress() / 100.0f;
                videoPercentText.setText(videoVolumeSeekBar.getProgress() + "%");
                if (betterVideoPlayer == null) {
                    return;
                }
                try {
                    betterVideoPlayer.setVolume(videoVolume, videoVolume);
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
                break;
            }
            case R.id.seekbar_music: {
                musicVolume = musicSeekBar.getProgress() / 100.0f;
                musicPercentText.setText(musicSeekBar.getProgress() + "%");
                if (mediaPlayer == null) {
                    return;
                }
                mediaPlayer.setVolume(musicVolume, musicVolume);
                break;
            }
            // Updates from onPositionChanged also arrive here with fromUser false and do not seek
            // the video.
            case R.id.seekBar: {
                if (fromUser) {
                    if (betterVideoPlayer != null) {
                        betterVideoPlayer.seekTo(progress);
                    }
                }
                // The music follows the drag only on the music tab.
                if (tabPosition != TAB_MUSIC || !fromUser) {
                    break;
                }
                if (mediaPlayer == null) {
                    return;
                }
                AppLogger.log("xxx position " + progress);
                try {
                    // The music moves only when the target is more than 1000 ms before its end:
                    // with 60000 ms of music, a drag to 59500 pauses the music instead. It
                    // restarts only if the video is already playing.
                    if (progress < mediaPlayer.getDuration() - 1000) {
                        AppLogger.log("xxx seek " + progress);
                        mediaPlayer.seekTo(progress);
                        if (betterVideoPlayer.isPlaying() && !mediaPlayer.isPlaying()) {
                            mediaPlayer.start();
                        }
                    } else {
                        if (mediaPlayer.isPlaying()) {
                            mediaPlayer.pause();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            }
            default:
                break;
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStop() {
        super.onStop();
        // Pauses the video without calling showPlayButton directly, unlike pausePlayback.
        if (betterVideoPlayer != null && betterVideoPlayer.isPlaying()) {
            betterVideoPlayer.pause();
        }
    }

    /**
     * Marks the video as completed, pauses it, pushes ChooseMusicFragment and asks MainActivity
     * for an interstitial. The receiver's choose_music action is where a music path and command
     * are handled.
     */
    private void openAddMusic() {
        videoCompleted = true;
        if (betterVideoPlayer != null && betterVideoPlayer.isPlaying()) {
            betterVideoPlayer.pause();
        }
        showFragment(new ChooseMusicFragment(), adsDisabled);
        ((MainActivity) requireActivity()).showInterstitialAd(false);
    }

    /**
     * Sets isCancelled so the progress and success handlers stop their work, kills a running
     * FFmpeg process and deletes whatever file savedFilePath names.
     */
    private void cancelConvert() {
        isCancelled = true;
        if (ffmpeg.isFFmpegCommandRunning()) {
            ffmpeg.killRunningProcesses();
        }
        if (savedFilePath != null) {
            new File(savedFilePath).delete();
        }
        if (convertProgressDialog != null) {
            convertProgressDialog.dismiss();
        }
    }
    /**
     * Each call resets useOriginalResolution and customResolution and re-reads the width and
     * height from the argument string, so a previous spinner choice does not leak into this
     * dialog.
     */
    private void showSaveDialog() {
        View content = getLayoutInflater().inflate(R.layout.dialog_save, null);
        saveDialogBuilder = new AlertDialog.Builder(getContext());
        saveDialogBuilder.setView(content);
        saveDialog = saveDialogBuilder.create();
        useOriginalResolution = true;
        customResolution = null;
        fileNameEdit = content.findViewById(R.id.edt_file_name);
        fastRadio = content.findViewById(R.id.iv_fast);
        slowRadio = content.findViewById(R.id.iv_slow);
        resolutionSpinner = content.findViewById(R.id.spinner);
        fastText = content.findViewById(R.id.tv_fast);
        fastText.setText(getContext().getString(R.string.fast) + "(" + getContext().getString(
                R.string.recommend) + ")");
        previewResolutionText = content.findViewById(R.id.tv_preview_resolution);
        dropdownIcon = content.findViewById(R.id.iv_dropdown);
        parseResolution();
        previewResolutionText.setText(videoWidth + "x" + videoHeight);
        previewResolutionText.setTextColor(getResources().getColor(R.color.white_80pc));
        // ResolutionUtils yields the offered sizes as one space-separated string of "WxH" entries,
        // which are split for the spinner.
        String allPossibleResolutionVideo = ResolutionUtils.getResolutions(videoHeight, videoWidth, is3gpVideo);
        String[] resolutions = allPossibleResolutionVideo.split(" ");
        resolutionAdapter = new ResolutionAdapter<String>(getContext(), R.layout.item_spinner, resolutions);
        resolutionAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // The spinner stays disabled until the slow option is chosen.
        resolutionSpinner.setEnabled(false);
        resolutionSpinner.setAdapter(resolutionAdapter);
        resolutionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                AppLogger.log("xxxxxxxxxxxxxx");
                // Choosing "854x480" sets width 854, height 480 and customResolution "854:480",
                // the form that FFmpeg's scale filter takes.
                String[] splits = resolutions[position].split("x");
                videoWidth = Integer.parseInt(splits[0]);
                videoHeight = Integer.parseInt(splits[1]);
                customResolution = splits[0] + ":" + splits[1];
                previewResolutionText.setText(splits[0] + "x" + splits[1]);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        TextView slow = content.findViewById(R.id.tv_show1);
        slow.setText(getString(R.string.stronger_video) + " " + getString(R.string.slower_convert));

        // Fast keeps the source resolution through stream copy; slow enables the spinner and
        // re-encodes.
        content.findViewById(R.id.view_fast_convert).setOnClickListener(v -> {
            selectFastConvert();
        });
        content.findViewById(R.id.view_slow_convert).setOnClickListener(v -> {
            selectSlowConvert();
        });
        content.findViewById(R.id.tv_cancel).setOnClickListener(v -> {
            MediaUtils.hideKeyboard(getActivity());
            saveDialog.dismiss();
        });
        // The name is trimmed and checked for emptiness and invalid characters. The dialog closes
        // only after convertVideo has been called.
        content.findViewById(R.id.tv_ok).setOnClickListener(v -> {
            String fileName = fileNameEdit.getText().toString().trim();
            if (TextUtils.isEmpty(fileName)) {
                ToastUtils.makeText(getContext(), getString(R.string.name_file_can_not_empty),
                        ToastUtils.TOAST_TYPE, 3).show();
                return;
            }
            if (MediaUtils.containsInvalidChars(fileName)) {
                ToastUtils.makeText(getContext(), getString(R.string.name_file_can_not_contain_character),
                        ToastUtils.TOAST_TYPE, 3).show();
                return;
            }
            convertVideo(fileName);
            saveDialog.dismiss();
        });

        fileNameEdit.setInputType(InputType.TYPE_CLASS_TEXT);
        // The default name is "VC_" plus a timestamp. It is fully selected so typing replaces it,
        // and the keyboard is requested as the dialog opens.
        fileNameEdit.setText("VC_"+dateFormat.format(System.currentTimeMillis()));
        fileNameEdit.setTextColor(Color.WHITE);
        fileNameEdit.setSelection(fileNameEdit.getText().length());
        fileNameEdit.selectAll();
        saveDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        saveDialog.show();
    }

    /**
     * Called from the music tab's save menu. This fragment is the SaveTask callback, so its
     * onSaveName runs convertVideo in audio mode with the chosen name.
     */
    public void saveAsAudioVideo() {
        pausePlayback();
        String fileName = "VA_" + dateFormat.format(System.currentTimeMillis());
        saveTask = new SaveTask(getContext(), this, fileName, getString(R.string.save));
        saveTask.show();
    }

    @Override
    public void cancelSave() {
        // Does nothing if no SaveTask was created; otherwise it dismisses the task and broadcasts
        // "close_keyboard".
        if (saveTask == null) {
            return;
        }
        saveTask.dismiss();
        getContext().sendBroadcast(new Intent("close_keyboard"));
    }

    @Override
    public void onInvalidCharacter() {
        ToastUtils.makeText(getContext(), getString(R.string.name_file_can_not_contain_character),
                ToastUtils.TOAST_TYPE, 3).show();
    }

    @Override
    public void onEmptyName() {
        ToastUtils.makeText(getContext(), getString(R.string.name_file_can_not_empty),
                ToastUtils.TOAST_TYPE, 3).show();
    }

    /**
     * Reports whether the last save dialog left the stream-copy option selected.
     */
    public boolean isOriginalResolution() {
        return useOriginalResolution;
    }

    public void pausePlayback() {
        // Only a playing video is paused, so a video that is already paused does not redraw the
        // button.
        if (betterVideoPlayer != null && betterVideoPlayer.isPlaying()) {
            betterVideoPlayer.pause();
            showPlayButton();
        }
    }

    /**
     * The pager is never shown. setupWithViewPager builds one tab per adapter page, so
     * TrimPagerAdapter must supply at least three pages or the getTabAt calls return null. The
     * text and icon set here replace the titles that come from the adapter.
     */
    public void initTabs() {
        TrimPagerAdapter adapter = new TrimPagerAdapter(getChildFragmentManager());
        final CustomViewPager pager = findView(R.id.viewPager);
        pager.setVisibility(View.GONE);
        pager.setAdapter(adapter);
        // Swiping is disabled, so tab taps are the only way to switch modes.
        pager.setPagingEnabled(false);
        final TabLayout tabLayout = findView(R.id.tabLayout);
        tabLayout.setupWithViewPager(pager);
        tabLayout.getTabAt(TAB_TRIM).setIcon(R.drawable.ic_cut);
        tabLayout.getTabAt(TAB_GIF).setIcon(R.drawable.ic_gift);
        tabLayout.getTabAt(TAB_MUSIC).setIcon(R.drawable.ic_msic);
        tabLayout.getTabAt(TAB_TRIM).setText(R.string.trim_video);
        tabLayout.getTabAt(TAB_GIF).setText(R.string.gif);
        tabLayout.getTabAt(TAB_MUSIC).setText(R.string.add_music);
        pager.setOffscreenPageLimit(2);
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // The private onTabSelected runs first: it stores tabPosition, seeks the video and
                // resets the progress bar before the views switch.
                TrimVideoFragment.this.onTabSelected(tab.getPosition());
                // The music tab sets mode to MODE_AUDIO, hides the timeline and trim button, shows
                // the volume controls and swaps in a save menu.
                if (tab.getPosition() == TAB_MUSIC) {
                    mode = tab.getPosition();
                    pager.setVisibility(View.INVISIBLE);
                    videoTimelineView.setVisibility(View.GONE);
                    mainView.setVisibility(View.VISIBLE);
                    controlPlayingView.setVisibility(View.VISIBLE);
                    trimTextView.setVisibility(View.GONE);
                    getToolbar().getMenu().clear();
                    getToolbar().setTitle(getString(R.string.add_music));
                    getToolbar().inflateMenu(R.menu.menu_save);
                    getToolbar().getMenu()
                            .findItem(R.id.item_save)
                            .setOnMenuItemClickListener(item -> {
                                // Saving needs a loaded video and a chosen music file; returning
                                // true consumes the click after the toast.
                                if (betterVideoPlayer == null || musicPath == null) {
                                    ToastUtils.makeText(getContext(),
                                            getString(R.string.you_not_add_music), ToastUtils.TOAST_TYPE,
                                            0).show();
                                    return true;
                                }
                                betterVideoPlayer.pause();
                                saveAsAudioVideo();
                                return false;
                            });
                } else {
                    // Trim and GIF share one layout and differ only in mode and button text.
                    if (tab.getPosition() == TAB_TRIM) {
                        mode = tab.getPosition();
                        trimTextView.setText(getString(R.string.trim_video));
                    } else {
                        AppLogger.log("xxx index GIF" + tab.getPosition());
                        mode = tab.getPosition();
                        trimTextView.setText(getString(R.string.convert_to_gif));
                    }
                    trimTextView.setVisibility(View.VISIBLE);
                    pager.setVisibility(View.INVISIBLE);
                    videoTimelineView.setVisibility(View.VISIBLE);
                    mainView.setVisibility(View.GONE);
                    controlPlayingView.setVisibility(View.GONE);
                    getToolbar().getMenu().clear();
                    getToolbar().setTitle(getString(R.string.video_editor));
                    // Leaving the music tab pauses the video. The music is rewound to 0 and paused
                    // only if it was playing.
                    if (betterVideoPlayer != null && betterVideoPlayer.isPlaying()) {
                        betterVideoPlayer.pause();
                    }
                    try {
                        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                            mediaPlayer.seekTo(0);
                            mediaPlayer.pause();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * On the music tab the video restarts from 0; on the other tabs it jumps to the left handle,
     * so 0.25 of a 20000 ms video gives 5000. After 100 ms it is paused if playing, and the
     * progress bar and start time return to zero.
     */
    private void onTabSelected(int index) {
        tabPosition = index;
        if (betterVideoPlayer != null) {
            if (tabPosition == TAB_MUSIC) {
                betterVideoPlayer.seekTo(0);
            } else {
                betterVideoPlayer.seekTo(
                        Math.round(videoTimelineView.getLeftProgress() * videoTimelineView.getVideoLength()));
            }
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (betterVideoPlayer.isPlaying()) {
                        betterVideoPlayer.pause();
                    }
                }
            }, 100);
        }
        startTimeText.setText(MediaUtils.formatDuration(0));
        progressSeekBar.setProgress(0);
        showPlayButton();
    }

    /**
     * Builds the FFmpeg arguments for the current mode and starts ConvertService with them; the
     * command itself is not run in this fragment.
     */
    private void convertVideo(String namePath) {
        isCancelled = false;
        // The folder comes from the "local_save_file" preference and falls back to SampleClips on
        // external storage. A stored folder must end with a separator, since the name is appended
        // directly.
        savedFilePath = PrefsHelper.getInstance().get("local_save_file", String.class, "");
        if (TextUtils.isEmpty(savedFilePath)) {
            savedFilePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/SampleClips/";
        }
        if (!new File(savedFilePath).exists()) {
            new File(savedFilePath).mkdirs();
        }

        int startTime = 0;
        // Trim and GIF ranges are rounded to whole seconds per handle, as in onSaveClicked. A
        // range that rounds to less than 1 second stops here and no service starts.
        if (mode == MODE_TRIM || mode == MODE_GIF) {
            startTime = Math.round(videoTimelineView.getLeftProgress() * videoTimelineView.getVideoLength() / 1000.0F);
            trimDuration = Math.round(videoTimelineView.getRightProgress() * videoTimelineView.getVideoLength() / 1000.0F) - startTime;
            if (trimDuration < 1) {
                ToastUtils.makeText(getContext(), getString(R.string.time_video_failed), ToastUtils.TOAST_TYPE,
                        0).show();
                return;
            }
        }
        // Trims and audio mixes keep the source file's extension; GIFs get ".gif".
        if (mode == MODE_TRIM || mode == MODE_AUDIO) {
            savedFilePath += namePath + MediaUtils.getExtension(videoModel.getPath());
        } else {
            savedFilePath += namePath + ".gif";
        }
        // An existing file is not overwritten here; the user must choose another name.
        if (new File(savedFilePath).exists()) {
            Toast.makeText(getContext(), getString(R.string.name_file_exist), Toast.LENGTH_SHORT).show();
            return;
        }
        String[] command = null;
        if (mode == MODE_TRIM) {
            // Stream copy: -ss placed before -i seeks in the input, and -c copy avoids
            // re-encoding. With startTime 3 and trimDuration 12, this copies 12 seconds starting
            // at second 3.
            if (useOriginalResolution) {
                command = new String[]{"-ss", "" + startTime, "-i", videoModel.getPath(),
                        "-t", String.valueOf(trimDuration), "-async", "-1", "-c", "copy", savedFilePath};
            } else {
                // If the spinner never fired, the current width and height become the scale
                // target.
                if (customResolution == null) {
                    customResolution = videoWidth + ":" + videoHeight;
                }
                AppLogger.log("xxx size: " + videoWidth + "___" + videoHeight);
                command = new String[]{"-ss", "" + startTime, "-i", videoModel.getPath(),
                        "-t", String.valueOf(trimDuration), "-async", "-1", "-vf",
                        "scale=" + customResolution, "-preset", "ultrafast", savedFilePath};
            }
        } else if (mode == MODE_GIF) {
            // GIFs are scaled to 480 pixels wide, with height -1 keeping the aspect ratio, at 10
            // frames per second; -y lets FFmpeg overwrite.
            command = new String[]{"-ss", "" + startTime, "-t", "" + trimDuration, "-y", "-i", videoModel.getPath(),
                    "-vf", "scale=480:-1", "-r", "10" , savedFilePath};
        } else if (mode == MODE_AUDIO) {
            // The extension is also the audio codec name given to -c:a: "aac" by default, "mp3"
            // when the source path contains ".avi".
            String extension = "aac";
            if (videoModel.getPath().contains(".avi")) {
                extension = "mp3";
            }
            // A silent video takes only the music track. "-shortest" is added when the music is
            // longer than the value parsed from videoModel.getDuration().
            if (isSilentVideo) {
                // Both durations come from parsed values; a getDuration string that is not a
                // number throws here.
                if (MediaUtils.getDuration(musicPath) > Long.parseLong(videoModel.getDuration())) {
                    command = new String[]{"-i", videoModel.getPath(), "-i", musicPath, "-filter:a",
                            "volume=" + musicVolume, "-c:v", "copy", "-c:a", extension, "-shortest", savedFilePath};
                } else {
                    command = new String[]{"-i", videoModel.getPath(), "-i", musicPath, "-filter:a",
                            "volume=" + musicVolume, "-c:v", "copy", "-c:a", extension, "-strict", "experimental", savedFilePath};
                }
            } else {
                AppLogger.log("xxx 22222222 333333");
                // Each input's audio gets its own volume, then amix combines them. With
                // videoVolume 0.5 and musicVolume 1.0 the graph reads
                // "[0:a]volume=0.5[a0];[1:a]volume=1.0[a1];[a0][a1]amix=inputs=2[a]". Video is
                // copied from the first input.
                command = new String[]{"-i", videoModel.getPath(), "-i", musicPath, "-filter_complex",
                        "[0:a]volume=" + videoVolume + "[a0];[1:a]volume=" + musicVolume
                                + "[a1];[a0][a1]amix=inputs=2[a]", "-map", "0:v", "-map", "[a]",
                        "-c:v", "copy", "-c:a", extension, savedFilePath};
            }
        }
        // Sent as extra_type_convert: 0 for trim, 1 for GIF and 2 otherwise, the same numbers as
        // the mode constants.
        int modeConvert = 0;
        if (mode == MODE_TRIM) {
            modeConvert = 0;
        } else if (mode == MODE_GIF) {
            modeConvert = 1;
        } else {
            modeConvert = 2;
        }
        // videoModel.getDuration() must parse as a long, or this throws before the service starts.
        // trimDuration goes along as the length of the output file.
        requireContext().startService(new Intent(getContext(), ConvertService.class)
                .setAction("action_convert")
                .putExtra("extra_command_execute", command)
                .putExtra("extra_video_path", videoModel.getPath())
                .putExtra("extra_video_title", namePath)
                .putExtra("extra_new_video_path", savedFilePath)
                .putExtra("extra_duration", Long.parseLong(videoModel.getDuration()))
                .putExtra("extra_type_convert", modeConvert)
                .putExtra("extra_music_path", musicPath)
                .putExtra("extra_duration_destination_file", trimDuration));
    }

    private void initVideoTimeline() {
        videoTimelineView.reset();
        // The timeline loads frames from the same file the player shows.
        videoTimelineView.setVideoPath(videoModel.getPath());
        // Every drag pauses the video, seeks it to the left handle and shows the play button, so
        // playback resumes from the new start.
        videoTimelineView.setOnProgressChangeListener((changed, left, right) -> {
            isTrackingProgress = true;
            leftProgressMs = left;
            rightProgressMs = right;

            // Handle moves before the player exists only record the positions.
            if (betterVideoPlayer == null) return;
            if (betterVideoPlayer.isPlaying()) {
                betterVideoPlayer.pause();
            }

            AppLogger.log("xxx right: " + right + "___" + left);
            // The under-1000 ms warning shows once per short range. It stays quiet while the range
            // remains short and is re-armed when the range grows back to 1000 ms or more.
            if (right - left < 1000 && !timeWarningShown) {
                timeWarningShown = true;
                Toast.makeText(requireContext(), getString(R.string.time_video_failed), Toast.LENGTH_SHORT).show();
            } else if (right - left >= 1000) {
                timeWarningShown = false;
            }
            betterVideoPlayer.seekTo(
                    Math.round(videoTimelineView.getLeftProgress() * videoTimelineView.getVideoLength())
            );

            showPlayButton();
        });

        // In editor mode a timeline length of zero or less is treated as unsupported: a toast
        // shows and "action_back_video_editor" is broadcast.
        if (action == HomeFragment.OPEN_EDITOR) {
            if (videoTimelineView.getVideoLength() <= 0) {
                AppLogger.log("xxxxxxxxxxxxxxxaaaaaaaaaa");
                ToastUtils.makeText(getContext(), getString(R.string.not_support_this_file),
                        ToastUtils.TOAST_TYPE, 0).show();
                getContext().sendBroadcast(new Intent("action_back_video_editor"));
            }
        }
    }

    /**
     * Guard for the short-range toast in the timeline listener.
     */
    private boolean timeWarningShown = false;
    /**
     * Set by the music player's onPrepared and cleared by preparePlayer. The video's onStarted
     * clears it once, and the progress callback checks the music length only while it is set.
     */
    private boolean mediaPlayerPrepared = false;

    /**
     * Wires the video player with no autoplay, its own play control hidden, and callbacks that
     * keep the music in step on the music tab and loop the selected range on the other tabs.
     */
    private void initVideoPlayer() {
        videoUri = Uri.fromFile(new File(videoModel.getPath()));
        betterVideoPlayer = findView(R.id.bvp);
        betterVideoPlayer.setAutoPlay(false);
        betterVideoPlayer.setHideControlPlay(true);
        betterVideoPlayer.setSource(videoUri);
        betterVideoPlayer.setHideControlsOnPlay(true);
        betterVideoPlayer.setBottomProgressBarVisibility(false);
        betterVideoPlayer.enableSwipeGestures(getActivity().getWindow());
        betterVideoPlayer.setCallback(new BetterVideoCallback() {
            @Override
            public void onPrepared(BetterVideoPlayer player) {
                AppLogger.log("Prepared");
            }

            @Override
            public void onPlayStateChanged(boolean playing) {
                // The icon follows the play state: playing schedules the fade-out, and pausing
                // brings the button back.
                if (playing) {
                    playIcon.setImageResource(R.drawable.ic_pause_video);
                    AppLogger.log("xxxffff updaeeeeee");
                    scheduleHidePlayButton();
                } else {
                    playIcon.setImageResource(R.drawable.ic_play_video);
                    showPlayButton();
                    AppLogger.log("xxxffff updaeeeeee 11111111");
                }
            }

            @Override
            public void onPreparing(BetterVideoPlayer player) {
                AppLogger.log("Preparing");
            }

            @Override
            public void onStopped(BetterVideoPlayer player) {
                AppLogger.log(" Stop video ");
                // A stopped video stops the music too. MediaPlayer.stop can throw
                // IllegalStateException in some player states, so the call is wrapped.
                if (mediaPlayer == null) {
                    return;
                }
                try {
                    mediaPlayer.stop();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onCompletion(BetterVideoPlayer player) {
                videoCompleted = true;
                Log.e("xxx complete", "compadfafasdf 11111111111");
                // On the music tab the music is rewound and paused 100 ms later; the other tabs
                // only reset the icon and show the button.
                if (tabPosition == TAB_MUSIC) {
                    videoCompleted = true;
                    playIcon.setImageResource(R.drawable.ic_play_video);
                    showPlayButton();
                    if (mediaPlayer == null) {
                        return;
                    }
                    try {
                        mediaPlayer.seekTo(0);
                        new Handler().postDelayed(() -> {
                            mediaPlayer.pause();
                        }, 100);
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    }
                } else {
                    playIcon.setImageResource(R.drawable.ic_play_video);
                    showPlayButton();
                }
            }

            @Override
            public void onStarted(BetterVideoPlayer player) {
                // Clears videoCompleted. On the music tab it applies videoVolume and starts the
                // music, unless mediaPlayerPrepared is set; then the flag is cleared and the music
                // is left to the start already made in onPrepared. The other tabs always play at
                // full volume.
                videoCompleted = false;
                if (tabPosition == TAB_MUSIC) {
                    if (player.isPrepared()) {
                        player.setVolume(videoVolume, videoVolume);
                    }

                    AppLogger.log("Started");
                    if (mediaPlayer == null) {
                        return;
                    }
                    AppLogger.log("Started 1111111111");
                    if (mediaPlayerPrepared) {
                        mediaPlayerPrepared = false;
                        return;
                    }
                    AppLogger.log("Started 2222222222");
                    try {
                        if (videoCompleted) {
                            AppLogger.log("Started 3333333333");
                            mediaPlayer.seekTo(0);
                            if (!mediaPlayer.isPlaying()) {
                                mediaPlayer.start();
                            }
                        } else {
                            AppLogger.log("Started 44444444");
                            if (!mediaPlayer.isPlaying()) {
                                AppLogger.log("Started 55555555");
                                mediaPlayer.start();
                            }
                        }
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    }
                } else {
                    player.setVolume(1, 1);
                }
            }

            @Override
            public void onPaused(BetterVideoPlayer player) {
                AppLogger.log("betterVideoplayer Paused");
                // Pausing the video also pauses the music on the music tab.
                if (tabPosition == TAB_MUSIC) {
                    if (mediaPlayer == null) {
                        return;
                    }
                    try {
                        if (mediaPlayer.isPlaying()) {
                            mediaPlayer.pause();
                        }
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onBuffering(int percent) {
                AppLogger.log("Buffering " + percent);
            }

            @Override
            public void onError(BetterVideoPlayer player, Exception e) {
                // Any playback error shows a toast and leaves the screen.
                AppLogger.log("Errorxxx " + e.getMessage());
                ToastUtils.makeText(getContext(), getString(R.string.not_support_this_file),
                        ToastUtils.TOAST_TYPE, 3).show();
                getFragmentManager().popBackStack();
            }

            @Override
            public void onPositionChanged(int position, BetterVideoPlayer player) {
                // Only the music tab moves the progress bar from playback: its maximum tracks the
                // player's duration and the start text shows the position.
                if (tabPosition == TAB_MUSIC) {
                    progressSeekBar.setMax(betterVideoPlayer.getDuration());
                    progressSeekBar.setProgress(betterVideoPlayer.getCurrentPosition());
                    endTimeText.setText(MediaUtils.formatDuration(betterVideoPlayer.getDuration()));
                    startTimeText.setText(MediaUtils.formatDuration(position));
                    progressSeekBar.setProgress(position);
                }
            }

            @Override
            public void onToggleControls(BetterVideoPlayer player, boolean state) {
            }
        });
        // On the music tab, once the music is prepared, it is paused when the video position
        // reaches the music's length. On the other tabs playback stays inside the range: with a
        // 20000 ms video and handles at 0.25 and 0.5, reaching 10000 pauses the video and seeks
        // back to 5000.
        betterVideoPlayer.setProgressCallback((position, totalDuration) -> {
            AppLogger.log("posssssssss    " + position);
            if (tabPosition == TAB_MUSIC) {
                if (mediaPlayer == null) {
                    return;
                }
                if (mediaPlayerPrepared) {
                    if (position >= mediaPlayer.getDuration()) {
                        AppLogger.log("video longer than media");
                        if (mediaPlayer.isPlaying()) {
                            AppLogger.log("video longer than media 11111111");
                            mediaPlayer.pause();
                        }
                    }
                }
            } else {
                long seekTime = Math.round(videoTimelineView.getLeftProgress() * videoTimelineView.getVideoLength());
                if (position >= Math.round(
                        videoTimelineView.getRightProgress() * videoTimelineView.getVideoLength()) && betterVideoPlayer.isPrepared()
                        && betterVideoPlayer.isPlaying()) {
                    betterVideoPlayer.pause();
                    betterVideoPlayer.seekTo((int) seekTime);
                }
            }
        });
    }

    private void registerActionReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("action_pause_video");
        intentFilter.addAction("choose_music");
        // RECEIVER_NOT_EXPORTED keeps broadcasts from other apps out; onDestroy unregisters the
        // receiver.
        ContextCompat.registerReceiver(getContext(), actionReceiver, intentFilter,
                ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    /**
     * Runs the FFmpeg command for the chosen music and reloads the music player when it succeeds.
     *
     * @param command FFmpeg arguments
     */
    private void runFfmpegCommand(String[] command) {
        try {
            // onStart shows the spinner built by the receiver. Success dismisses it, rewinds the
            // video to 0 and loads musicPath into a new music player, while failure only dismisses
            // it. If another command is already running, the exception is logged and nothing is
            // shown.
            ffmpeg.execute(command, new ExecuteBinaryResponseHandler() {
                @Override
                public void onFinish() {
                }

                @Override
                public void onFailure(String s) {
                    AppLogger.log("Failed   " + s);
                    try {
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onSuccess(String s) {
                    AppLogger.log("Successs  ad\u0111     " + s);

                    try {
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (betterVideoPlayer != null) {
                        betterVideoPlayer.seekTo(0);
                    }
                    preparePlayer();

                }

                @Override
                public void onProgress(String s) {
                }

                @Override
                public void onStart() {
                    progressDialog.show();
                }
            });
        } catch (FFmpegCommandAlreadyRunningException e) {
            e.printStackTrace();
        }
    }

    /**
     * Releases any earlier music player, then prepares a new one synchronously from musicPath; the
     * listeners are attached after prepare() returns. Errors are logged and leave
     * mediaPlayerPrepared false.
     */
    private void preparePlayer() {

        mediaPlayerPrepared = false;
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        try {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setDataSource(musicPath);
            mediaPlayer.prepare();
            mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    AppLogger.log(" onError mediaplayer");
                    return false;
                }
            });

            mediaPlayer.setOnPreparedListener(this);
            mediaPlayer.setOnCompletionListener(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onSaveName(String outputFile, String outputFormat) {
        // Only the name is used; convertVideo picks the extension from the mode.
        convertVideo(outputFile);
        getContext().sendBroadcast(new Intent("close_keyboard"));
    }

    /**
     * Runs a command. When isForce is false and the run was not cancelled, it registers the output
     * with the media store and the database, then opens MyStudioFragment. With isForce true,
     * success only triggers a scan and progress lines are ignored.
     */
    private void runFfmpegAndSave(String[] command, String outputPath, String namePath,
                                  boolean isForce) {
        try {
            ffmpeg.execute(command, new ExecuteBinaryResponseHandler() {
                @Override
                public void onFinish() {
                    AppLogger.log("aaaaaaaaaa");
                }

                @Override
                public void onFailure(String s) {
                    AppLogger.log("Failed     " + s);
                    try {
                        if (convertProgressDialog != null) {
                            convertProgressDialog.dismiss();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    ToastUtils.makeText(getContext(), getString(R.string.can_not_create_file),
                            ToastUtils.TOAST_TYPE, 3).show();
                }

                @Override
                public void onSuccess(String s) {
                    if (isForce) {
                        AppLogger.log("naaaaaaaaaaa  " + s);
                        // The string passed to scanFile is the text that FFmpeg returns on
                        // success.
                        MediaUtils.scanFile(s);
                    } else {
                        if (isCancelled) {
                            return;
                        }
                        // GIFs go through insertMedia and videos through insertVideo.
                        if (mode != MODE_TRIM && mode != MODE_AUDIO) {
                            MediaStoreHelper.insertMedia(getContext(), outputPath, namePath);
                        } else {
                            MediaStoreHelper.insertVideo(getContext(), outputPath, namePath);
                        }
                        // Videos record their duration, size and a type of 0. A trim with a picked
                        // size stores the new width and height; otherwise the source resolution
                        // argument is stored. GIFs record duration 0, type 2 and no resolution.
                        if (mode == MODE_TRIM || mode == MODE_AUDIO) {
                            String resolution = videoResolution;
                            if (mode == MODE_TRIM) {
                                resolution = useOriginalResolution ? videoResolution : videoWidth + "x" + videoHeight;
                            }
                            dbHelper.insertRecord(namePath, outputPath,
                                    MediaUtils.getDuration(outputPath),
                                    String.valueOf(new File(outputPath).length()),
                                    0,
                                    resolution, "");
                        } else {
                            dbHelper.insertRecord(namePath, outputPath, 0,
                                    String.valueOf(new File(outputPath).length()),
                                    2, "", "");
                        }
                        ToastUtils.makeText(getContext(), getString(R.string.save_video_success),
                                ToastUtils.TOAST_TYPE, 1).show();
                        try {
                            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        try {
                            // Set to 100 before dismissing so the bar ends full; both calls are
                            // wrapped in case the dialog is missing or already gone.
                            convertProgressDialog.setProgress(100);
                            convertProgressDialog.dismiss();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        Bundle bundle = new Bundle();
                        // open_fragment is 0 for video output and 2 for GIFs, the same numbers
                        // used as record types.
                        if (mode == MODE_TRIM || mode == MODE_AUDIO) {
                            bundle.putInt("open_fragment", 0);
                        } else {
                            bundle.putInt("open_fragment", 2);
                        }
                        MyStudioFragment myStudioFragment = new MyStudioFragment();
                        myStudioFragment.setArguments(bundle);
                        replaceFragment(myStudioFragment, adsDisabled);
                        // The interstitial shows only when ads are enabled.
                        if (!adsDisabled) {
                            InterstitialAds.show();
                        }
                    }
                }

                @Override
                public void onProgress(String s) {
                    if (isForce) {
                        return;
                    }
                    // A pending cancel also kills FFmpeg on the next progress line, in case the
                    // process was still running.
                    if (isCancelled && ffmpeg.isFFmpegCommandRunning()) {
                        ffmpeg.killRunningProcesses();
                    }
                    AppLogger.log("xxx" + s);
                    int currentDuration = 0;
                    int progress = 0;
                    float percent = 0;
                    try {
                        if (mode == MODE_AUDIO) {
                            // In audio mode the position is parsed against the source duration
                            // rather than trimDuration.
                            currentDuration = (int) MediaUtils.parseProgress(s,
                                    Long.parseLong(videoModel.getDuration()));
                            // The string from videoModel.getDuration() is divided by 1000 to get the total.
                            // With "90000" the total is 90, so a parsed position of 45 gives 0.5
                            // and the dialog shows 50.
                            float totalDur = Float.parseFloat(videoModel.getDuration()) / 1000;
                            percent = currentDuration / totalDur;
                        } else {
                            // Trim and GIF progress is relative to trimDuration: 6 of 12 seconds
                            // gives 0.5, shown as 50.
                            currentDuration = (int) MediaUtils.parseProgress(s, trimDuration);
                            percent = (float) currentDuration / trimDuration;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // If parsing throws, percent stays 0 and the dialog keeps its last value,
                    // since only positive progress is applied.
                    progress = (int) (percent * 100);
                    AppLogger.log("xxx     " + progress);
                    try {
                        if (convertProgressDialog != null) {
                            if (progress > 0) {
                                convertProgressDialog.setProgress(progress);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onStart() {
                    AppLogger.log("xxx starttttttttttttt");
                }
            });
        } catch (FFmpegCommandAlreadyRunningException e) {
            e.printStackTrace();
        }
    }

    /**
     * The remaining callbacks are required by the implemented interfaces and do nothing here.
     */
    @Override
    public void onLongReceived(long right) {
    }

    @Override
    public void onLongReceivedB(long right) {
    }

    @Override
    public void onSeekStarted() {
    }

    @Override
    public void onSeekChanged() {
    }

    @Override
    public void onEmptyC() {
    }

    @Override
    public void onEmptyD() {
    }

    @Override
    public void onEmptyE() {
    }

    @Override
    public void onEmptyF() {
    }
}
