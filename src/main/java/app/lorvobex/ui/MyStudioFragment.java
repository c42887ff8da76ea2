/*
 * Lists DbHelper records in a ListView through a SimpleCursorAdapter, one cursor per record type.
 * Choosing a tab swaps in the cursor for that type's query, and the view binder replaces the raw
 * duration with the formatted length and file size. Cursor ownership passes to the adapter, which
 * closes each cursor it replaces, and the last cursor is released when the view is destroyed.
 */
package app.lorvobex.ui;

import android.os.Bundle;
import android.text.format.Formatter;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import app.lorvobex.database.DbHelper;
import app.lorvobex.util.MediaUtils;

import com.google.android.material.tabs.TabLayout;

import dev.video.mixer.edito.cutter.R;

/**
 * The saved outputs in three tabs: video (record type 0), audio (1) and GIF (2). The
 * "open_fragment" argument picks the tab it opens on.
 */
public class MyStudioFragment extends BaseFragment {
    private SimpleCursorAdapter adapter;

    public static MyStudioFragment newInstance() {
        MyStudioFragment fragment = new MyStudioFragment();
        fragment.setArguments(new Bundle());
        return fragment;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_my_studio;
    }

    @Override
    public void setupToolbar() {
        super.setupToolbar();
        setupBackToolbar(R.string.my_studio);
    }

    @Override
    public void initViews() {
        ListView list = findView(R.id.lv_studio);
        list.setEmptyView(findView(R.id.tv_empty));
        // Starts with no cursor until showRecords supplies one; the table's _id column satisfies
        // the adapter's need for one.
        adapter = new SimpleCursorAdapter(getContext(), R.layout.item_video, null,
                new String[]{DbHelper.COLUMN_NAME, DbHelper.COLUMN_DURATION},
                new int[]{R.id.tv_name, R.id.tv_info}, 0);
        // The info line holds the length and the size.
        adapter.setViewBinder((view, cursor, column) -> {
            // Returning false leaves the name to the adapter's default text binding.
            if (view.getId() != R.id.tv_info) {
                return false;
            }
            // Size is stored as text holding bytes, so it is parsed here; a non-numeric value
            // throws NumberFormatException.
            long size = Long.parseLong(cursor.getString(cursor.getColumnIndexOrThrow(DbHelper.COLUMN_SIZE)));
            ((TextView) view).setText(MediaUtils.formatDuration(cursor.getLong(column)) + "  "
                    + Formatter.formatFileSize(getContext(), size));
            return true;
        });
        list.setAdapter(adapter);

        TabLayout tabs = findView(R.id.tabLayout);
        for (int title : new int[]{R.string.video, R.string.audio, R.string.gif}) {
            tabs.addTab(tabs.newTab().setText(title));
        }
        // newInstance passes an empty bundle, so the key is absent and getInt yields 0, the video
        // tab.
        int type = getArguments().getInt("open_fragment");
        // The tab listener is attached only afterwards, so this selection does not start a second
        // query; showRecords runs once, below.
        tabs.getTabAt(type).select();
        showRecords(type);
        tabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                showRecords(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
    }

    private void showRecords(int type) {
        adapter.changeCursor(DbHelper.getInstance(getContext()).getRecords(type));
    }

    @Override
    public void onDestroyView() {
        // Hands null to the adapter, which closes the current cursor.
        adapter.changeCursor(null);
        super.onDestroyView();
    }
}
