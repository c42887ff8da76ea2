/*
 * Shows the home screen's tool buttons and opens each tool by replacing or navigating to this
 * fragment's container. Each navigation also calls MainActivity.showInterstitialAd. The three
 * public mode codes tell VideoToolFragment which tool to open and are passed in a bundle under the
 * "actrion" key. initViews wires the buttons and starts a native-ad request. Each ad that loads is
 * handed to CoreManager and counted in nativeAdState, and a failure sets that field to
 * AD_STATE_FAILED.
 */
package app.lorvobex.ui;

import android.os.Bundle;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.bsoft.core.BannerAd;
import com.bsoft.core.CoreManager;
import com.bsoft.core.DialogUtils;
import com.bsoft.core.InterstitialAd;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;

import dev.video.mixer.edito.cutter.R;
import dev.video.studio.activity.MainActivity;

public class HomeFragment extends BaseFragment {

    /**
     * Values passed as the mode of openToolFragment.
     */
    public static final int OPEN_EDITOR = 0;
    public static final int OPEN_SPEED = 1;
    public static final int OPEN_CONVERTER = 2;

    private static final int AD_STATE_FAILED = 3;
    private ImageView logoView;
    private FrameLayout bannerContainer;
    private InterstitialAd interstitialAd;
    /**
     * Counts native ads received, or holds AD_STATE_FAILED after a load failure.
     */
    private int nativeAdState = 0;


    public HomeFragment() {
    }

    private void showAd() {
        DialogUtils.showDialog(getFragmentManager());
    }

    public static HomeFragment newInstance() {

        Bundle args = new Bundle();

        HomeFragment fragment = new HomeFragment();
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    protected int getLayoutId() {
        return R.layout.fragment_home;
    }

    private void openMerger() {
        replaceFragment(ChooseVideoFragment.newInstance(), containerId);
        ((MainActivity) getActivity()).showInterstitialAd(true);
    }

    private void setupClicks() {
        // Editor, speed and converter all open VideoToolFragment with different modes; merger,
        // studio and settings each replace the container with their own fragment.
        findView(R.id.iv_video_editor).setOnClickListener(v -> openTool(OPEN_EDITOR));
        findView(R.id.iv_my_studio).setOnClickListener(v -> openFragment(MyStudioFragment.newInstance(), 0, true));
        findView(R.id.iv_speed).setOnClickListener(v -> openTool(OPEN_SPEED));
        findView(R.id.iv_merger).setOnClickListener(v -> openMerger());
        // Passes a fixed package name to DialogUtils.openApp instead of navigating.
        findView(R.id.iv_more_app).setOnClickListener(v -> DialogUtils.openApp(requireContext(), "dev.photo.collage.frame"));
        findView(R.id.iv_mp3_convert).setOnClickListener(v -> openTool(OPEN_CONVERTER));
    }

    private void loadBannerAd() {
        FrameLayout adView = findView(R.id.fl_ad_banner);
        new BannerAd(getContext(), adView).setAdUnitId(getString(R.string.admod_banner_id)).load();
    }

    private void loadNativeAd() {
        new AdLoader.Builder(requireContext(), getString(R.string.admod_native_id))
                .forUnifiedNativeAd(nativeAd -> {
                    CoreManager.getInstance().addNativeAd(nativeAd);
                    nativeAdState++;
                })
                .withAdListener(new AdListener() {
                    @Override
                    public void onAdFailedToLoad(int errorCode) {
                        nativeAdState = AD_STATE_FAILED;
                    }
                })
                .build().loadAds(new AdRequest.Builder().build(), 3);
    }

    @Override
    public void setupToolbar() {
        super.setupToolbar();
        getToolbar().setTitle(R.string.video_editor);
        getToolbar().inflateMenu(R.menu.menu_home);
        getToolbar().findViewById(R.id.item_ads).setOnClickListener(v -> ((MainActivity) getActivity()).showInterstitialAd(true));
        getToolbar().findViewById(R.id.item_setting).setOnClickListener(v -> {
            replaceFragment(SettingsFragment.newInstance(), containerId);
            ((MainActivity) getActivity()).showInterstitialAd(true);
        });
    }

    @Override
    public void initViews() {
        setupClicks();
        loadNativeAd();
    }

    private void openTool(int mode) {
        openToolFragment(mode, true);
    }

    /**
     * With isClick true, it shows the ad whenever one is loaded; otherwise it shows only when the
     * current millisecond time is even, about half of the calls.
     */
    public void showInterstitial(boolean isClick) {
        if (isClick) {
            if(interstitialAd!=null){
                interstitialAd.show();
            }
            return;
        }
        if (System.currentTimeMillis() % 2 == 0) {
            if(interstitialAd!=null){
                interstitialAd.show();
            }
        }
    }

    /**
     * Replaces the container with the given fragment; the bundle built here is not attached to it.
     */
    private void openFragment(BaseFragment fragment, int mode, boolean isClick) {
        Bundle bundle = new Bundle();
        bundle.putInt("open_fragment", mode);
        replaceFragment(fragment, containerId);
        ((MainActivity) getActivity()).showInterstitialAd(true);
    }

    private void openToolFragment(int mode, boolean isClick) {
        Bundle bundle = new Bundle();
        bundle.putInt("actrion", mode);
        // The mode reaches VideoToolFragment only through this bundle, and isClick is passed
        // through to MainActivity's interstitial call.
        navigateTo(VideoToolFragment.newInstance(bundle), containerId);
        ((MainActivity) getActivity()).showInterstitialAd(isClick);
    }
}
