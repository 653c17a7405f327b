/*
 * Shows a static help screen for the account tree. onCreate sets the layout and then calls
 * applyToolbarStyle, which installs the layout's toolbar as the action bar with an empty title,
 * gives the growing-way heading initial focus, fills two grid views from the picture and rank
 * adapters, and puts the guide text into its text view.
 */
package com.lormevio.accounting.jz;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.TreePictureAdapter;
import com.lormevio.accounting.adapter.TreeRankAdapter;
import com.lormevio.accounting.adapter.ViewHolderUtil;
import com.lormevio.accounting.ui.TreeGridView;

public class AccountTreeHelpActivity extends BaseActivity {

    private View detailView;

    /**
     * Six numbered guide paragraphs joined with a blank line between each, so the text view shows
     * them as separate blocks.
     */
    String guideText = "1、每天摇一摇签到，就能给树浇水，每天限浇水1次，坚持助种子成功升级吧。\n\n"
            + "2、记账树的成长依据您累计登录客户端的天数而定，系统会自动为您累计，天数越多，树的等级越高。\n\n"
            + "3、时间累计以您实际打开客户端的天数为准；如第1天和第3天登录了客户端，第2天中断，则合计登录天数为2天。\n\n"
            + "4、若您已累计登录达600天以上,即可获得一棵皇冠树。\n\n"
            + "5、温馨提示：仅需您当天登录客户端，即可自动累计天数升级。本活动限APP版本号为1.2.0以上用户方可参与。\n\n"
            + "6、活动最终解释归本司所有，如有任何疑问请致电400-000-0000 （工作日：9:00-18:00）。";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_tree_help);
        applyToolbarStyle();
    }

    /**
     * This hook and isToolbarEnabled both answer false; the screen installs its own toolbar in
     * applyToolbarStyle instead.
     */
    @Override
    protected boolean allowsNavigation() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return false;
    }

    /**
     * Must run after setContentView, since every lookup reads the inflated layout, and all the
     * detail views are found inside the tree_help_detail container.
     */
    private void applyToolbarStyle() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle("");

        detailView = findViewById(R.id.tree_help_detail);
        TextView treeGrowingWayView = (TextView) ViewHolderUtil.findView(detailView, R.id.tree_growing_way);
        // Making the heading focusable in touch mode before requesting focus lets it take the
        // initial focus ahead of the grids below it.
        treeGrowingWayView.setFocusable(true);
        treeGrowingWayView.setFocusableInTouchMode(true);
        treeGrowingWayView.requestFocus();

        TreeGridView treeGridViewPicture = (TreeGridView) ViewHolderUtil.findView(detailView, R.id.account_tree_picture);
        treeGridViewPicture.setAdapter(new TreePictureAdapter(this));
        TreeGridView rankTreeView = (TreeGridView) ViewHolderUtil.findView(detailView, R.id.account_tree_rank);
        rankTreeView.setAdapter(new TreeRankAdapter(this));

        TextView guideView = (TextView) ViewHolderUtil.findView(detailView, R.id.tree_guide_detail);
        guideView.setText(guideText);
    }
}
