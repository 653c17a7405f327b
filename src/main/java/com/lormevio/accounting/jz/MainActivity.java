/*
 * Runs the main screen: a three-page pager with a custom tab strip, a start-side drawer that lists
 * account books, and background loads started from onCreate. onCreate must call initViews first,
 * because the loaders and the event-bus subscription set up by setWindowBackground write into the
 * drawer views and booksAdapter that it creates. Events on the app bus drive most later updates:
 * book events go to handleBooksEvent, and user and selection events reload the book list and the
 * income and expense totals. The screens for adding or editing a book and for sync loading report
 * back through onActivityResult, and onResume checks a stored force-update flag and any pending
 * deep-link Uri.
 */
package com.lormevio.accounting.jz;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import okhttp3.Request;
import okhttp3.Response;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.AccountBooksAdapter;
import com.lormevio.accounting.adapter.MainPagerAdapter;
import com.lormevio.accounting.adapter.ViewHolderUtil;
import com.lormevio.accounting.data.BannerData;
import com.lormevio.accounting.event.AccountSortEvent;
import com.lormevio.accounting.event.BannerLoadedEvent;
import com.lormevio.accounting.event.BookColorChangeEvent;
import com.lormevio.accounting.event.ChargeRefreshEvent;
import com.lormevio.accounting.event.ChargeSelection;
import com.lormevio.accounting.event.RefreshEvent;
import com.lormevio.accounting.event.UserItem;
import com.lormevio.accounting.event.UserMarker;
import com.lormevio.accounting.db.BooksType;
import com.lormevio.accounting.manager.ServiceFactory;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.ApiUrls;
import com.lormevio.accounting.util.Analytics;
import com.lormevio.accounting.sync.SignatureService;
import com.lormevio.accounting.sync.SyncService;
import com.lormevio.accounting.tinker.app.BaseBuildInfo;
import com.lormevio.accounting.ui.JZImageView;
import com.lormevio.accounting.ui.DividerDecoration;
import com.google.gson.Gson;
import com.squareup.picasso.Picasso;
import com.youyu.yystat.StatReporter;

