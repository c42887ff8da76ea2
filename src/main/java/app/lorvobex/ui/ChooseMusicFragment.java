/*
 * Lets the user pick a device audio track, preview it with a MediaPlayer, choose a start and end
 * on a range seek bar, and then broadcast a trim request. LoadMusicTask fills allMusic and
 * musicModels off the main thread, and a search submit swaps musicModels for a filtered copy that
 * the adapter shows. Row taps and the play, next and previous buttons all go through playMusicAt,
 * which reads playState to pause, to resume, or to stop the old player and start a new one. The
 * done item checks the range in whole seconds, then confirmTrim and exportCut pop this fragment
 * and broadcast a "choose_music" intent with a command-line style argument array and the output
 * path.
 */
package app.lorvobex.ui;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.ads.AdManager;
import app.lorvobex.adapter.MusicAdapter;
import app.lorvobex.common.AppFiles;
import app.lorvobex.util.AppLogger;
import app.lorvobex.util.MediaUtils;
import app.lorvobex.util.toast.ToastUtils;

import com.google.android.gms.ads.AdView;

import dev.video.mixer.edito.cutter.R;
import dev.video.studio.model.MusicModel;
import dev.video.studio.view.RangeSeekBar;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ChooseMusicFragment extends BaseFragment implements MusicAdapter.MusicClickListener, View.OnClickListener {
    /**
     * When true, onResume shows the add-music toast on every resume.
     */
    boolean showAddMusicHint;
    private ImageView nextButton;
    private ImageView previousButton;
    private ImageView playButton;
    private Toolbar toolbar;
    private TextView songNameText;
    private SearchView searchView;
    private ProgressBar progressBar;

    /**
     * Whole seconds taken from the seek bar's millisecond values by integer division;
     * onDoneSelected fills all three and exportCut overwrites durationSeconds.
     */
    int durationSeconds = 0;
    int startSeconds = 0;
    int endSeconds = 0;

    /**
     * At most one player at a time: startPlayback creates it, and stopPlayback and onDestroy
     * release it and set it back to null, so null means no track is loaded.
     */
    private MediaPlayer mediaPlayer = null;
    /**
     * Indexes musicModels, the list currently shown (possibly filtered), not allMusic.
     */
    private int currentIndex = 0;
    private RecyclerView musicList;
    private MusicAdapter musicAdapter;
    private TextView noAudioText;
    /**
     * Path of the loaded track, set by playMusicAt, onItemClick and the next and previous buttons;
     * exportCut reads it as the input file.
     */
    private String selectedPath;
    private TextView addMusicText;
    private AdView adView;
    private AdManager adHelper;

    /**
     * Range values are milliseconds: playMusicAt sets them from the track duration, and the poll
     * loop compares them with MediaPlayer positions.
     */
    private RangeSeekBar rangeSeekBar;
    private MusicModel currentMusic;
    private Handler handler;
    private boolean isPrepared = false;
    private boolean isSeeking = false;

    /**
     * Full, unfiltered list, refilled in place by LoadMusicTask; filterMusic always filters from
     * it, so filters never stack.
     */
    private List<MusicModel> allMusic = new ArrayList<>();
    private String outputPath = null;
    private View contentLayout;
    /**
     * Set by the poll loop when playback reaches the end of the range, so the next resume seeks
     * back to the range start instead of continuing.
     */
    private boolean playbackFinished = false;

    /**
     * playState moves to PLAYING in startPlayback or resumePlayback, to PAUSED in pausePlayback or
     * the poll loop, and back to IDLE on completion, stopPlayback or a track change.
     */
    private int STATE_IDLE = 0;
    private int STATE_PLAYING = 1;
    private int STATE_PAUSED = 2;
    private int playState = STATE_IDLE;
    /**
     * Set when the user moves a range thumb, so the next resume restarts from the new start.
     */
    private boolean seekRequested = false;
    /**
     * Set when preparing or playing fails; it blocks export in confirmTrim and makes the range
     * listener ignore changes.
     */
    private boolean playError = false;
    /**
     * The list the adapter shows. filterMusic replaces this reference, while LoadMusicTask clears
     * and refills whatever list it currently points to.
     */
    private List<MusicModel> musicModels = new ArrayList<>();
    public static String currentMusicPath;

    public ChooseMusicFragment() {
    }

    /**
     * Returns at once; the lists and the adapter are updated later in onPostExecute.
     */
    private void loadMusicList() {
        new LoadMusicTask().execute();
    }

    public static ChooseMusicFragment newInstance() {
        Bundle args = new Bundle();
        ChooseMusicFragment fragment = new ChooseMusicFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Pauses the preview first so audio stops before the screen is left; if the last play attempt
     * failed, nothing is exported. Otherwise the output file name starts with "temp1".
     */
    private void confirmTrim() {
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            playButton.setImageResource(R.drawable.ic_play_arrow_black_24dp);
        }
        if (playError) {
            Toast.makeText(requireContext(), getString(R.string.msg_file_failed), Toast.LENGTH_SHORT).show();
            return;
        }
        exportCut("temp");
    }

    /**
     * Sets the icon and state even when the player is already paused, so the UI always ends in
     * PAUSED while a player exists.
     */
    private void pausePlayback() {
        if (mediaPlayer == null) return;
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        }
        playButton.setImageResource(R.drawable.ic_play_arrow_black_24dp);
        playState = STATE_PAUSED;
    }

    /**
     * Releases nothing itself, so playMusicAt calls stopPlayback first. It prepares a new player
     * for currentMusic synchronously and registers listeners, and an IOException sets playError
     * and shows a toast instead.
     */
    private void startPlayback() {
        playState = STATE_PLAYING;
        // Concatenating with "" turns the seek bar's boxed value into a String for parseInt;
        // dividing by 1000 gives whole seconds. Example: min 2500 and max 3400 give 2 and 3, which
        // passes, while 2500 and 2900 both give 2 and are rejected.
        int start = Integer.parseInt("" + rangeSeekBar.getSelectedMinValue()) / 1000;
        int end = Integer.parseInt("" + rangeSeekBar.getSelectedMaxValue()) / 1000;
        if (end - start > 0) {
            try {
                mediaPlayer = new MediaPlayer();
                mediaPlayer.setDataSource(currentMusic.getPath());
                mediaPlayer.prepare();
                // The listener starts the player and seeks to the range start in milliseconds, and
                // it clears playError.
                mediaPlayer.setOnPreparedListener(mp -> {
                    playError = false;
                    AppLogger.log("xxx onPrepare: " + 111);
                    mp.start();
                    mp.seekTo((Integer) rangeSeekBar.getSelectedMinValue());
                });
                // On natural completion the state goes back to IDLE, so the next play tap reloads
                // the track through playMusicAt.
                mediaPlayer.setOnCompletionListener(mp -> {
                    AppLogger.log(" onComplelteeeeeeeeee");
                    playButton.setImageResource(R.drawable.ic_play_arrow_black_24dp);
                    playState = STATE_IDLE;
                });
                // Returning false reports the error as unhandled, which per MediaPlayer makes the
                // completion listener run as well.
                mediaPlayer.setOnErrorListener((mp, what, extra) -> {
                    AppLogger.log("xxx onError: " + 111);
                    playError = true;
                    Toast.makeText(getContext(), getString(R.string.can_not_play_this_file), Toast.LENGTH_SHORT).show();
                    return false;
                });
                playButton.setImageResource(R.drawable.ic_pause_black_24dp);
            } catch (IOException e) {
                AppLogger.log("xxx onIOExeption");
                playError = true;
                Toast.makeText(getContext(), getString(R.string.can_not_play_this_file), Toast.LENGTH_SHORT).show();
            }
        } else {
            ToastUtils.makeText(getContext(), getString(R.string.time_fail), ToastUtils.TYPE_WARNING, Toast.LENGTH_SHORT)
                    .show();
        }

        // A single Handler is reused across tracks, so onDestroy can clear all its pending posts
        // at once.
        if(handler == null){
            handler = new Handler();
        }
        // Polls once a second and pauses playback at the end of the selected range. It reposts
        // itself after every run until onDestroy removes the handler's callbacks.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mediaPlayer != null) {
                    try {
                        int current = mediaPlayer.getCurrentPosition(); //in millisecond
                        // Stops up to one second early because it only polls once a second.
                        // Example: with a range end of 60000 ms it pauses once the position
                        // reaches 59000 ms.
                        if (current >= (Integer) rangeSeekBar.getSelectedMaxValue() - 1000) {
                            playButton.setImageResource(R.drawable.ic_play_arrow_black_24dp);
                            playbackFinished = true;
                            mediaPlayer.pause();
                            playState = STATE_PAUSED;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                handler.postDelayed(this, 1000);
            }
        }, 1000);
    }

    /**
     * After a range change it restarts from the new start, provided at least one whole second is
     * selected; if it is shorter, it returns early and the state stays PAUSED. Without a range
     * change it continues from where it paused.
     */
    private void resumePlayback() {
        if (mediaPlayer == null) return;
        if (seekRequested) {
            int start = Integer.parseInt("" + rangeSeekBar.getSelectedMinValue()) / 1000;
            int end = Integer.parseInt("" + rangeSeekBar.getSelectedMaxValue()) / 1000;
            if (end - start < 1) {

                ToastUtils.makeText(getContext(), getString(R.string.time_fail), ToastUtils.TYPE_WARNING, Toast.LENGTH_SHORT).show();
                return;
            }
            mediaPlayer.start();
            mediaPlayer.seekTo((Integer) rangeSeekBar.getSelectedMinValue());
            seekRequested = false;
        } else {
            mediaPlayer.start();
        }
        // After the poll loop stopped playback at the range end, this rewinds to the range start
        // so playback does not pause again at once.
        if (playbackFinished) {
            playbackFinished = false;
            mediaPlayer.seekTo((Integer) rangeSeekBar.getSelectedMinValue());
        }
        playButton.setImageResource(R.drawable.ic_pause_black_24dp);
        playState = STATE_PLAYING;
    }

    /**
     * Resets the state and icon before the null check, so the UI becomes idle even when no player
     * exists.
     */
    private void stopPlayback() {
        playState = STATE_IDLE;
        playButton.setImageResource(R.drawable.ic_play_arrow_black_24dp);
        if (mediaPlayer == null)
            return;
        // stop throws IllegalStateException on a player that never reached a playable state; the
        // catch lets release still run.
        try {
            mediaPlayer.stop();
            mediaPlayer.reset();
        } catch (Exception e) {
            e.printStackTrace();
        }
        mediaPlayer.release();
        mediaPlayer = null;
    }

    /**
     * Always returns true so the menu click counts as handled. An empty library just leaves the
     * screen; otherwise the range is checked before trimming.
     */
    private boolean onDoneSelected() {
        if (searchView != null) {
            searchView.clearFocus();
        }
        if (allMusic == null || allMusic.size() == 0) {
            getFragmentManager().popBackStack();
            return true;

        }
        // selectedPath is only set when a track is loaded, so it names the track that plays.
        if (selectedPath == null) {
            ToastUtils.makeText(getContext(), getString(R.string.you_not_add_music), ToastUtils.TYPE_WARNING, Toast.LENGTH_SHORT)
                    .show();

        } else {
            // Example: min 12500 and max 45900 ms give 12 and 45 seconds, a duration of 33, so
            // confirmTrim runs.
            startSeconds = Integer.parseInt("" + rangeSeekBar.getSelectedMinValue());
            endSeconds = Integer.parseInt("" + rangeSeekBar.getSelectedMaxValue());
            startSeconds = startSeconds / 1000;
            endSeconds = endSeconds / 1000;
            durationSeconds = endSeconds - startSeconds;
            if (durationSeconds > 0) {
                confirmTrim();
            } else {
                ToastUtils.makeText(getContext(), getString(R.string.time_fail), ToastUtils.TYPE_WARNING, Toast.LENGTH_SHORT)
                        .show();
            }
        }
        return true;
    }

    /**
     * Does nothing while musicModels is null; otherwise the no-audio label is shown only for an
     * empty list.
     */
    private void updateEmptyView() {
        if (musicModels == null) {
            return;
        }
        if (musicModels.size() > 0) {
            noAudioText.setVisibility(View.GONE);
        } else {
            noAudioText.setVisibility(View.VISIBLE);
        }
    }

    private boolean hasMusic() {
        return (musicModels != null && musicModels.size() > 0);
    }

    @Override
    public void onClick(View v) {
        // Next and previous first find selectedPath in the shown list, and the last matching index
        // wins. They need selectedPath to be non-null whenever the list is non-empty. Each then
        // sets IDLE so playMusicAt loads a new track instead of toggling.
        switch (v.getId()) {
            case R.id.iv_next:
                if (musicModels.size() > 0) {
                    for (int i = 0; i < musicModels.size(); i++) {
                        if (selectedPath.equals(musicModels.get(i).getPath())) {
                            currentIndex = i;
                        }
                    }
                    playState = STATE_IDLE;
                    // Wraps around: with 3 tracks, index 2 goes back to 0.
                    if (currentIndex < musicModels.size() - 1) {
                        currentIndex++;
                    } else {
                        currentIndex = 0;
                    }
                    selectedPath = musicModels.get(currentIndex).getPath();
                    playMusicAt(currentIndex);
                }
                break;
            // In PLAYING or PAUSED this toggles; in IDLE it reloads the track at currentIndex from
            // the start.
            case R.id.iv_play:
                playMusicAt(currentIndex);
                break;
            case R.id.iv_previous:
                if (musicModels.size() > 0) {
                    for (int i = 0; i < musicModels.size(); i++) {
                        if (selectedPath.equals(musicModels.get(i).getPath())) {
                            currentIndex = i;
                        }
                    }
                    playState = STATE_IDLE;
                    // Handles an index past the end, which can happen after a filter shrinks the
                    // list: index 5 with 3 items becomes 0. Previous does not wrap, so index 0
                    // stays 0.
                    if (currentIndex > musicModels.size() - 1) {
                        currentIndex = 0;
                    } else if (currentIndex > 0) {
                        currentIndex--;
                    }
                    selectedPath = musicModels.get(currentIndex).getPath();
                    AppLogger.log("xxx path: " + selectedPath);
                    playMusicAt(currentIndex);
                }
                break;
        }
    }

    /**
     * Releasing the player and clearing the handler's queue here ends the poll loop, which
     * otherwise reposts itself forever.
     */
    @Override
    public void onDestroy() {
        AppLogger.log("dessssssssssssssss troy");
        if (mediaPlayer != null) {
            try {
                mediaPlayer.stop();
                mediaPlayer.reset();
            } catch (Exception e) {
                e.printStackTrace();
            }
            mediaPlayer.release();
            mediaPlayer = null;
        }
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pauses the preview whenever the fragment leaves the foreground; the state becomes
        // PAUSED, so a later play tap resumes.
        pausePlayback();
    }

    @Override
    public void onResume() {
        super.onResume();
        AppLogger.log("xxx", " onResume  ");
        if (showAddMusicHint) {
            Toast.makeText(getContext(), getString(R.string.add_music), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_choose_music;
    }

    @Override
    public void setupToolbar() {
        super.setupToolbar();
        // The menu is cleared before inflating so that repeated setup does not add the items
        // twice.
        getToolbar().getMenu().clear();
        getToolbar().inflateMenu(R.menu.menu_search_song);
        getToolbar().setNavigationIcon(R.drawable.ic_back);
        getToolbar().setNavigationOnClickListener(v -> getFragmentManager().popBackStack());
        getToolbar().getMenu().findItem(R.id.item_done).setOnMenuItemClickListener(menuItem -> onDoneSelected());
        setupSearch(getToolbar());
    }

    @Override
    public void initViews() {
        // Resize mode keeps the list visible above the keyboard that the search field opens.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        adHelper = AdManager.getInstance(getContext());
        // The adapter is bound to the same list object that onPostExecute refills, so
        // notifyDataSetChanged there shows the loaded songs.
        musicAdapter = new MusicAdapter(getContext(), musicModels, this);
        musicList = findView(R.id.rvMusicList);
        musicList.setHasFixedSize(true);
        musicList.setLayoutManager(new LinearLayoutManager(getContext()));
        musicList.setAdapter(musicAdapter);

        noAudioText = findView(R.id.tv_no_audio);

        nextButton = findView(R.id.iv_next);
        previousButton = findView(R.id.iv_previous);
        playButton = findView(R.id.iv_play);
        addMusicText = findView(R.id.tv_add_music);
        songNameText = findView(R.id.tv_name_song);
        rangeSeekBar = findView(R.id.rangeSeekbar);
        contentLayout = findView(R.id.lnView);

        nextButton.setOnClickListener(this);
        playButton.setOnClickListener(this);
        previousButton.setOnClickListener(this);
        loadMusicList();
    }

    /**
     * Replaces musicModels with a new filtered list and hands it to the adapter; currentIndex from
     * then on refers to positions in this filtered list.
     */
    private void filterMusic(String name) {
        musicModels = MediaUtils.filterByName(allMusic, name);
        musicAdapter.setData(musicModels);
    }

    /**
     * The songs are read on the background thread. The lists are filled and the adapter notified in
     * onPostExecute on the main thread.
     */
    private class LoadMusicTask extends AsyncTask<Void, Void, List<MusicModel>> {

        @Override
        protected List<MusicModel> doInBackground(Void... voids) {
            // Lấy danh sách bài hát mới
            return MediaUtils.getAllMusic(requireContext());
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (progressBar != null) {
                progressBar.setVisibility(View.VISIBLE);
            }
        }

        /**
         * Replaces the contents of both lists with the fresh result, which also drops any active
         * filter, and then refreshes the empty-state label.
         */
        @Override
        protected void onPostExecute(List<MusicModel> result) {
            super.onPostExecute(result);
            if (progressBar != null) {
                progressBar.setVisibility(View.GONE);
            }
            allMusic.clear();
            allMusic.addAll(result);
            musicModels.clear();
            musicModels.addAll(allMusic);
            // Cập nhật adapter
            musicAdapter.notifyDataSetChanged();
            updateEmptyView();
        }
    }


    /**
     * Example: a range of 2500 to 10400 ms gives start 2 and end 10, reused as a length of 10 − 2
     * = 8, so the command reads from second 2 for 8 seconds. The fragment is popped before the
     * broadcast is sent.
     */
    private void exportCut(String namePrefix) {
        outputPath = createOutputFile(namePrefix + "1", MediaUtils.getExtension(selectedPath).toLowerCase());
        int start = Integer.parseInt("" + rangeSeekBar.getSelectedMinValue());
        int end = Integer.parseInt("" + rangeSeekBar.getSelectedMaxValue());
        start = start / 1000;
        end = (end / 1000) - start;
        durationSeconds = end;
        if (durationSeconds > 0) {
            // Paths containing ".flac" get a plain cut command; all other paths also map the first
            // input's audio and copy the stream instead of re-encoding it.
            String[] command = selectedPath.contains(".flac") ?
                    new String[]{"-i", selectedPath, "-ss", "" + start, "-t", String.valueOf(durationSeconds), outputPath} :
                    new String[]{"-i", selectedPath, "-ss", "" + start, "-t", String.valueOf(durationSeconds), "-map", "0:a", "-c", "copy", outputPath};
            getFragmentManager().popBackStack();
            getContext().sendBroadcast(new Intent("choose_music")
                    .putExtra("command", command)
                    .putExtra("path_music", outputPath));
        } else {
            Toast.makeText(getContext(), getString(R.string.time_fail), Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * Toggles pause or resume unless the state is IDLE. Otherwise it loads the track at pos,
     * clamped to the last index, and selects it; with an empty list it does nothing.
     */
    public void playMusicAt(int pos) {

        if (playState == STATE_PLAYING) { //Đang hát bài này mà bấm nút play thì dừng
            pausePlayback();
            return;
        }

        if (playState == STATE_PAUSED) {  //Tạm dừng thì phát tiếp
            resumePlayback();
            return;
        }

        // click a music
        if (!hasMusic()) return;
        // Clamps pos to the last index: pos 7 with 5 tracks loads index 4.
        currentIndex = pos;
        if (currentIndex >= musicModels.size() - 1) {
            currentIndex = musicModels.size() - 1;
        }
        currentMusic = musicModels.get(currentIndex);
        selectedPath = currentMusic.getPath();

        songNameText.setText(currentMusic.getName());

        // String.valueOf followed by parseInt turns the duration, whatever its numeric type, into
        // an int of milliseconds; it must fit in an int.
        rangeSeekBar.setRangeValues(0, Integer.parseInt(String.valueOf(currentMusic.getDuration())));
        rangeSeekBar.setSelectedMinValue(0);
        rangeSeekBar.setSelectedMaxValue(Integer.parseInt(String.valueOf(currentMusic.getDuration())));

        // The listener is replaced for each track. Any thumb move pauses playback and flags
        // seekRequested, so the next resume starts at the new minimum, and it warns when less than
        // one whole second is selected.
        rangeSeekBar.setOnRangeSeekBarChangeListener((bar, minValue, maxValue) -> {
            if (playError) return;
            seekRequested = true;
            pausePlayback();
            int start = Integer.parseInt("" + rangeSeekBar.getSelectedMinValue()) / 1000;
            int end = Integer.parseInt("" + rangeSeekBar.getSelectedMaxValue()) / 1000;
            if (end - start == 0) {
                ToastUtils.makeText(getContext(), getString(R.string.time_fail), ToastUtils.TYPE_WARNING, Toast.LENGTH_SHORT).show();
            }
        });
        // The old player is released before a new one is created, so two tracks never play
        // together.
        stopPlayback();
        startPlayback();
    }

    private void setupSearch(Toolbar toolbar) {
        MenuItem searchItem = toolbar.getMenu().findItem(R.id.item_search);
        searchView = (SearchView) searchItem.getActionView();
        // Filtering happens on submit, and both callbacks report the query as handled.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                filterMusic(query);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String query) {
                return true;
            }
        });

        // Returning true replaces SearchView's default close behaviour, so the field is not
        // cleared and the current filter stays.
        searchView.setOnCloseListener(() -> {
            AppLogger.log("xxxxxxxxxxxxxxxxxxxxxxx " + musicModels.size());
            return true;
        });
    }

    /**
     * Forcing IDLE makes any row tap, even on the track that is playing, load that track from the
     * start. The player panel is revealed on the first pick.
     */
    @Override
    public void onItemClick(int position) {

        currentIndex = position;
        selectedPath = musicModels.get(position).getPath();
        playState = STATE_IDLE;
        playMusicAt(position);

        if (contentLayout.getVisibility() == View.GONE) {
            contentLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Creates the output directory if needed and deletes any older file with the same name, so
     * each export gets a fresh path. The extension ex is appended to name exactly as given.
     */
    private String createOutputFile(CharSequence name, String ex) {
        AppFiles.OUTPUT_DIR.mkdirs();
        File file = new File(AppFiles.OUTPUT_DIR, name + ex);
        if (file.exists()) {
            AppFiles.deleteFile(file);
        }
        return file.getAbsolutePath();
    }

}
