/*
 * Supplies a fixed number of blank fragments to a FragmentPagerAdapter, one for each editor tab.
 */
package app.lorvobex.adapter;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

/**
 * The three pages behind the editor's tabs (trim, GIF, music). The pager stays hidden: the tabs
 * only switch the editing mode, so each page is empty.
 */
public class TrimPagerAdapter extends FragmentPagerAdapter {

    public TrimPagerAdapter(FragmentManager fm) {
        // Only the page on screen is moved to the resumed state; the other pages stop at started.
        super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        return new Fragment();
    }

    @Override
    public int getCount() {
        // One blank page each for trim, GIF and music.
        return 3;
    }
}
