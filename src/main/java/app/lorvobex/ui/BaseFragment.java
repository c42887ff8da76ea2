/*
 * Base for every screen: onCreateView inflates the layout from getLayoutId, then onViewCreated
 * calls setupToolbar and then onViewReady, which by default calls initViews. Subclasses can
 * therefore rely on toolbar setup having run before their views are built. The navigation helpers
 * all start from one private transaction on the activity's support fragment manager that already
 * carries a back-stack entry, and differ only in add or replace, target container and commit mode.
 */
package app.lorvobex.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import dev.video.mixer.edito.cutter.R;

/**
 * A screen: inflates its layout (which holds its own Toolbar), then sets up the toolbar and the
 * views. Every navigation goes through the activity's fragment manager with a back-stack entry,
 * so popBackStack() returns to the screen below.
 */
public abstract class BaseFragment extends Fragment {
    /**
     * MainActivity's fragment container.
     */
    protected int containerId = R.id.fl_container;
    protected boolean adsDisabled = false;

    /**
     * Layout resource inflated for this screen; it must contain a Toolbar with id toolbar whenever
     * the toolbar helpers are used.
     */
    protected abstract int getLayoutId();

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the view to the container
        // itself.
        return inflater.inflate(getLayoutId(), container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setupToolbar();
        onViewReady();
    }

    public void setupToolbar() {
    }

    public void initViews() {
    }

    public void onViewReady() {
        initViews();
    }

    protected <T extends View> T findView(int id) {
        // requireView throws IllegalStateException before onCreateView returns or after the view
        // is destroyed, so call this only between onViewCreated and onDestroyView.
        return requireView().findViewById(id);
    }

    public Toolbar getToolbar() {
        return findView(R.id.toolbar);
    }

    /**
     * The title and a back arrow, for a screen opened over another.
     */
    protected void setupBackToolbar(int title) {
        getToolbar().setNavigationIcon(R.drawable.ic_back);
        // Pops the entry that transaction() pushed, which brings back the screen below.
        getToolbar().setNavigationOnClickListener(v -> getParentFragmentManager().popBackStack());
        getToolbar().setTitle(title);
    }

    /**
     * Adds the screen over the current one, which keeps its view and its registered receivers.
     */
    public void navigateTo(Fragment fragment, int containerId) {
        transaction().add(containerId, fragment).commit();
    }

    public void navigateForResult(Fragment fragment, int containerId) {
        // Same as navigateTo; no result is delivered back.
        navigateTo(fragment, containerId);
    }

    /**
     * Adds the screen over the current one; allowStateLoss commits even after the state is saved.
     */
    public void showFragment(Fragment fragment, boolean allowStateLoss) {
        commit(transaction().add(containerId, fragment), allowStateLoss);
    }

    public void replaceFragment(Fragment fragment, int containerId) {
        // The current screen's view is removed, but its back-stack entry restores it on pop.
        transaction().replace(containerId, fragment).commit();
    }

    public void replaceFragment(Fragment fragment, boolean allowStateLoss) {
        commit(transaction().replace(containerId, fragment), allowStateLoss);
    }

    private FragmentTransaction transaction() {
        // Uses the activity's manager rather than the child manager, so new screens share one
        // container and back stack with the caller.
        return requireActivity().getSupportFragmentManager().beginTransaction().addToBackStack(null);
    }

    private void commit(FragmentTransaction transaction, boolean allowStateLoss) {
        if (allowStateLoss) {
            transaction.commitAllowingStateLoss();
        } else {
            // A plain commit throws IllegalStateException if the activity state has already been
            // saved.
            transaction.commit();
        }
    }
}
