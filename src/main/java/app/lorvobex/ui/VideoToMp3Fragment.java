/*
 * Lets the user trim a span of a local video on a timeline, preview it in a player, pick an audio
 * format and bitrate, name the result, and start a background service that extracts that span as
 * an audio file. initViews runs readArguments, bindViews, setupPlayer and setupTimeline in that
 * order. The timeline's left and right progress values, multiplied by the video length, give the
 * span used for preview looping, the one-second checks and the command's start and duration.
 * Format and bitrate choices are kept in shared fields (selectedExt, selectedBitrateValue, isM4a,
 * isCopy), which convert reads once the save-name dialog returns a name.
 */
package app.lorvobex.ui;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;

import app.ads.AdManager;
import app.lorvobex.callback.SaveNameCallback;
import app.lorvobex.task.SaveTask;
import app.lorvobex.util.AppLogger;
import app.lorvobex.util.PrefsHelper;
import app.lorvobex.util.toast.ToastUtils;

import com.halilibo.bettervideoplayer.BetterVideoCallback;
import com.halilibo.bettervideoplayer.BetterVideoPlayer;

import dev.video.mixer.edito.cutter.R;
import dev.video.studio.model.VideoModel;
import dev.video.studio.service.ConvertService;
import dev.video.studio.video.VideoControllerView;
import dev.video.studio.video.VideoTimelineView;
import dev.video.studio.view.RangeSeekBar;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class VideoToMp3Fragment extends BaseFragment implements View.OnClickListener, VideoControllerView.ControllerListener, SaveNameCallback {
    /**
     * Indexes into the parallel extensions and formatLabels arrays; the format menus also pass 3
     * directly for the AAC entry.
     */
    private static final int MP3_INDEX = 0, WAV_INDEX = 1, M4A_INDEX = 2;
    private static final int DEFAULT_M4A_INDEX = 2;
    public static int defaultFormatIndex = DEFAULT_M4A_INDEX;
    public static int currentFormatIndex;
    private static final String MP4_EXT = ".mp4";
    View formatButton, bitrateButton;
    ImageView playButton;
    private String defaultExt = ".mp3", mTempOutputFileName = null;
    private String outputName;
    /**
     * Used only to build the default output name offered by the save dialog, e.g. AC_ followed by
     * the current date and time.
     */
    private SimpleDateFormat mDateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US);
    /**
     * Parallel to formatLabels: the same index gives the extension appended to the output file and
     * the label shown in formatText.
     */
    private String[] extensions = { ".mp3", ".wav", ".m4a", ".aac", ".ogv" };
    /**
     * Parallel to m4aBitrateLabels; selectM4aBitrate indexes both tables with 0 to 2.
     */
    private String[] m4aBitrateValues = { "128k", "192k", "256k" };
    private String[] m4aBitrateLabels = { "128kbps", "192kbps", "256kbps" };
    private String[] formatLabels = { "MP3", "WAV", "M4A", "AAC", "OGG" };

    /**
     * Last M4A bitrate chosen; convert falls back to 128k when it is still null.
     */
    private String m4aBitrate = null;
    private String selectedBitrate = "128k";
    /**
     * selectedExt stays null until a format is picked, and convert then falls back to .mp3;
     * selectedBitrateValue is the bitrate passed to the audio bitrate option of every non-copy
     * command.
     */
    private String selectedExt = null, selectedBitrateValue = null;
    private TextView formatText,bitrateText;
    private Handler handler;
    /**
     * MP3 table with five entries, parallel to bitrateValues; selectMp3Bitrate indexes both with 0
     * to 4.
     */
    private String[] bitrateLabels={"128kbps", "160kbps", "192kbps", "256kbps", "320kbps"};
    private String[] bitrateValues={"128k", "160k", "192k", "256k", "320k"};
    private int duration;
    private VideoTimelineView timeline;
    /**
     * Command arguments built by convert for the most recent save and sent to ConvertService.
     */
    private String[] args;
    /**
     * displayHideMode is true while the play button is shown; isCopy selects the
     * copy-without-re-encoding command; lengthError remembers that the short-span message was
     * already shown.
     */
    private boolean playbackFinished = false, isCopy = false, isM4a = false, lengthError = false,
           displayHideMode = true, isMp4Video = false;
    private BetterVideoPlayer videoPlayer;
    private RangeSeekBar seekBar;
    private ProgressDialog pd;
    private SaveTask task;
    private VideoModel videoModel;
    /**
     * Set to true when the timeline moves and back to false in onSeekEnded.
     */
    private boolean userSeeking;
    /**
     * Holds the output folder and then, once convert appends name and extension, the full file
     * path that cancelConversion deletes.
     */
    private String outputPath;

    private View cancelView;
    private AdManager adManager;

    /**
     * Schedules the play button to fade out after two seconds, keeping at most one pending hide.
     */
    private void hideControlsDelayed() {
        // The Handler is created on first use, so it binds to the looper of the thread that first
        // calls this method.
        if (handler == null) {
            handler = new Handler();
        } else {
            // Drops any earlier pending hide so repeated calls restart the two-second wait instead
            // of stacking fades.
            handler.removeCallbacksAndMessages(null);
        }
        handler.postDelayed(() -> {
            // Marks controls as hidden before the fade starts, so areControlsVisible reports false
            // during the animation.
            displayHideMode = false;
            playButton.animate().cancel();
            playButton.setAlpha(1f);
            playButton.setVisibility(View.VISIBLE);
            playButton.animate().alpha(0f)
                    .setInterpolator(new DecelerateInterpolator())
                    .setListener(new HidePlayButtonListener(this))
                    .start();
        }, 2000);
    }

    /**
     * The format and bitrate rows both route to onClick, which tells them apart by view id.
     */
    private void bindViews() {
        bitrateButton = findView(R.id.view_bitrate);
        formatButton = findView(R.id.view_format);

        bitrateButton.setOnClickListener(this);
        formatButton.setOnClickListener(this);
    }

    /**
     * Builds a non-cancelable horizontal progress dialog whose only exit is the Cancel button.
     */
    private void showSaveProgress() {
        pd = new ProgressDialog(getContext());
        pd.setCancelable(false);
        pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);

        pd.setTitle(getString(R.string.progress_dialog_saving));
        pd.setProgress(0);
        // Cancel runs cancelConversion, which also dismisses this dialog and deletes the partial
        // output file.
        pd.setButton(DialogInterface.BUTTON_NEGATIVE,
                getString(android.R.string.cancel),
                (dialog, which) -> cancelConversion());
        pd.show();
    }

    /**
     * setup video player and video display
     */
    private void setupPlayer() {
        // Plays the local file through a file Uri; the callbacks keep the play button icon and
        // visibility in step with the player state.
        Uri uri = Uri.fromFile(new File(videoModel.getPath()));

        videoPlayer = findView(R.id.bvp);
        // Playback starts only from onPlayClicked, and the player's own play control stays hidden
        // because the separate playButton replaces it.
        videoPlayer.setAutoPlay(false);
        videoPlayer.setHideControlPlay(true);
        videoPlayer.setSource(uri);
        videoPlayer.setHideControlsOnPlay(true);
        videoPlayer.setBottomProgressBarVisibility(false);
        videoPlayer.enableSwipeGestures(getActivity().getWindow());
        videoPlayer.setCallback(new BetterVideoCallback() {
            @Override
            public void onPlayStateChanged(boolean playing) {
                playButton.setImageResource(playing ? R.drawable.ic_pause_video : R.drawable.ic_play_video);
                // Playing schedules the button to fade out; pausing cancels that and shows it
                // again.
                if (playing) {
                    AppLogger.log("xxxffff updaeeeeee");
                    hideControlsDelayed();
                } else {
                    showControls();
                    AppLogger.log("xxxffff updaeeeeee 11111111");
                }
            }

            @Override
            public void onPrepared(BetterVideoPlayer betterVideoplayer) {
                AppLogger.log("Prepared");
            }

            @Override
            public void onPreparing(BetterVideoPlayer betterVideoplayer) {
                AppLogger.log("Preparing");
            }

            @Override
            public void onStopped(BetterVideoPlayer betterVideoPlayer) {

                AppLogger.log(" Stop video ");
            }

            @Override
            public void onCompletion(BetterVideoPlayer player) {
                AppLogger.log("xxxx complete create: 222222222");
                // playbackFinished makes a tap on the video show the controls again even when they
                // count as visible.
                playbackFinished = true;
                playButton.setImageResource(R.drawable.ic_play_video);
                showControls();
            }

            @Override
            public void onStarted(BetterVideoPlayer player) {
                playbackFinished = false;
            }

            @Override
            public void onPaused(BetterVideoPlayer betterVideoPlayer) {
                AppLogger.log("betterVideoplayer Paused");
            }

            @Override
            public void onBuffering(int percent) {
                AppLogger.log("Buffering " + percent);
            }

            @Override
            public void onError(BetterVideoPlayer player, Exception e) {
                AppLogger.log("Errorxxx " + e.getMessage());
                ToastUtils.makeText(getContext(),getString(R.string.not_support_this_file),ToastUtils.LENGTH_LONG, 3).show();
                // An unplayable file closes this screen right away.
                getFragmentManager().popBackStack();
            }

            @Override
            public void onPositionChanged(int position, BetterVideoPlayer betterVideoPlayer) {

            }

            @Override
            public void onToggleControls(BetterVideoPlayer betterVideoPlayer, boolean shown) {
            }
        });
        // Loops the preview inside the trimmed span: once playback passes the right edge, it
        // pauses and jumps back to the left edge.
        videoPlayer.setProgressCallback((position, duration) -> {
            // Example: left 0.2, right 0.6 and length 10000 give 2000 and 6000, so reaching
            // position 6000 pauses and seeks to 2000.
            long LeftProgressTime = Math.round(timeline.getLeftProgress() * timeline.getVideoLength());
            long RightProgressTime = Math.round(timeline.getRightProgress() * timeline.getVideoLength());

            if (position >= RightProgressTime) {
                AppLogger.log("xxxx complete create: 111111");
                try {
                    // Only acts while the player is prepared and playing; any exception from pause
                    // or seek is printed and ignored.
                    if (videoPlayer.isPrepared() && videoPlayer.isPlaying()) {
                        videoPlayer.pause();
                        videoPlayer.seekTo((int) LeftProgressTime);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * setup video timeline scroll
     */
    private void setupTimeline() {
        // Reset clears the previous state before loading this video's path.
        timeline.reset();
        timeline.setVideoPath(videoModel.getPath());

        // Each thumb move pauses playback, seeks to the new left edge and shows the controls.
        timeline.setOnProgressChangeListener((thumb, leftProgress, rightProgress) -> {
            userSeeking = true;
            if (videoPlayer == null) {
                return;
            }

            if (videoPlayer.isPlaying()) {
                videoPlayer.pause();
            }

            AppLogger.log("xxx right: " + rightProgress + "___" + leftProgress);
            // A span under 1000 shows the message only once; lengthError clears when the span is
            // back at 1000 or more, so the next drop below shows it again.
            if (rightProgress - leftProgress < 1000 && !lengthError) {
                lengthError = true;
                ToastUtils.makeText(requireContext(), getString(R.string.time_video_failed), 0, 0).show();
            } else if (rightProgress - leftProgress >= 1000) {
                lengthError = false;
            }
            // Seeks with the timeline's stored left progress, so the preview frame follows the
            // left thumb even when the right thumb moved.
            videoPlayer.seekTo(Math.round(timeline.getLeftProgress() * timeline.getVideoLength()));
            showControls();
        });

        // A length of zero or less means the timeline could not read the video, so the screen is
        // closed.
        if (timeline.getVideoLength() <= 0) {
            ToastUtils.makeText(getContext(),getString(R.string.not_support_this_file),ToastUtils.LENGTH_LONG, 3).show();
            getFragmentManager().popBackStack();
        }
    }

    /**
     * read arguments pass from another screen
     */
    private void readArguments() {
        // Expects a Bundle holding the VideoModel under video_model and a boolean under
        // extra_is_mp4_video.
        if (getArguments() == null) {
            getFragmentManager().popBackStack();
        }
        adManager = AdManager.getInstance(getContext());
        // videoModel must be set before setupPlayer and setupTimeline, which both read its path.
        videoModel = getArguments().getParcelable("video_model");
        isMp4Video = getArguments().getBoolean("extra_is_mp4_video");

        formatText = findView(R.id.tv_show_format);
        bitrateText = findView(R.id.tv_show_bitrate);
        timeline = findView(R.id.video_timeline);
        playButton = findView(R.id.iv_play);
        playButton.setOnClickListener(this);

        findView(R.id.view_control).setOnClickListener(this);

        // MP4 input starts in copy mode with the bitrate row grayed out; other input starts as MP3
        // with the bitrate row in the accent color.
        if (isMp4Video) {
            AppLogger.log("xxx 111111111 : "+videoModel.getPath());
            setBitrateColor(true);
            isCopy = true;
            formatText.setText("AAC (" + getString(R.string.fast) + ")");
        } else {
            AppLogger.log("xxx 2222222 : "+videoModel.getPath());
            isCopy = false;
            formatText.setText("MP3");
            // The gray from the previous line is overwritten right away, so the row ends up in the
            // accent color.
            setBitrateColor(true);
            setBitrateColor(false);
        }
    }

    /**
     * @return player playing or not
     */
    private boolean isPlayerPlaying() {
        // Null-safe, so it can be called before setupPlayer has run.
        return videoPlayer != null && videoPlayer.isPlaying();
    }

    /**
     * @return whether the play controls are shown
     */
    private boolean areControlsVisible() {
        // Reads displayHideMode, which showControls sets to true and the delayed hide sets to
        // false.
        return displayHideMode;
    }

    /**
     * user click play button
     */
    private void onPlayClicked() {

        //The selected range must be at least one second long
        long time = Math.round(timeline.getRightProgress() * timeline.getVideoLength()) - Math.round(timeline.getLeftProgress() * timeline.getVideoLength());
        // Example: right 0.5, left 0.45 and length 10000 give 5000 minus 4500, which is 500 ms, so
        // a message is shown and playback is not toggled.
        if (time < 1000) {
            ToastUtils.makeText(requireContext(),getString(R.string.time_fail),0, 3).show();
        } else {
            if (videoPlayer != null)
                videoPlayer.togglePlayPause();
        }
    }

    /**
     * Show format list when user click format menu
     */
    private void showFormatMenu() {
        // MP4 input gets a menu that also offers the fast AAC copy entry; other input gets the
        // plain format menu.
        if (isMp4Video) {
            PopupMenu popup = new PopupMenu(getContext(), formatButton);

            popup.inflate(R.menu.menu_video_convert);

            Menu menu = popup.getMenu();
            // Gives the copy entry the same label readArguments puts in formatText.
            menu.findItem(R.id.item_aac_copy).setTitle("AAC (" + getString(R.string.fast) + ")");

            popup.show();

            popup.setOnMenuItemClickListener(item -> {
                switch (item.getItemId()) {
                    case R.id.item_mp3:
                        // selectFormat runs first because it clears isCopy; showBitrateMenu
                        // returns at once while isCopy is true.
                        selectFormat(MP3_INDEX, popup);
                        showBitrateMenu(false, false);
                        setBitrateColor(false);
                        break;
                    case R.id.item_wav:
                        selectFormat(WAV_INDEX, popup);
                        showBitrateMenu(false, false);
                        setBitrateColor(false);
                        break;
                    case R.id.item_m4a:
                        selectFormat(M4A_INDEX, popup);
                        showBitrateMenu(false, true);
                        setBitrateColor(false);
                        break;
                    case R.id.item_aac:
                        // Index 3 maps to .aac and the AAC label in the parallel arrays.
                        selectFormat(3, popup);
                        showBitrateMenu(false, false);
                        setBitrateColor(false);
                        break;
                    case R.id.item_aac_copy:
                        // Copy mode is set without calling selectFormat, so selectedExt keeps its
                        // previous value.
                        isCopy = true;
                        isM4a = false;
                        formatText.setText("AAC (" + getString(R.string.fast) + ")");
                        setBitrateColor(true);
                        break;
                    default:
                        break;
                }

                // Returning false leaves the click unconsumed; the popup is dismissed explicitly
                // here instead.
                popup.dismiss();
                return false;
            });
        } else {
            // Same choices without the copy entry, so isCopy only changes through selectFormat
            // here.
            PopupMenu popup = new PopupMenu(getContext(), formatButton);
            popup.inflate(R.menu.menu_format);
            popup.show();
            popup.setOnMenuItemClickListener(item -> {
                switch (item.getItemId()) {
                    case R.id.item_mp3:
                        selectFormat(MP3_INDEX, popup);
                        // With disable false the bitrate menu is not shown; only the first entry
                        // of the matching table, 128k, is applied.
                        showBitrateMenuAlt(false, false);
                        break;
                    case R.id.item_wav:
                        selectFormat(WAV_INDEX, popup);
                        showBitrateMenuAlt(false, false);
                        break;
                    case R.id.item_m4a:
                        selectFormat(M4A_INDEX, popup);
                        showBitrateMenuAlt(false, true);
                        break;
                    case R.id.item_aac:
                        selectFormat(3, popup);
                        showBitrateMenuAlt(false, false);
                        break;
                    default:
                        break;
                }

                popup.dismiss();
                return false;
            });
        }
    }

    /**
     * show control when user touch screen
     */
    private void showControls() {
        // Cancels any pending delayed hide so the button does not fade out right after appearing.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        displayHideMode = true;
        playButton.animate().cancel();
        playButton.setAlpha(0f);
        playButton.setVisibility(View.VISIBLE);
        // Clearing the listener keeps the hide listener from a previous fade-out from firing when
        // this fade-in ends.
        playButton.animate().alpha(1f)
                .setListener(null)
                .setInterpolator(new DecelerateInterpolator())
                .start();
    }

    /**
     * cancel saving video to MP3
     */
    private void cancelConversion() {
        // An ad is shown first if one is loaded, then the partial output is removed.
        if (adManager.isAdLoaded()) {
            adManager.showAd();
        }
        // outputPath is the full file path set by convert, so only that output file is deleted.
        if (new File(outputPath).exists()) {
            new File(outputPath).delete();
        }
        if (pd != null) {
            pd.dismiss();
        }
    }

    /**
     * start save video to mp3
     */
    private boolean startSave() {
        // Pauses the preview so the save dialog opens over a still frame.
        pauseIfPlaying();

        // Switches to pan mode while the name dialog is open; onDestroy restores resize mode.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        // Rounds to whole seconds: left 0.25, right 0.75 and length 10000 give Math.round(2.5f)=3
        // and Math.round(7.5f)=8, so duration is 5.
        int startSeconds = Math.round(timeline.getLeftProgress() * timeline.getVideoLength() / 1000.0f);
        int endSeconds = Math.round(timeline.getRightProgress() * timeline.getVideoLength() / 1000.0f);

        duration = endSeconds - startSeconds;
        // A span that rounds to zero seconds is rejected before the name dialog opens.
        if (duration < 1) {
            ToastUtils.makeText(getContext(),getString(R.string.time_fail),ToastUtils.LENGTH_LONG, 0).show();
            return true;
        }
        String output = "AC_" + mDateFormat.format(System.currentTimeMillis());
        // SaveTask reports back through this fragment as SaveNameCallback; a valid name arrives in
        // onSaveName, which starts convert.
        task = new SaveTask(getContext(), this, output, getString(R.string.save));
        task.show();

        return true;
    }

    /**
     * The extension from the dialog is ignored; convert picks it from the selected format.
     */
    @Override
    public void onSaveName(String fileName, String ext) {
        //  convert video to mp3 after save
        convert(fileName);
    }

    /**
     * dismiss the save name dialog
     */
    @Override
    public void cancelSave() {
        // Guards against the dialog not having been created yet.
        if (task == null) return;
        task.dismiss();
    }

    @Override
    public void onSeekStarted() {

    }

    @Override
    public void onSeekChanged() {

    }

    /**
     * show message when output name contains invalid characters
     */
    @Override
    public void onInvalidCharacter() {
        ToastUtils.makeText(getContext(),getString(R.string.name_file_can_not_contain_character),ToastUtils.LENGTH_LONG, 3).show();
    }

    /**
     * show message when output name was empty
     */
    @Override
    public void onEmptyName() {
        ToastUtils.makeText(getContext(),getString(R.string.name_file_can_not_empty),ToastUtils.LENGTH_LONG, 3).show();
    }

    /**
     * called when user stops seeking on the timeline
     */
    @Override
    public void onSeekEnded() {
        // Pairs with the true set by the timeline's progress listener.
        userSeeking = false;
    }

    /**
     * handle click event in control player
     */
    @Override
    public void onClick(View view) {
        // Dispatches clicks from the play button, the video area, and the format and bitrate rows.
        switch (view.getId()) {
            case R.id.iv_play:
                onPlayClicked();
                break;
            case R.id.view_control:
                // While playing, a tap either shows the button and restarts the hide timer, or
                // only restarts the timer if the button is already shown.
                if (isPlayerPlaying()) {
                    if (!areControlsVisible() || playbackFinished) {
                        AppLogger.log("xxx 22222");
                        showControls();
                        hideControlsDelayed();
                    } else {
                        AppLogger.log("xxx 11111");
                        hideControlsDelayed();
                    }
                } else {
                    AppLogger.log("xxx 33333");
                    // While paused, a tap shows the button only if it is hidden.
                    if (areControlsVisible()) {
                        return;
                    }
                    showControls();
                }
                break;
            case R.id.view_format:
                showFormatMenu();
                break;
            case R.id.view_bitrate:
                // Passing true resets the bitrate to the first MP3 entry and opens the menu; in
                // copy mode nothing happens.
                showBitrateMenu(true, true);
                break;
        }
    }

    /**
     * restore window mode when exit this screen
     */
    @Override
    public void onDestroy() {
        // Undoes the pan mode set in startSave.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        super.onDestroy();
    }

    /**
     * pause player when back to last screen
     */
    @Override
    public void onPause() {
        super.onPause();
        // Stops playback when the screen leaves the foreground and shows the play button again.
        pauseIfPlaying();
    }

    @Override
    public void setupToolbar() {
        super.setupToolbar();
        // The menu is cleared before inflating, so repeated setup leaves one save item.
        getToolbar().getMenu().clear();
        getToolbar().setTitle(getString(R.string.video_to_mp3));
        getToolbar().setNavigationIcon(R.drawable.ic_back);
        // Back navigation pops this fragment, the same way error cases do.
        getToolbar().setNavigationOnClickListener(v -> getFragmentManager().popBackStack());
        getToolbar().inflateMenu(R.menu.menu_save);
        getToolbar().getMenu().findItem(R.id.item_save).setOnMenuItemClickListener(item -> {
            startSave();
            return true;
        });
    }

    @Override
    public void initViews() {
        // readArguments finds the views that the later steps use, so it must run first.
        readArguments();
        bindViews();
        setupPlayer();
        setupTimeline();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.videotomp3;
    }

    public void pauseIfPlaying() {
        // Shared by onPause and startSave; the controls are shown only when playback was actually
        // paused.
        if (videoPlayer != null && videoPlayer.isPlaying()) {
            videoPlayer.pause();
            showControls();
        }
    }

    /**
     * The Bundle should carry the keys read in readArguments.
     */
    public static VideoToMp3Fragment newInstance(Bundle b) {
        VideoToMp3Fragment fragment = new VideoToMp3Fragment();
        fragment.setArguments(b);
        return fragment;
    }

    private void showBitrateMenu(boolean disable, boolean m4a) {
        // Copy mode has no bitrate to choose, so the menu never opens.
        if (isCopy) return;
        PopupMenu popup = new PopupMenu(getContext(), bitrateButton);
        // The menu follows selectedExt, not the m4a argument: .m4a loads the three-entry M4A menu,
        // and anything else, including null, loads the five-entry MP3 menu.
        if (selectedExt != null) {
            if (selectedExt.equals(extensions[M4A_INDEX])) {
                isM4a = true;
                popup.inflate(R.menu.menu_bitrate_m4a);
            } else {
                isM4a = false;
                popup.inflate(R.menu.menu_bitrate);
            }
        } else {
            isM4a = false;
            popup.inflate(R.menu.menu_bitrate);
        }
        // disable true first applies the first MP3 entry and then shows the menu; disable false
        // applies the first entry of the table named by m4a without showing anything.
        if (disable) {
            selectMp3Bitrate(0, popup);
            popup.show();
        } else {
            if (m4a) selectM4aBitrate(0, popup);
            else selectMp3Bitrate(0, popup);
        }
        // Menu ids map to table indexes: 192 is M4A index 1 or MP3 index 2, and 256 is M4A index 2
        // or MP3 index 3.
        popup.setOnMenuItemClickListener(item -> {
            switch (item.getItemId()) {
                case R.id.item_128:
                    if (isM4a) {
                        selectM4aBitrate(0, popup);
                    } else {
                        selectMp3Bitrate(0, popup);
                    }
                    break;
                // The 160 and 320 entries exist only in the MP3 table, so they always use MP3
                // indexes.
                case R.id.item_160:
                    selectMp3Bitrate(1, popup);
                    break;
                case R.id.item_192:
                    if (isM4a) {
                        selectM4aBitrate(1, popup);
                    } else {
                        selectMp3Bitrate(2, popup);
                    }
                    break;
                case R.id.item_256:
                    if (isM4a) {
                        selectM4aBitrate(2, popup);
                    } else {
                        selectMp3Bitrate(3, popup);
                    }
                    break;
                case R.id.item_320:
                    selectMp3Bitrate(4, popup);
                    break;
                default:
                    break;
            }

            popup.dismiss();
            return false;
        });
    }

    private void selectMp3Bitrate(int selectedBitrate, PopupMenu popup) {
        // Clearing isM4a makes later clicks and convert treat the output as non-M4A.
        isM4a = false;
        selectedBitrateValue = bitrateValues[selectedBitrate];
        bitrateText.setText(bitrateLabels[selectedBitrate]);
        popup.dismiss();
    }

    /**
     * The commands read selectedBitrateValue, so it follows m4aBitrate. The index must be 0 to 2.
     */
    private void selectM4aBitrate(int selectedBitrate, PopupMenu popup) {
        m4aBitrate = m4aBitrateValues[selectedBitrate];
        selectedBitrateValue = m4aBitrate;
        bitrateText.setText(m4aBitrateLabels[selectedBitrate]);
        popup.dismiss();
    }

    private void selectFormat(int selectedFormat, PopupMenu popup) {
        // isM4a is set from the index and the chosen format replaces copy mode.
        if (selectedFormat == M4A_INDEX) isM4a = true;
        else isM4a = false;
        // The index must be 0 to 4 to fit both the extensions and formatLabels arrays.
        selectedExt = extensions[selectedFormat];
        isCopy = false;
        formatText.setText(formatLabels[selectedFormat]);
        popup.dismiss();
    }

    /**
     * Same table choice and item mapping as showBitrateMenu, used by the non-MP4 format menu; it
     * has no copy-mode guard and does not change the bitrate color.
     */
    private void showBitrateMenuAlt(boolean disable, boolean m4a) {
        PopupMenu popup = new PopupMenu(getContext(), bitrateButton);
        if (selectedExt != null) {
            if (selectedExt.equals(extensions[M4A_INDEX])) {
                popup.inflate(R.menu.menu_bitrate_m4a);
                isM4a = true;
            } else {
                popup.inflate(R.menu.menu_bitrate);
                isM4a = false;
            }
        } else {
            popup.inflate(R.menu.menu_bitrate);
            isM4a = false;
        }
        if (disable) {
            popup.show();
        } else {
            if (m4a) selectM4aBitrate(0, popup);
            else selectMp3Bitrate(0, popup);
        }
        popup.setOnMenuItemClickListener(item -> {
            switch (item.getItemId()) {
                case R.id.item_128:
                    if (isM4a) {
                        selectM4aBitrate(0, popup);
                    } else {
                        selectMp3Bitrate(0, popup);
                    }
                    break;
                case R.id.item_160:
                    selectMp3Bitrate(1, popup);
                    break;
                case R.id.item_192:
                    if (isM4a) {
                        selectM4aBitrate(1, popup);
                    } else {
                        selectMp3Bitrate(2, popup);
                    }
                    break;
                case R.id.item_256:
                    if (isM4a) {
                        selectM4aBitrate(2, popup);
                    } else {
                        selectMp3Bitrate(3, popup);
                    }
                    break;
                case R.id.item_320:
                    selectMp3Bitrate(4, popup);
                    break;
                default:
                    break;
            }

            popup.dismiss();
            return false;
        });
    }

    private void convert(String name) {
        //  get output path
        outputPath = PrefsHelper.getInstance().get("local_save_file", String.class, "");
        // An empty stored save location falls back to a folder on external storage.
        if (TextUtils.isEmpty(outputPath))
            outputPath = Environment.getExternalStorageDirectory()
                    .getAbsolutePath() + "/BsVideoEditor/";
        /**
         * This is to make sure that the folder exists before we add the audio file into it.
         */
        File pathFile = new File(outputPath);
        // mkdirs also creates any missing parent folders; its result is not checked.
        if (!pathFile.exists())
            pathFile.mkdirs();

        // Checks run in order isM4a, isCopy, other formats, so M4A wins over copy mode; unset
        // values fall back to .mp3 and 128k.
        if (isM4a) {
            selectedExt = ".m4a";
            if (m4aBitrate == null)
                m4aBitrate = "128k";
            if (selectedBitrateValue == null)
                selectedBitrateValue = "128k";
        } else if (isCopy)
            selectedExt = ".aac";
        else {
            if (selectedExt == null)
                selectedExt = ".mp3";
            if (selectedBitrateValue == null)
                selectedBitrateValue = "128k";
        }
        //  prepare file output
        outputPath += name + selectedExt;
        //  get start and end time to cut video
        int start = Math.round(timeline.getLeftProgress() * timeline.getVideoLength() / 1000.0f);
        // Recomputed in whole seconds as in startSave; this local duration is separate from the
        // field of the same name.
        int end = Math.round(timeline.getRightProgress() * timeline.getVideoLength() / 1000.0f);
        int duration = end - start;


        // A zero-second span builds no command and starts no service.
        if (0 != duration) {
            /**
             *  AAC copy mode: the audio stream is copied without re-encoding
             *  -acodec : set audio codec
             *  -ss: start position
             *  -t : duration
             */
            if (isCopy) {
                // Copy mode takes the chosen span of the input's audio stream and writes it
                // unchanged, adding title, artist and album metadata.
                args = new String[]{
                        "-i", videoModel.getPath(),
                        "-ss", "" + start,
                        "-t", String.valueOf(duration), "-acodec", "copy",
                        "-metadata", "title=" + name,
                        "-metadata", "artist=<unknown>",
                        "-metadata", "album=<unknown>",
                        outputPath
                };

            } else if ((videoModel.getPath()
                    .contains(MP4_EXT) && outputPath.contains(MP4_EXT)) ||
                    (videoModel.getPath()
                            .contains(".flv") && outputPath.contains(".aac"))) {

                // Chosen when both input and output paths contain .mp4, or for .flv input with
                // .aac output; only the start, length, audio bitrate and metadata are set.
                args = new String[]{
                        "-i", videoModel.getPath(),
                        "-ss", "" + start,
                        "-t", String.valueOf(duration),
                        "-b:a", selectedBitrateValue,
                        "-metadata", "title=" + name,
                        "-metadata", "artist=<unknown>",
                        "-metadata", "album=<unknown>",
                        outputPath
                };
            } else if ((videoModel.getPath()
                    .contains(".avi") && outputPath.contains(".m4a")) ||
                    (outputPath.contains(".m4a") && videoModel.getPath()
                            .contains(".flv"))) {
                // "-f ipod" sets the M4A container explicitly, and "-vn" leaves the video out.
                args = new String[]{
                        "-i", videoModel.getPath(),
                        "-ss", "" + start,
                        "-t", String.valueOf(duration),
                        "-ar", "44100",
                        "-b:a", selectedBitrateValue,
                        "-metadata", "title=" + name,
                        "-metadata", "artist=<unknown>",
                        "-metadata", "album=<unknown>",
                        "-vn", "-f", "ipod", outputPath
                };
            } else if (videoModel.getPath()
                    .contains(".flv") || outputPath.contains(
                    ".m4a") || videoModel.getPath()
                    .contains(".avi")) {
                // For remaining .flv or .avi input, or any .m4a output, only the input's audio
                // stream is mapped, resampled to 44100 Hz at the chosen bitrate.
                args = new String[]{
                        "-i", videoModel.getPath(),
                        "-ss", "" + start,
                        "-t", String.valueOf(duration),
                        "-map", "0:a",
                        "-ar", "44100",
                        "-b:a", selectedBitrateValue,
                        "-metadata", "title=" + name,
                        "-metadata", "artist=<unknown>",
                        "-metadata", "album=<unknown>",
                        outputPath
                };
            } else {
                // Default command for every other case: video is dropped, audio is written at
                // 44100 Hz with the chosen bitrate and metadata.
                args = new String[]{"-i", videoModel.getPath(),
                        "-ss", "" + start,
                        "-t", String.valueOf(duration),
                        "-vn",
                        "-b:v", "2600k",
                        "-minrate", "1M" ,
                        "-maxrate", "1M",
                        "-bufsize", "2600k",
                        "-ar", "44100",
                        "-b:a", selectedBitrateValue,
                        "-metadata", "title=" + name,
                        "-metadata", "artist=<unknown>",
                        "-metadata", "album=<unknown>",
                        outputPath};
            }

                // The service gets the command, both paths, the title and both durations;
                // videoModel.getDuration must be a numeric string, or Long.parseLong throws before
                // the service starts.
                requireContext()
                        .startService(
                        new Intent(getContext(), ConvertService.class).setAction("action_convert")
                                .putExtra("extra_command_execute", args)
                                .putExtra("extra_video_path", videoModel.getPath())
                                .putExtra("extra_video_title", name)
                                .putExtra("extra_new_video_path", outputPath)
                                .putExtra("extra_duration", Long.parseLong(videoModel.getDuration()))
                                .putExtra("extra_type_convert", 4)
                                .putExtra("extra_duration_destination_file", duration));
        }
    }

    /**
     * Gray marks the bitrate row as not applicable, as in copy mode; otherwise it uses the accent
     * color.
     */
    private void setBitrateColor(boolean disable) {
        if (disable) {
            bitrateText.setTextColor(Color.GRAY);
        } else {
            bitrateText.setTextColor(getResources().getColor(R.color.colorAccent));
        }
    }
}