import rx.Observable;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class MainActivity extends BaseActivity implements
        View.OnClickListener {
    /**
     * Request codes for startActivityForResult; onActivityResult tells the book editor (16) from
     * the sync loading screen (17) by these values, so they must stay distinct.
     */
    private static final int REQUEST_ADD_BOOK_TYPE = 16;
    /**
     * Extra key under which the book editor returns the saved BooksType to onActivityResult.
     */
    private static final String EXTRA_BOOK_TYPE = "PARAM_BOOK_TYPE";

    private static final int REQUEST_SYNC_LOADING = 17;
    /**
     * Window in milliseconds for the second back press that exits; see onBackPressed.
     */
    private static final int BACK_EXIT_INTERVAL = 1500;

    private ViewPager viewPager;
    private View pagerTitles;
    private DrawerLayout drawerLayout;
    private AccountBooksAdapter booksAdapter;

    private MainPagerAdapter pagerAdapter;
    private RecyclerView booksRecyclerView;

    /**
     * Latest banner emitted by loadBannerData; null until the first emission arrives.
     */
    private BannerData bannerData;

    /**
     * Returns the banner held in bannerData. It may be null before loading finishes, and it is
     * replaced when the network copy arrives after the cached one.
     */
    public BannerData applyToolbarStyle() {
        return bannerData;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Views and adapters must exist before the loads below, whose callbacks fill drawer views
        // and booksAdapter.
        initViews();
        // The login hint dialog, if any, appears only after the user check completes.
        checkLoginHint();
        DownloadService.start(this);
        SignatureService.startSignIn(this);
        SyncService.requestUserCheck(this);

        // After a restore the pager may come back on a page other than the one
        // releaseSubscriptions painted during initViews, so tab colors are recomputed when the UI
        // handler runs the posted task.
        if (savedInstanceState != null) {
            JZApp.getDefaultUIHandler().post(new Runnable() {
                @Override
                public void run() {
                    updateTabColors();
                }
            });
        }

        loadBooksList();
        loadTotalStatistics();
        loadBannerData();
        setWindowBackground();
        // After a two second delay on the scheduler from JZApp.workerScheduler,
        // SignatureService.uploadExistingBackup runs; the timer is registered through
        // addSubscription like the other loads.
        addSubscription(Observable.timer(2L, TimeUnit.SECONDS, JZApp.workerScheduler())
        .subscribe(new rx.functions.Action1<Long>() {
            @Override
            public void call(Long aLong) {
                SignatureService.uploadExistingBackup();
            }
        }));
    }


    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The "fragment" extra selects a page: accountFragment and accountFragment_loading go to
        // page 0 and fundFragment to page 2; null, empty or other values leave the page unchanged.
        String extra = intent.getStringExtra("fragment");
        if (!TextUtils.isEmpty(extra)) {
            if (extra.equals("accountFragment")) {
                //收支视图
                viewPager.setCurrentItem(0);
                // releaseSubscriptions repaints the tab strip for the new current item and swaps
                // in a fresh page listener.
                releaseSubscriptions();
            } else if (extra.equals("fundFragment")) {
                //资产视图
                viewPager.setCurrentItem(2);
                releaseSubscriptions();
            } else if (extra.equals("accountFragment_loading")) {
                viewPager.setCurrentItem(0);
                releaseSubscriptions();
                // The loading variant also opens SyncLoadingActivity; a RESULT_OK from it shows
                // the data loading hint in onActivityResult.
                Intent nextIntent = new Intent(this, SyncLoadingActivity.class);
                startActivityForResult(nextIntent, REQUEST_SYNC_LOADING);
            }
        }

    }

    /**
     * Subscribes to every object on the app bus and dispatches by type; types not tested here are
     * ignored. Despite its name it sets no window background.
     */
    private void setWindowBackground() {
        addSubscription(JZApp.getEBus().toObservable().subscribe(new rx.functions.Action1<Object>() {
            @Override
            public void call(Object o) {
                if (o instanceof BookColorChangeEvent) {
                    handleBooksEvent((BookColorChangeEvent) o);
                } else if (o instanceof AccountSortEvent) {
                    // AccountSortEvent opens the books drawer on the start side, even on pages
                    // where onMainPageChanged has locked swiping.
                    drawerLayout.openDrawer(Gravity.START);
                } else if (o instanceof UserMarker) {
                    // Only a marker flagged current triggers a reload; the sync loading hint is
                    // dismissed first so it does not stay over the fresh data.
                    if (((UserMarker) o).current) {
                        if (loadingDialog != null && loadingDialog.isShowing()) {
                            loadingDialog.dismiss();
                        }
                        loadBooksList();
                        loadTotalStatistics();
                    }
                } else if (o instanceof UserItem) {
                    UserItem item = (UserItem) o;
                    // Only a current item whose position is -5555 triggers this: logout is
                    // requested, a long toast says the account info expired, and the login screen
                    // opens.
                    if (item.current && item.position == -5555) {
                        SyncService.requestLogout(getContext());
                        Toast.makeText(JZApp.getAppContext(), "账户信息已过期，请重新登录", Toast.LENGTH_LONG).show();
                        startActivity(new Intent(getContext(), LoginActivity.class));
                    }
                } else if (o instanceof ChargeSelection) {
                    //首页收支统计
                    loadTotalStatistics();
                }  else if (o instanceof RefreshEvent) {
                    // RefreshEvent reapplies the status bar and the drawer header padding, whose
                    // value depends on supportsStatusBarTint.
                    applyStatusBar();
                    updateTotalMsgPadding();
                }
            }
        }));
    }

    /**
     * Paints the three tabs for the pager's current item and installs the listener that animates
     * them during swipes. Despite its name it releases no subscriptions; it is called from
     * initViews and onNewIntent.
     */
    private void releaseSubscriptions() {
        final int currentItem = viewPager.getCurrentItem();
        JZImageView img_one = (JZImageView) ViewHolderUtil.findView(pagerTitles, R.id.accounting_img);
        // Each tab icon stacks two drawables: the background holds the normal image and the
        // foreground the selected one, and the alphas set below cross-fade between them.
        img_one.setBackgroundDrawable(android.support.v4.content.ContextCompat.getDrawable(this, R.drawable.nic_tab_account_nor));
        img_one.setImageDrawable(android.support.v4.content.ContextCompat.getDrawable(this, R.drawable.nic_tab_account_sel));

        JZImageView img_two = (JZImageView) ViewHolderUtil.findView(pagerTitles, R.id.forms_img);
        img_two.setBackgroundDrawable(android.support.v4.content.ContextCompat.getDrawable(this, R.drawable.nic_tab_form_nor));
        img_two.setImageDrawable(android.support.v4.content.ContextCompat.getDrawable(this, R.drawable.nic_tab_form_sel));

        JZImageView img_three = (JZImageView) ViewHolderUtil.findView(pagerTitles, R.id.me_img);
        img_three.setBackgroundDrawable(android.support.v4.content.ContextCompat.getDrawable(this, R.drawable.nic_tab_more_nor));
        img_three.setImageDrawable(android.support.v4.content.ContextCompat.getDrawable(this, R.drawable.nic_tab_more_sel));

        final TextView[] titles = {(TextView) ViewHolderUtil.findView(pagerTitles, R.id.accounting_text),
                (TextView) ViewHolderUtil.findView(pagerTitles, R.id.forms_text),
                (TextView) ViewHolderUtil.findView(pagerTitles, R.id.me_text)
        };

        final JZImageView[] imgs = {img_one, img_two, img_three};

        final int defaultColor = android.support.v4.content.ContextCompat.getColor(this, R.color.c_text_primary);
        final int highlightColor = android.support.v4.content.ContextCompat.getColor(this, R.color.c_primary);
        final int selTextColor = android.support.v4.content.ContextCompat.getColor(this, R.color.c_main_tab_text_sel);
        // The selected tab gets the selected text color, an opaque foreground and a hidden
        // background; the other tabs get the reverse. For currentItem 1, tab 1 shows its selected
        // image and tabs 0 and 2 their normal ones.
        for (int i = 0, length = titles.length; i < length; ++i) {
            titles[i].setTextColor(i == currentItem ? selTextColor : defaultColor);

            imgs[i].getDrawable().setAlpha(i == currentItem ? 255 : 0);
            imgs[i].getBackground().setAlpha(i == currentItem ? 0 : 255);
        }

        // Removing the previous listener before adding the new one keeps only one attached, since
        // this method runs again on each onNewIntent that picks a page.
        if (pageChangeListener != null) {
            viewPager.removeOnPageChangeListener(pageChangeListener);
        }
        pageChangeListener = new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // The last page has no right neighbour, so blending runs only for positions 0 and
                // 1; the adapter is still told about every scroll.
                if (position < titles.length - 1) {
                    // blendColor weights by positionOffset, so the left tab's text fades from the
                    // highlight color toward the default color while the right tab's does the
                    // opposite.
                    int colorStart = AppUtils.blendColor(highlightColor, defaultColor, positionOffset);
                    int colorEnd = AppUtils.blendColor(defaultColor, highlightColor, positionOffset);

                    //过程中颜色
                    titles[position].setTextColor(colorStart);
                    titles[position + 1].setTextColor(colorEnd);

                    //ICON颜色
                    int alpha = (int) (255f * (1 - positionOffset));
                    imgs[position].getDrawable().setAlpha(alpha);
                    imgs[position].getBackground().setAlpha(255 - alpha);
                    imgs[position + 1].getDrawable().setAlpha(255 - alpha);
                    imgs[position + 1].getBackground().setAlpha(alpha);


                }

                pagerAdapter.onPageScrolled(position, positionOffset);
            }

            @Override
            public void onPageSelected(int position) {
                //按需提示开启手势密码
                if (position == 2) {
                    if (AppUtils.getBoolean(MainActivity.this, "remindOpenGesture", false)) {
                        showOpenGesturePwdDialog();
                    }
                }

                // Any page other than 0 locks the drawer closed.
                onMainPageChanged(position != 0);
                pagerAdapter.onPageSelected(position);
            }

        };
        viewPager.addOnPageChangeListener(pageChangeListener);

        // Selecting the page that is already current sends no page-selected callback, so the
        // adapter is told of currentItem directly, once the pager's queued work runs.
        viewPager.post(new Runnable() {
            @Override
            public void run() {
                pagerAdapter.onPageSelected(currentItem);
            }
        });
    }

    private void initViews() {
        viewPager = (ViewPager) findViewById(R.id.pager);
        pagerTitles = findViewById(R.id.pager_titles);
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

        // Fragment class names passed to MainPagerAdapter. Their order fixes page indexes 0, 1 and
        // 2, which the tab clicks, onNewIntent and the page-2 gesture prompt all rely on.
        String[] tags = {
                AccountFragment.class.getName(),
                FormsFragment.class.getName(),
                MineFragment.class.getName()
        };
        pagerAdapter = new MainPagerAdapter(this, getSupportFragmentManager(),
                tags);

        findViewById(R.id.all_books_type).setOnClickListener(this);

        findViewById(R.id.accounting_layout).setOnClickListener(this);
        findViewById(R.id.forms_layout).setOnClickListener(this);
        findViewById(R.id.me_layout).setOnClickListener(this);

        ViewHolderUtil.findView(drawerLayout, R.id.books_edit).setOnClickListener(this);
        ViewHolderUtil.findView(drawerLayout, R.id.account_edit_finish).setOnClickListener(this);
        findViewById(R.id.books_add).setOnClickListener(this);


        viewPager.setAdapter(pagerAdapter);
        // A limit of 2 keeps both other pages alive beside the current one, so all three fragments
        // stay created.
        viewPager.setOffscreenPageLimit(2);

        // This needs pagerAdapter and viewPager set above, since it reads the current item and
        // attaches the page listener.
        releaseSubscriptions();
        // The toggle gets no toolbar and zero description strings; it is only added as a drawer
        // listener.
        ActionBarDrawerToggle drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, null, 0, 0);
        drawerToggle.syncState();
        drawerLayout.addDrawerListener(drawerToggle);

        drawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {

            }

            @Override
            public void onDrawerOpened(View drawerView) {
                //账本弹出
                Analytics.onEvent(getApplicationContext(), "main_account_book", "账本首页");
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                // Closing the drawer always leaves book edit mode and restores the header buttons.
                resetEditMode();
            }

            @Override
            public void onDrawerStateChanged(int newState) {

            }
        });


        booksRecyclerView = (RecyclerView) findViewById(R.id.account_books);
        booksRecyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        // A 1x1 solid shape in the divider color serves as the line drawn between book rows.
        GradientDrawable decorationDrawable = new GradientDrawable();
        decorationDrawable.setColor(android.support.v4.content.ContextCompat.getColor(this, R.color.c_divider));
        decorationDrawable.setSize(1, 1);
        DividerDecoration decoration = new DividerDecoration(decorationDrawable);
        booksRecyclerView.addItemDecoration(decoration);
        booksAdapter = new AccountBooksAdapter(booksRecyclerView);
        booksRecyclerView.setAdapter(booksAdapter);
        updateTotalMsgPadding();
    }

    /**
     * Pushes the drawer header below the status bar when the bar is tinted; otherwise the header
     * gets no top padding.
     */
    private void updateTotalMsgPadding() {
        View topLayout = ViewHolderUtil.findView(drawerLayout, R.id.total_msg_container);
        if (supportsStatusBarTint()) {
            topLayout.setPadding(0, AppUtils.getStatusBarHeight(getContext()), 0, 0);
        } else {
            topLayout.setPadding(0, 0, 0, 0);
        }
    }

    /**
     * Handles the BookColorChangeEvent types this screen knows: 2 closes the drawer and reposts
     * the current user, 4 syncs the header buttons with the adapter mode, 3 opens the add or edit
     * book screen, and 7 opens the edit screen. Other types, such as the 5 posted from
     * onActivityResult, fall through.
     */
    private void handleBooksEvent(BookColorChangeEvent event) {
        if (event.type == 2) {
            if (drawerLayout.isDrawerOpen(Gravity.START)) {
                drawerLayout.closeDrawer(Gravity.START);
            }
            // The UserMarker comes back through the subscription in setWindowBackground, which
            // reloads books and totals if the marker is current.
            JZApp.getEBus().post(new UserMarker(JZApp.getCurrentUser()));
        } else if (event.type == 4) {
            // Mode 1 is the mode the books_edit button sets, and mode 0 the one that
            // account_edit_finish and resetEditMode set; the header shows the finish button only
            // in mode 1.
            if (booksAdapter.getMode() == 1) {
                ViewHolderUtil.findView(drawerLayout, R.id.account_edit_finish).setVisibility(View.VISIBLE);
                ViewHolderUtil.findView(drawerLayout, R.id.book_edit_add).setVisibility(View.GONE);
            } else if (booksAdapter.getMode() == 0) {
                if (ViewHolderUtil.findView(drawerLayout, R.id.account_edit_finish).getVisibility() == View.VISIBLE) {
                    ViewHolderUtil.findView(drawerLayout, R.id.book_edit_add).setVisibility(View.VISIBLE);
                    ViewHolderUtil.findView(drawerLayout, R.id.account_edit_finish).setVisibility(View.GONE);
                }
            }
        } else if (event.type == 3) {
            // An event carrying a book edits that book; one with a null book, as posted by
            // onBookTypeSelected, adds a new book under parentType.
            Intent addBookIntent = event.booksType != null ? AddBookTypeActivity.createEditIntent(
                    MainActivity.this, event.booksType)
                    : AddBookTypeActivity.createAddIntent(
                    MainActivity.this, event.parentType
            );
            startActivityForResult(addBookIntent, REQUEST_ADD_BOOK_TYPE);
            // Edit mode is left after launching, so the list is out of edit mode when the editor
            // returns.
            if (booksAdapter.getMode() == 1) {
                resetEditMode();
            }
        } else if (event.type == 7) {
            startActivityForResult(AddBookTypeActivity.createEditIntent(this,
                    event.booksType), REQUEST_ADD_BOOK_TYPE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results that are not RESULT_OK are ignored for both request codes.
        if (requestCode == REQUEST_ADD_BOOK_TYPE && resultCode == RESULT_OK) {
            BooksType booksType = data.getParcelableExtra(EXTRA_BOOK_TYPE);
            // Operation type 0 adds a new row; any other value replaces the matching row and
            // leaves edit mode.
            if (booksType.getOperationType() == 0) {
                booksAdapter.addItem(booksType);
            } else {
                booksAdapter.replaceItem(booksType);
                resetEditMode();
            }
            // If the saved book is the one the current user has open, the user's copy is swapped
            // and type 5 is posted so other subscribers can restyle; handleBooksEvent here does
            // nothing with type 5.
            if (booksType.getBooksId().equals(JZApp.getCurrentUser().getBooksType().getBooksId())) {
                JZApp.getCurrentUser().setBooksType(booksType);
                JZApp.getEBus().post(new BookColorChangeEvent(5));
            }

        } else if (requestCode == REQUEST_SYNC_LOADING && resultCode == RESULT_OK) {
            // The hint is stored in loadingDialog so a current UserMarker can dismiss it once data
            // arrives; the ChargeRefreshEvent is for other bus subscribers.
            showDataLoadingHint();
            JZApp.getEBus().post(new ChargeRefreshEvent());
        }
    }

    private void showDataLoadingHint() {
        loadingDialog = new AlertDialog.Builder(this)
                .setMessage("数据加载还需等待，您可开始记账让APP自动同步数据即可...")
                .setPositiveButton("知道了", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).create();
        loadingDialog.show();
    }

    /**
     * Sets the final tab colors for the current item without animation; it is used after tab
     * clicks and restores. Unlike releaseSubscriptions it uses the highlight color for the
     * selected text, and it installs no listener.
     */
    private void updateTabColors() {
        final int currentItem = viewPager.getCurrentItem();
        final TextView[] titles = {
                (TextView) ViewHolderUtil.findView(pagerTitles, R.id.accounting_text),
                (TextView) ViewHolderUtil.findView(pagerTitles, R.id.forms_text),
                (TextView) ViewHolderUtil.findView(pagerTitles, R.id.me_text)
        };

        final JZImageView[] imgs = {
                (JZImageView) ViewHolderUtil.findView(pagerTitles, R.id.accounting_img),
                (JZImageView) ViewHolderUtil.findView(pagerTitles, R.id.forms_img),
                (JZImageView) ViewHolderUtil.findView(pagerTitles, R.id.me_img)
        };

        final int defaultColor = android.support.v4.content.ContextCompat.getColor(this, R.color.c_text_primary);
        final int highlightColor = android.support.v4.content.ContextCompat.getColor(this, R.color.c_primary);
        for (int i = 0, length = titles.length; i < length; ++i) {
            titles[i].setTextColor(i == currentItem ? highlightColor : defaultColor);

            imgs[i].getDrawable().setAlpha(i == currentItem ? 255 : 0);
            imgs[i].getBackground().setAlpha(i == currentItem ? 0 : 255);
        }

    }

    /**
     * 系统手势密码设置提示
     */
    private void showOpenGesturePwdDialog()
    {
        // The dialog is sized to 80 percent of the display width and shown after a 300 ms delay,
        // observed on the main thread; the flag is cleared at show time, not at build time.
        final Dialog dialog = new Dialog(getBaseActivity(), R.style.dialog2);
        dialog.setContentView(R.layout.view_open_gesture_pwd);
        Display display = getBaseActivity().getWindowManager().getDefaultDisplay(); //为获取屏幕宽、高
        WindowManager.LayoutParams p = dialog.getWindow().getAttributes(); //获取对话框当前的参数值
        p.width = (int) (display.getWidth() * 0.8); //宽度设置为屏幕的0.8
        dialog.getWindow().setAttributes(p); //设置生效
        dialog.findViewById(R.id.dialog_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        dialog.findViewById(R.id.dialog_sure).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Confirm opens the lock password setup screen before dismissing the prompt.
                Intent intent = LockPwdActivity.newSetIntent((Context) getBaseActivity());
                startActivity(intent);
                dialog.dismiss();
            }
        });
        addSubscription(Observable.timer(300L, TimeUnit.MILLISECONDS,JZApp.workerScheduler()).observeOn(rx.android.schedulers.AndroidSchedulers.mainThread()).subscribe(new rx.functions.Action1<Long>() {
            @Override
            public void call(Long aLong) {
                dialog.show();
                AppUtils.putBoolean(getContext(), "remindOpenGesture", false);
            }
        }));
    }

    @Override
    public void onClick(View v) {
        // Dispatches clicks from the screen, the drawer and the book type dialog, whose buttons
        // also register this activity as their listener.
        switch (v.getId()) {
            case R.id.account_edit_finish:
                ViewHolderUtil.findView(drawerLayout, R.id.book_edit_add).setVisibility(View.VISIBLE);
                ViewHolderUtil.findView(drawerLayout, R.id.account_edit_finish).setVisibility(View.GONE);
                // Mode 0 ends editing, and the header swaps back to the add button.
                booksAdapter.setMode(0);
                break;
            case R.id.all_books_type:
                Analytics.onEvent(JZApp.getAppContext(), "account_all_booksType", "总账本");
                startActivity(new Intent(MainActivity.this, AllBooksTypeActivity.class));
                break;
            case R.id.books_edit:
                booksAdapter.setMode(1);
                ViewHolderUtil.findView(drawerLayout, R.id.account_edit_finish).setVisibility(View.VISIBLE);
                ViewHolderUtil.findView(drawerLayout, R.id.book_edit_add).setVisibility(View.GONE);
                Analytics.onEvent(JZApp.getAppContext(), "accountbook_edit", "账本-编辑");
                break;
            case R.id.books_add:
                showBooksTypeDialog();
                break;
            case R.id.accounting_layout:
                Analytics.onEvent(MainActivity.this, "tab_account", "首页-记账");
                // Tab clicks jump without smooth scrolling and then repaint the strip directly
                // with updateTabColors.
                viewPager.setCurrentItem(0, false);
                updateTabColors();
                break;
            case R.id.forms_layout:
                Analytics.onEvent(MainActivity.this, "tab_form", "首页-报表");
                viewPager.setCurrentItem(1, false);
                updateTabColors();
                break;
            case R.id.me_layout:
                Analytics.onEvent(MainActivity.this, "tab_more", "首页-更多");
                viewPager.setCurrentItem(2, false);
                updateTabColors();
                break;
            case R.id.books_add_cancel:
                if(booksTypeDialog != null) {
                    booksTypeDialog.dismiss();
                }
                break;
            // Each book type button maps to a parent type from 0 to 4, passed to
            // onBookTypeSelected.
            case R.id.book_type_richang:
                Analytics.onEvent(JZApp.getAppContext(), "book_type_richang", "选择账本收支-日常");
                onBookTypeSelected(0);
                break;
            case R.id.book_type_shengyi:
                Analytics.onEvent(JZApp.getAppContext(), "book_type_shengyi", "选择账本收支-生意");
                onBookTypeSelected(1);
                break;
            case R.id.book_type_lvxing:
                Analytics.onEvent(JZApp.getAppContext(), "book_type_lvxing", "选择账本收支-旅行");
                onBookTypeSelected(2);
                break;
            case R.id.book_type_zhuangxiu:
                Analytics.onEvent(JZApp.getAppContext(), "book_type_zhuangxiu", "选择账本收支-装修");
                onBookTypeSelected(3);
                break;
            case R.id.book_type_jiehun:
                Analytics.onEvent(JZApp.getAppContext(), "book_type_jiehun", "选择账本收支-结婚");
                onBookTypeSelected(4);
                break;
        }
    }

    /**
     * Created once and reused by showBooksTypeDialog; it is dismissed from onClick and from
     * onBookTypeSelected.
     */
    private AlertDialog booksTypeDialog;
    /**
     * Holds the sync loading hint from showDataLoadingHint so the bus subscriber can dismiss it;
     * null until that hint is first shown.
     */
    private AlertDialog loadingDialog;

    private void showBooksTypeDialog() {
        //账本类型选择一级
        if (booksTypeDialog != null) {
            // Later calls reshow the same dialog; its listeners were attached when it was first
            // built.
            booksTypeDialog.show();
        } else {
            // show() is called before the lookups below because an AlertDialog's content views
            // exist only after it has been shown.
            booksTypeDialog = new AlertDialog.Builder(getContext(),
                    R.style.dialog2).setView(R.layout.view_books_parent_type).show();

            View view = booksTypeDialog.findViewById(R.id.rootView);
            GradientDrawable drawable = new GradientDrawable();
            drawable.setColor(android.support.v4.content.ContextCompat.getColor(this, R.color.c_fg));
            // A rounded background of 10 dp in the foreground color replaces the plain one.
            drawable.setCornerRadius(AppUtils.dpToPx(getContext(), 10.0F));
            view.setBackgroundDrawable(drawable);

            booksTypeDialog.findViewById(R.id.book_type_richang).setOnClickListener(this);
            booksTypeDialog.findViewById(R.id.book_type_shengyi).setOnClickListener(this);
            booksTypeDialog.findViewById(R.id.book_type_jiehun).setOnClickListener(this);
            booksTypeDialog.findViewById(R.id.book_type_zhuangxiu).setOnClickListener(this);
            booksTypeDialog.findViewById(R.id.book_type_lvxing).setOnClickListener(this);
            booksTypeDialog.findViewById(R.id.books_add_cancel).setOnClickListener(this);
        }
    }

    /**
     * Posts type 3 with a null book so handleBooksEvent opens the add screen for this parent type,
     * then closes the type dialog. booksTypeDialog is set here because only that dialog's buttons
     * call this method.
     */
    private void onBookTypeSelected(int booksParentType) {
        JZApp.getEBus().post(new
                BookColorChangeEvent(null, 3, booksParentType));
        booksTypeDialog.dismiss();
    }

    private ViewPager.OnPageChangeListener pageChangeListener;

    /**
     * The books drawer opens by an edge swipe only on the records tab; on the other tabs that
     * swipe turns back a page. The books buttons still open it on any tab.
     */
    private void onMainPageChanged(boolean lockDrawer) {
        drawerLayout.setDrawerLockMode(lockDrawer ? DrawerLayout.LOCK_MODE_LOCKED_CLOSED
                : DrawerLayout.LOCK_MODE_UNLOCKED);
    }

    /**
     * Returns the adapter to mode 0 and the header to the add button; used when the drawer closes
     * and after a book is launched or replaced.
     */
    private void resetEditMode() {
        booksAdapter.setMode(0);
        ViewHolderUtil.findView(drawerLayout, R.id.account_edit_finish).setVisibility(View.GONE);
        ViewHolderUtil.findView(drawerLayout, R.id.book_edit_add).setVisibility(View.VISIBLE);
    }

    /**
     * 登陆提示
     */
    private void checkLoginHint() {
        addSubscription(ServiceFactory.getInstance().getUserStatService().hasUser(getApplicationContext())
                .compose(JZApp.workerThreadChange()).subscribe(new rx.functions.Action1<Boolean>() {
            @Override
            public void call(Boolean aBoolean) {
                // Without a user the hint is throttled: the first check only stores the current
                // time, and later checks show the hint from the second calendar day after the
                // stored day.
                if (!aBoolean) {
                    String lastLoginTime = AppUtils.getString(getApplicationContext(), "SP_KEY_LOGIN_HINT_TIME");
                    if (TextUtils.isEmpty(lastLoginTime)) {
                        AppUtils.putString(getApplicationContext(), "SP_KEY_LOGIN_HINT_TIME", String.valueOf(System.currentTimeMillis()));
                    } else {
                        // Worked example: a stored time on a Monday at 15:00 clears to Monday
                        // 00:00, and adding 2 days gives Wednesday 00:00, so the hint shows from
                        // Wednesday midnight on.
                        long reminderTime = Long.valueOf(lastLoginTime);

                        Calendar calendar = Calendar.getInstance();
                        AppUtils.clearTime(calendar);
                        long todayMillis = calendar.getTimeInMillis();
                        calendar.setTimeInMillis(reminderTime);
                        AppUtils.clearTime(calendar);
                        calendar.add(Calendar.DATE, 2);
                        if (todayMillis >= calendar.getTimeInMillis()) {
                            showLoginHintDialog();
                        }
                    }
                }
                else if (!JZApp.getCurrentUser().isUserRegistered())
                {
                    // A user who exists but is not registered gets the hint once after a logout;
                    // the flag is cleared first so the hint is not shown again.
                    if (AppUtils.getBoolean(getApplicationContext(), "SP_LAST_LOGOUT", false)) {
                        AppUtils.putBoolean(getApplicationContext(), "SP_LAST_LOGOUT", false);
                        showLoginHintDialog();
                    }
                }
            }
        }, new rx.functions.Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                //暂不处理
            }
        }));


    }

    /**
     * 显示登陆提示Dialog
     */
    private void showLoginHintDialog() {
        // Each of the three buttons dismisses the dialog and stores the current time, restarting
        // the two-day wait in checkLoginHint; dismissing by touching outside stores nothing.
        final Dialog dialog = new Dialog(this, R.style.dialog2);
        dialog.setContentView(R.layout.view_login_hint);

        dialog.findViewById(R.id.btn_reg).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, RegisterPhoneActivity.class));
                dialog.dismiss();
                saveLoginHintTime();
            }
        });

        dialog.findViewById(R.id.btn_login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, LoginActivity.class));
                dialog.dismiss();
                saveLoginHintTime();
            }
        });

        dialog.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                saveLoginHintTime();
            }
        });

        TextView hintView = (TextView) dialog.findViewById(R.id.hint_msg);
        hintView.setText("亲爱的用户，为更好保存您的数据，\n请您登录后再使用吧！");

        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    /**
     * 保存登陆提示时间
     */
    private void saveLoginHintTime() {
        // This is the same key checkLoginHint reads; the value is milliseconds written as a
        // decimal string.
        AppUtils.putString(getApplicationContext(), "SP_KEY_LOGIN_HINT_TIME", String.valueOf(System.currentTimeMillis()));
    }


    /**
     * Time of the last back press that showed the exit toast; 0 until then.
     */
    private long lastBackPressTime;
    @Override
    protected void onResume() {
        super.onResume();
        // This runs on every resume, so the force-update dialog can appear again when the user
        // returns; its boolean result is not used here.
        checkForceUpdate();

        // The pending Uri is cleared only when an intent resolves for it, whether or not starting
        // that intent succeeds; an unresolved Uri stays pending for the next resume.
        if (JZApp.getPendingUri() != null) {
            //当有待处理的URL时，尝试启动对应的Activity
            Intent suitableIntent = AppUtils.resolveUriIntent(this, JZApp.getPendingUri());
            if (suitableIntent != null) {
                try {
                    startActivity(suitableIntent);
                } catch (Exception ex) {
                    logger.d("can't find activity for Uri->%s", JZApp.getPendingUri());
                }

                JZApp.setPendingUri(null);
            }
        }
    }

    /**
     * Loads the income and expense totals for the current user into the drawer header; result[0]
     * is shown as income and result[1] as expense.
     */
    private void loadTotalStatistics() {
        addSubscription(ServiceFactory.getInstance().getStatisticsService().getInOutStatistics(this, null, 3, JZApp.getCurrentUser(), null, null).compose(JZApp.workerThreadChange()).subscribe(new rx.Subscriber<double[]>() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {
                logger.d("load total statistics failed!", e);
            }

            @Override
            public void onNext(double[] doubles) {
                showStatistics(doubles);
            }

            private void showStatistics(double[] result) {
                // A null result shows both totals as 0.
                if (result == null) result = new double[2];
                TextView txt_in = (TextView) ViewHolderUtil.findView(drawerLayout, R.id.total_in);
                TextView txt_out = (TextView) ViewHolderUtil.findView(drawerLayout, R.id.total_out);
                txt_in.setText(AppUtils.formatMoney(result[0], false, false));
                txt_out.setText(AppUtils.formatMoney(result[1], false, false));
            }
        }));
    }

    /**
     * Loads the current user's books into the drawer list; errors are dropped and leave the list
     * as it was.
     */
    private void loadBooksList() {
        addSubscription(ServiceFactory.getInstance().getBooksTypeService().getBooksTypes(this, JZApp.getCurrentUser()).compose(JZApp.workerThreadChange()).subscribe(new rx.Subscriber<List<BooksType>>() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {

            }

            @Override
            public void onNext(List<BooksType> booksTypes) {
                showBooks(booksTypes);
            }

            private void showBooks(List<BooksType> result) {
                booksAdapter.setItems(result, false);
            }
        }));
    }

    /**
     * Shows the force-update dialog only when the forceUpdate flag is stored and the running
     * version sorts below the stored forceUpdateVer; returns whether the dialog was shown.
     */
    private boolean checkForceUpdate() {
        boolean updateRequired = false;
        boolean forceUpdate = AppUtils.getBoolean(this, "forceUpdate", false);
        if (forceUpdate) {
            String currentVer = BaseBuildInfo.VERSION_NAME;
            String requireVer = AppUtils.getString(getApplicationContext(), "forceUpdateVer");
            // Versions are compared part by part as numbers. For example, "1.2.0" sorts below
            // "1.3.0" and "1.10.0" sorts above "1.9.0".
            if (compareVersions(currentVer, requireVer) < 0) {
                updateRequired = true;
                final String url = AppUtils.getString(getApplicationContext(), "forceUpdateUrl");
                String msg = AppUtils.getString(getApplicationContext(), "forceUpdateMsg");

                AlertDialog dialog = new AlertDialog.Builder(this)
                        .setTitle("必要更新版本")
                        .setMessage(msg)
                        .setPositiveButton("更新", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The stored URL is decoded before parsing; if no activity can
                                // open it, the failure is only logged.
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(Uri.decode(url)));
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                try {
                                    startActivity(intent);
                                } catch (Exception ex) {
                                    logger.d("can't open update url->%s", url);
                                }
                                dialog.dismiss();
                            }
                        }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).create();
                dialog.setCanceledOnTouchOutside(false);
                // Every dismissal, whether by update, cancel or back, calls finishStack, so
                // cancelling also ends in finishStack.
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        finishStack();
                    }
                });
                dialog.show();
            }
        }
        return updateRequired;
    }

    /**
     * Returns -1, 0 or 1, comparing dotted versions part by part. A missing part counts as 0, so
     * "1.2" equals "1.2.0".
     */
    static int compareVersions(String a, String b) {
        String[] pa = a.split("\\.");
        String[] pb = b.split("\\.");
        for (int i = 0, n = Math.max(pa.length, pb.length); i < n; i++) {
            long x = versionPart(pa, i);
            long y = versionPart(pb, i);
            if (x != y) {
                return x < y ? -1 : 1;
            }
        }
        return 0;
    }

    /**
     * Reads at most 18 leading digits of one part, so the value always fits in a long. A part with
     * no leading digit, or an index past the end, counts as 0; for example "3-beta" gives 3 and
     * "rc1" gives 0.
     */
    private static long versionPart(String[] parts, int i) {
        if (i >= parts.length) {
            return 0;
        }
        String p = parts[i].trim();
        int end = 0;
        while (end < p.length() && end < 18 && p.charAt(end) >= '0' && p.charAt(end) <= '9') {
            end++;
        }
        return end == 0 ? 0 : Long.parseLong(p.substring(0, end));
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open drawer, without touching the exit timer.
        if (drawerLayout.isDrawerOpen(Gravity.START)) {
            drawerLayout.closeDrawer(Gravity.START);
        } else {
            long currentTime = System.currentTimeMillis();
            // Two presses less than 1500 ms apart exit. A press at 0 ms shows the toast, one at
            // 1200 ms exits, and one at 2000 ms shows the toast again and restarts the window.
            if (currentTime - lastBackPressTime < BACK_EXIT_INTERVAL) {
                super.onBackPressed();
                StatReporter.onAppExit(this);
            } else {
                lastBackPressTime = currentTime;
                showThrottledToast("再按一次退出");
            }
        }
    }

    private void loadBannerData() {
        // Emits up to two banners in order: the cached copy if present, then the network copy when
        // online. Each emission replaces bannerData and posts BannerLoadedEvent, so listeners may
        // refresh twice.
        addSubscription(Observable.create(new Observable.OnSubscribe<BannerData>() {
            @Override
            public void call(rx.Subscriber<? super BannerData> subscriber) {
                BannerData localData = fetchBannerData(true);
                if (localData != null) {
                    subscriber.onNext(localData);
                }
                if (AppUtils.isOnline(getApplicationContext())) {
                    //读网络数据
                    BannerData cloudData = fetchBannerData(false);
                    if (cloudData != null) {
                        subscriber.onNext(cloudData);
                    }
                }
                subscriber.onCompleted();
            }
        }).compose(JZApp.workerThreadChange()).subscribe(new rx.Subscriber<BannerData>() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {
                logger.d("main-loadBannerData failed!", e);
            }

            @Override
            public void onNext(BannerData banner) {
                showBanner(banner);
            }

            private void showBanner(BannerData banner) {
                bannerData = banner;
                JZApp.getEBus().post(new BannerLoadedEvent());
            }
        }));
    }

    /**
     * Fetches the banner JSON from ApiUrls.BANNER_PATH, with the flag choosing OkHttp's cache only
     * (true) or the network only (false); returns null on an unsuccessful response or an
     * IOException.
     */
    private BannerData fetchBannerData(boolean fromAssetDir) {
        BannerData result = null;
        Response response = null;
        InputStream inputStream = null;
        InputStreamReader reader = null;
        try {
            // 参数决定请求的缓存策略
            Request.Builder builder = new Request.Builder().get()
                    .cacheControl(fromAssetDir ? okhttp3.CacheControl.FORCE_CACHE : okhttp3.CacheControl.FORCE_NETWORK)
                    .url(ApiUrls.BANNER_PATH);
            // With FORCE_CACHE and nothing cached, OkHttp answers with an unsuccessful response,
            // so the method returns null instead of going to the network.
            response = JZApp.getOkHttpClient().newCall(builder.build()).execute();
            if (response.isSuccessful()) {
                Gson gson = new Gson();
                inputStream = response.body().byteStream();
                reader = new InputStreamReader(inputStream);
                result = gson.fromJson(reader, BannerData.class);

                // Only the network copy prefetches images into Picasso's cache: the featured
                // image, then the item and link images whose URLs are not empty.
                if (!fromAssetDir && result.getFeatured() != null) {
                    Picasso.with(JZApp.getAppContext()).load(Uri.decode(AppUtils.normalizeUrl(result.getFeatured().getImageUrl()))).fetch();
                }
                if (!fromAssetDir && result.getItems().size() > 0) {
                    for (BannerData.BannerItem item : result.getItems()) {
                        if (!TextUtils.isEmpty(item.getImageUrl())) {
                            Picasso.with(JZApp.getAppContext()).load(Uri.decode(AppUtils.normalizeUrl(item.getImageUrl()))).fetch();
                        }
                    }
                }
                if (!fromAssetDir && result.getLinks().size() > 0) {
                    for (BannerData.BannerLink link : result.getLinks()) {
                        if (!TextUtils.isEmpty(link.getImageUrl())) {
                            Picasso.with(JZApp.getAppContext()).load(Uri.decode(AppUtils.normalizeUrl(link.getImageUrl()))).fetch();
                        }
                    }
                }
            }
        } catch (IOException ex) {
            logger.d("main-readBannerData failed", ex);
        } finally {
            // The stream, the reader and the response are closed in finally on every path, with
            // the response closed last.
            AppUtils.close(inputStream);
            AppUtils.close(reader);
            AppUtils.close(response);
        }
        return result;
    }
}
