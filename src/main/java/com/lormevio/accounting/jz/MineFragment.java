/*
 * Builds the me tab from fragment_mine: seven rows send their taps through one onClick, and a
 * ViewPager shows the banner items that the hosting MainActivity supplies through
 * applyToolbarStyle. Two paths refresh the screen. onResume rewrites the user row and the tree row
 * each time the tab comes back. An event-bus subscription redraws the banner on BannerLoadedEvent
 * and the tree on TreeDownloadedEvent while the view exists. showTree and showBanner read shared
 * app state (JZApp's current user, the tree file, the activity's banner data) rather than fields
 * of this class.
 */
package com.lormevio.accounting.jz;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.BannerAdapter;
import com.lormevio.accounting.data.BannerData;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.dialog.ShareDialog;
import com.lormevio.accounting.event.BannerLoadedEvent;
import com.lormevio.accounting.event.TreeDownloadedEvent;
import com.lormevio.accounting.sync.SignatureService;
import com.lormevio.accounting.util.AppUtils;

import java.io.File;

import rx.functions.Action1;

/**
 * The me tab: a list of entries into the profile (or log-in), reminders, members, export,
 * settings, sharing the app and the account tree (days and the image the daily sign-in
 * downloaded), under the banner that MainActivity loads.
 */
public class MineFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Kept so onResume and showTree can find the rows again; it is set in onCreateView, so both
     * need the view to exist first.
     */
    private View rootView;
    /**
     * Created in onCreateView and filled by showBanner; its listener shows or hides the pager.
     */
    private BannerAdapter bannerAdapter;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_mine, container, false);
        rootView.findViewById(R.id.mine_user).setOnClickListener(this);
        rootView.findViewById(R.id.mine_remind).setOnClickListener(this);
        rootView.findViewById(R.id.mine_member).setOnClickListener(this);
        rootView.findViewById(R.id.mine_export).setOnClickListener(this);
        rootView.findViewById(R.id.mine_tree).setOnClickListener(this);
        rootView.findViewById(R.id.mine_setup).setOnClickListener(this);
        rootView.findViewById(R.id.mine_share).setOnClickListener(this);

        // Final so the anonymous listener below can change its visibility.
        final ViewPager bannerPager = (ViewPager) rootView.findViewById(R.id.mine_banner);
        bannerAdapter = new BannerAdapter(getContext(), new BannerAdapter.BannerListener() {
            @Override
            public void onError() {
            }

            @Override
            public void onCountChanged(int count) {
                // With no banner items the pager takes no space (GONE, not INVISIBLE); one or more
                // items bring it back.
                bannerPager.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
            }
        });
        bannerPager.setAdapter(bannerAdapter);
        // Fills the banner at once from what MainActivity already holds; the subscription below
        // covers banners that arrive later.
        showBanner();
        // One subscription serves both events, and other objects on the bus are ignored.
        addSubscription(JZApp.getEBus().toObservable().subscribe(new Action1<Object>() {
            @Override
            public void call(Object o) {
                if (o instanceof BannerLoadedEvent) {
                    showBanner();
                } else if (o instanceof TreeDownloadedEvent) {
                    showTree();
                }
            }
        }));
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The user may have logged in or out, or watered the tree, on another screen.
        User user = JZApp.getCurrentUser();
        TextView userView = (TextView) rootView.findViewById(R.id.mine_user);
        if (user.isUserRegistered()) {
            // A registered user is labelled by nickname, or by mobile number when the nickname is
            // empty; an unregistered user sees the log-in text, and a tap on this row leads to
            // log-in.
            userView.setText(TextUtils.isEmpty(user.getNickName()) ? user.getMobileNo() : user.getNickName());
        } else {
            userView.setText(R.string.mine_login);
        }
        showTree();
    }

    /** The tree days signed in, beside the tree image of the last sign-in once downloaded. */
    private void showTree() {
        TextView treeView = (TextView) rootView.findViewById(R.id.mine_tree);
        // The day count fills the argument of the mine_tree string.
        treeView.setText(getString(R.string.mine_tree, JZApp.getCurrentUser().getUserExtra().getTreeDays()));
        File tree = SignatureService.accountTreeFile(getContext());
        // Stays null when no image has been downloaded, which also clears an image set earlier.
        Drawable image = null;
        if (tree.exists()) {
            image = new BitmapDrawable(getResources(), BitmapFactory.decodeFile(tree.getPath()));
            // setCompoundDrawables uses the drawable's own bounds, so they are set here to a 40 dp
            // square; without them the image would not show.
            int size = AppUtils.dp2px(getContext(), 40);
            image.setBounds(0, 0, size, size);
        }
        treeView.setCompoundDrawables(image, null, null, null);
    }

    private void showBanner() {
        // The cast requires the fragment to be hosted by MainActivity; the result may be null.
        BannerData banner = ((MainActivity) getActivity()).applyToolbarStyle();
        // With no data yet, the adapter keeps its items and the pager keeps its visibility until a
        // BannerLoadedEvent arrives.
        if (banner != null) {
            bannerAdapter.setItems(banner.getItems());
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.mine_user:
                // The same check as in onResume chooses between the profile and the log-in screen.
                if (JZApp.getCurrentUser().isUserRegistered()) {
                    startActivity(new Intent(getContext(), UserCenterActivity.class));
                } else {
                    startActivity(new Intent(getContext(), LoginActivity.class));
                }
                break;
            case R.id.mine_remind:
                startActivity(new Intent(getContext(), RemindListActivity.class));
                break;
            case R.id.mine_member:
                startActivity(new Intent(getContext(), MemberManageActivity.class));
                break;
            case R.id.mine_export:
                startActivity(new Intent(getContext(), DataExportActivity.class));
                break;
            case R.id.mine_tree:
                startActivity(new Intent(getContext(), AccountTreeHelpActivity.class));
                break;
            case R.id.mine_setup:
                startActivity(new Intent(getContext(), SetupMoreActivity.class));
                break;
            case R.id.mine_share:
                new ShareDialog(getContext()).showFromFragment(this);
                break;
        }
    }
}
