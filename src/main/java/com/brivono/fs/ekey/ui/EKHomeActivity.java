/*
 * Drives the home screen, reading every value it shows from the shared EKFramework instance.
 * onCreate binds the views once, sends the launch intent to the handler for its first matching
 * extra, and registers a local broadcast receiver. Each onResume asks for a key sync and
 * re-evaluates the bill-pay banner. refreshUi, an override of the base activity's hook, rebuilds
 * the button grid, welcome text, profile image, notification count, member-dependent visibility
 * and board name. A launch extra or the local broadcast sets fullSyncOnResume, which the next
 * onResume consumes to run one full sync instead of an update.
 */
package com.brivono.fs.ekey.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.brivono.fs.ekey.R;
import com.brivono.fs.ekey.core.EKLaunchArgs;
import com.brivono.fs.ekey.core.EKStrings;
import com.brivono.fs.ekey.framework.EKFramework;
import com.brivono.fs.ekey.framework.api.EKSyncType;
import com.brivono.fs.ekey.framework.core.EKKeyState;
import com.brivono.fs.ekey.framework.data.models.EKShowingFeedback;
import com.brivono.fs.ekey.notifications.EKLocalNotificationManager;
import com.brivono.fs.ekey.notifications.EKPushNotification;
import com.brivono.fs.ekey.ui.core.EKBaseActivity;
import com.brivono.fs.ekey.ui.core.EKButtonItem;
import com.brivono.fs.ekey.ui.core.EKButtonItemAdapter;
import com.brivono.fs.ekey.ui.core.EKExtra;

import java.util.ArrayList;

import supra.framework.SPServiceLevel;
import supra.framework.db.SPAgentBranding;

import uu.toolbox.core.UUString;
import uu.toolbox.core.UUThread;
import uu.toolbox.logging.UULog;
import uu.toolbox.network.UURemoteImage;

public class EKHomeActivity extends EKBaseActivity
{

    /**
     * Action string that other components broadcast through LocalBroadcastManager to ask this
     * screen for a full sync; the receiver registered in onCreate filters on this action alone.
     */
    public static final String BROADCAST_SET_FULL_SYNC_ON_RESUME = "EKBroadcastSetFullSyncOnResume";

    private ImageView profileImage;
    private TextView welcomeMessage;
    private TextView welcomeSubMessage;
    private TextView notificationLabel;
    private TextView notificationNumber;
    private GridView contentGrid;

    /**
     * Grid cell size in pixels, computed once by the grid's global layout listener and read by
     * HomeButtonAdapter.setupView; both stay 0 until the grid has been laid out while buttonItems
     * holds entries.
     */
    private int cellWidth;
    private int cellHeight;

    private HomeButtonAdapter buttonAdapter;
    /**
     * Photo URL captured in refreshUi so handleImageDownloaded can tell whether a finished
     * download is the one this screen shows.
     */
    private String agentPhotoUrl;

    /**
     * Set from a launch extra or from the local broadcast, then read and reset by the next
     * onResume, so each request causes one full sync.
     */
    private boolean fullSyncOnResume;

    private BroadcastReceiver broadcastReceiver;

    /**
     * Views shown for members and hidden for non-member service levels; filled in bindViews and
     * toggled in refreshUi.
     */
    private final ArrayList<View> shackleViews = new ArrayList<>();
    /**
     * Shown for non-member service levels only, the inverse of shackleViews.
     */
    private final ArrayList<View> nonMemberViews = new ArrayList<>();
    /**
     * Backing list shared with buttonAdapter; populateHomeButtons clears and refills this same
     * instance, so the adapter must be notified after each change rather than given a new list.
     */
    private final ArrayList<EKButtonItem> buttonItems = new ArrayList<>();

    private View mustPayBillButton;
    private AppCompatTextView tapToPayText;
    private AppCompatTextView paymentRequiredText;
    private AppCompatTextView paymentErrorText;


    // =============================================================================================
    // region Public Methods
    // =============================================================================================


    public void onNotificationClicked(View view)
    {
        this.launchActivityPush(EKShowingNotificationListActivity.class);
    }


    public void onObtainKeyClicked(View view)
    {
        // A disabled key shows an alert and returns here instead of opening the obtain-key screen.
        if (EKFramework.sharedInstance().keyState() == EKKeyState.Disabled) {
            this.showKeyDisabledAlert();
            return;
        }

        this.launchActivityPush(EKObtainKeyActivity.class);
    }


    public void onReleaseShackleClicked(View view)
    {
        this.launchActivityPush(EKOpenShackleActivity.class);
    }


    public void validateBillPayAndRefresh()
    {

        // Decides from the framework's paid, collection and role flags whether the bill-pay banner
        // shows and what it says. It touches the payment views bound in bindViews, so it must not
        // run before onCreate has bound them; onResume calls it after each sync request.
        boolean isESyncRole = EKFramework.sharedInstance().hasESyncRole();
        boolean isSupraPaid = EKFramework.sharedInstance().isSupraPaid();
        boolean isInCollection = EKFramework.sharedInstance().getIsInCollection();
        String billPayUrl = EKStrings.getBillPayUrl();

        boolean showViews = false;
        // Without a bill-pay URL the banner stays hidden whatever the flags say. Case order
        // decides the message: collection wins over unpaid, and unpaid wins over a missing role,
        // so a user who is unpaid and lacks the role sees the tap-to-pay prompt. A paid user with
        // the role sets nothing and the banner is hidden.
        if (billPayUrl != null && billPayUrl.length() > 0) {
            if (isInCollection) {
                paymentErrorText.setText(getString(R.string.call_supra_support));
                tapToPayText.setText("");
                paymentRequiredText.setText("");
                // The listener is cleared because an earlier call may have attached launchBillPay;
                // only the unpaid case leaves the banner tappable.
                mustPayBillButton.setOnClickListener(null);
                showViews = true;
            } else {
                // show error message if user is not paid or not synced
                if (!isSupraPaid) {
                    tapToPayText.setText(getString(R.string.tap_to_pay));
                    paymentRequiredText.setText(getString(R.string.payment_required));
                    paymentErrorText.setText("");
                    mustPayBillButton.setOnClickListener(this::launchBillPay);
                    showViews = true;
                } else if (!isESyncRole) {
                    paymentErrorText.setText(getString(R.string.contact_org));
                    tapToPayText.setText("");
                    paymentRequiredText.setText("");
                    mustPayBillButton.setOnClickListener(null);
                    showViews = true;
                }
            }
        }


        // All four views share one visibility, so texts set to "" above still take their place
        // when the banner is shown.
        mustPayBillButton.setVisibility(showViews ? View.VISIBLE : View.GONE);
        tapToPayText.setVisibility(showViews ? View.VISIBLE : View.GONE);
        paymentRequiredText.setVisibility(showViews ? View.VISIBLE : View.GONE);
        paymentErrorText.setVisibility(showViews ? View.VISIBLE : View.GONE);
    }


    // endregion


    // =============================================================================================
    // region Lifecycle
    // =============================================================================================


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.activity_home);

        this.fullSyncOnResume = false;

        Intent intent = this.getIntent();
        if (intent != null) {
            // Only the first matching extra in this chain is handled, in the order feedback, push
            // notification, reminder, launch args; an intent carrying both a push notification and
            // launch args acts on the push alone.
            if (intent.hasExtra(EKExtra.EOS_SHOWING_FEEDBACK)) {
                EKShowingFeedback feedback = intent.getParcelableExtra(EKExtra.EOS_SHOWING_FEEDBACK);
                this.finishEosHandling(feedback, true);
            }
            else if (intent.hasExtra(EKExtra.PUSH_NOTIFICATION)) {
                EKPushNotification notification = intent.getParcelableExtra(EKExtra.PUSH_NOTIFICATION);
                this.finishHandlingPush(notification, true);
            }
            else if (intent.hasExtra(EKExtra.EOS_REMINDER)) {
                this.handleEosReminder();
            }
            else if (intent.hasExtra(EKExtra.LAUNCH_ARGS)) {
                EKLaunchArgs args = intent.getParcelableExtra(EKExtra.LAUNCH_ARGS);
                // Launch args that come back null from the intent are ignored.
                if (args != null) {
                    this.handleAuthLink(args);
                }
            }

            // Read outside the chain above, so it works together with any of those extras.
            // Removing it from the activity's intent means later reads of that same intent no
            // longer see it.
            if (intent.hasExtra(EKExtra.NEEDS_TO_FULL_SYNC_ON_RESUME)) {
                this.fullSyncOnResume = intent.getBooleanExtra(EKExtra.NEEDS_TO_FULL_SYNC_ON_RESUME, false);
                intent.removeExtra(EKExtra.NEEDS_TO_FULL_SYNC_ON_RESUME);
            }
        }

        // Views must be bound here, before onResume runs validateBillPayAndRefresh, which uses the
        // bound payment fields.
        this.bindViews();

        // Force refresh push token.

        EKFramework.sharedInstance().forceRefreshPushToken();

        // Update notification badge count.

        EKLocalNotificationManager.updateBadgeCount(this.getApplicationContext(), EKFramework.sharedInstance().getBadgeCount());

        // Set up broadcast receiver to receive full sync on resume.

        this.broadcastReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                // Make sure everything happens on main thread.
                UUThread.runOnMainThread(() -> setFullSyncOnResume());
            }

            // Writing the flag on the main thread keeps it ordered with onResume, which reads and
            // clears it on the same thread.
            private void setFullSyncOnResume() { EKHomeActivity.this.fullSyncOnResume = true; }
        };

        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this.getApplicationContext());
        IntentFilter intentFilter = new IntentFilter(BROADCAST_SET_FULL_SYNC_ON_RESUME);
        // Registered with the application context's local manager; onDestroy unregisters this same
        // receiver so it does not outlive the activity.
        broadcastManager.registerReceiver(broadcastReceiver, intentFilter);

        if (intent != null)
        {
            // check the big upgrade and re-syncing needs
            if (intent.hasExtra(EKExtra.PAYMENT_MGMT_SYNC_FULL) && intent.getBooleanExtra(EKExtra.PAYMENT_MGMT_SYNC_FULL, false))
            {
                // Starts a full sync immediately instead of waiting for the resume flag; the third
                // argument, which onResume names skipToolboxUpdate, is true here as it is for a
                // resume-time full sync. onResume then calls updateKey again with its own sync
                // type.
                this.updateKey(EKSyncType.Full,"HomeViewActivity.onAppUpgrade", true, false, false);
            }
        }
    }


    @Override
    protected void onResume()
    {
        super.onResume();

        // Update is the default. A pending request switches it to Full with the third argument
        // true: after the broadcast arrives, the next resume calls updateKey(Full, ..., true,
        // false, false), and the following resume, absent another request, goes back to Update
        // with false.
        EKSyncType syncType = EKSyncType.Update;

        boolean skipToolboxUpdate = false;
        if (this.fullSyncOnResume) {
            syncType = EKSyncType.Full;
            this.fullSyncOnResume = false; // To only trigger once.
            skipToolboxUpdate = true;
        }

        this.updateKey(syncType, "HomeViewActivity.onResume", skipToolboxUpdate, false, false);
        // Re-evaluated on every resume so the banner follows the framework flags as they stand
        // each time the screen returns.
        this.validateBillPayAndRefresh();
    }


    @Override
    protected void onDestroy()
    {
        // The null check and reset make a repeated call do nothing.
        if (this.broadcastReceiver != null) {
            LocalBroadcastManager.getInstance(this.getApplicationContext()).unregisterReceiver(this.broadcastReceiver);
            this.broadcastReceiver = null;
        }

        super.onDestroy();
    }


    @Override
    protected void onStart()
    {
        super.onStart();

        // Request location permissions if not already granted.

        this.requestLocationPermissionsIfNeeded(this);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Handle location permission flow.

        if (requestCode == 1001) {
            // Request code 1001 is handled here directly: the API connection is made only if some
            // location permission is now granted, and neither the location manager nor super sees
            // this result.
            if (EKFramework.sharedInstance().hasAnyLocationPermissions()) {
                EKFramework.sharedInstance().connectGoogleApi(this);
            }
        }
        else if (!EKFramework.sharedInstance().getLocationManager().handleActivityResult(requestCode, resultCode, data)) {
            // Any other result goes to the location manager first; super receives it only when the
            // manager reports that it did not handle it.
            super.onActivityResult(requestCode, resultCode, data);
        }
    }


    @Override
    protected boolean shouldHandleNavHomeFinishBroadcast()
    {
        return false;
    }


    // endregion


    // =============================================================================================
    // region UI Utils
    // =============================================================================================


    private void bindViews()
    {
        this.profileImage = findViewById(R.id.agentProfileImage);
        this.welcomeMessage = findViewById(R.id.welcomeMessage);
        this.welcomeSubMessage = findViewById(R.id.welcomeSubMessage);
        this.notificationLabel = findViewById(R.id.notificationLabel);
        this.notificationNumber = findViewById(R.id.notificationNumber);
        this.contentGrid = findViewById(R.id.contentContainer);
        ViewGroup notificationContainer = findViewById(R.id.notificationContainer);

        // Both lists are cleared before filling so a repeated call does not duplicate entries. The
        // grid and the notification container belong to shackleViews, so non-members lose the
        // whole button grid as well as the shackle controls.
        this.shackleViews.clear();
        this.shackleViews.add(findViewById(R.id.releaseShackleButtonBackground));
        this.shackleViews.add(findViewById(R.id.releaseShackleImage));
        this.shackleViews.add(findViewById(R.id.releaseShackleText));
        this.shackleViews.add(findViewById(R.id.obtainKeyText));
        this.shackleViews.add(findViewById(R.id.obtainkeyImage));
        this.shackleViews.add(this.contentGrid);
        this.shackleViews.add(notificationContainer);

        this.nonMemberViews.clear();
        this.nonMemberViews.add(findViewById(R.id.obtainKeyTextNonMember));
        this.nonMemberViews.add(findViewById(R.id.obtainkeyImageNonMember));

        notificationContainer.setOnClickListener(this::onNotificationClicked);

        // The listener stays attached through every layout pass until buttonItems holds entries,
        // then measures once and removes itself. Rows are items divided by columns with integer
        // division: nine items in three columns on a 900 by 600 grid give 3 rows and cells of 300
        // by 200.
        this.contentGrid.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (EKHomeActivity.this.buttonItems.size() > 0) {
                    EKHomeActivity.this.contentGrid.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    int gridWidth = EKHomeActivity.this.contentGrid.getWidth();
                    int gridHeight = EKHomeActivity.this.contentGrid.getHeight();
                    int gridColumns = EKHomeActivity.this.contentGrid.getNumColumns();
                    int gridRows = EKHomeActivity.this.buttonItems.size() / gridColumns;

                    EKHomeActivity.this.cellWidth = gridWidth / gridColumns;
                    EKHomeActivity.this.cellHeight = gridHeight / gridRows;

                    int currentCellWidth = EKHomeActivity.this.cellWidth;
                    int currentCellHeight = EKHomeActivity.this.cellHeight;
                    UULog.debug(EKHomeActivity.class, "onGlobalLayout", "GridWidth: " + gridWidth + ", GridHeight: " + gridHeight + ", CellWidth: " + currentCellWidth + ", CellHeight: " + currentCellHeight);
                }

                // The adapter is notified on every pass, including passes before measurement, so
                // cells rebuilt after measuring pick up the new size in setupView.
                EKHomeActivity.this.buttonAdapter.notifyDataSetChanged();
            }
        });

        this.findViewById(R.id.releaseShackleButtonBackground).setOnClickListener(this::onReleaseShackleClicked);
        this.findViewById(R.id.obtainKeyButtonBackground).setOnClickListener(this::onObtainKeyClicked);

        // The adapter is given the same buttonItems instance that populateHomeButtons refills.
        this.buttonAdapter = new HomeButtonAdapter(this, this.buttonItems);
        this.contentGrid.setAdapter(buttonAdapter);

        //setup tap to pay data
        this.mustPayBillButton = this.findViewById(R.id.mustPayBillButtonBackground);
        this.tapToPayText = this.findViewById(R.id.tapToPay);
        this.paymentRequiredText = this.findViewById(R.id.paymentRequired);
        this.paymentErrorText = this.findViewById(R.id.payment_error_msg);
    }


    @Override
    protected void refreshUi()
    {
        super.refreshUi();

        this.welcomeMessage.setText(EKStrings.getWelcomeMessage());
        this.welcomeSubMessage.setText(EKStrings.getWelcomeSubMessage());

        this.agentPhotoUrl = EKFramework.sharedInstance().getCurrentAgentPhotoURL();
        // Reads through UURemoteImage with forceRefresh false; handleImageDownloaded redraws the
        // image when a download for the same URL completes.
        this.loadProfileImage(false);

        int showingNotificationCount = EKFramework.sharedInstance().getShowingNotificationCount();
        this.notificationNumber.setText(String.valueOf(showingNotificationCount));

        // Only a count of exactly 1 uses the singular label; 0 and every larger count use the
        // plural.
        this.notificationLabel.setText(showingNotificationCount == 1 ? R.string.showing_notification_format_singular : R.string.showing_notification_format_plural);

        // Buttons are rebuilt on every refresh, so unread counts, promo and upgrade flags and the
        // buyer module are read again each time.
        this.populateHomeButtons();

        // Applied after the buttons are rebuilt; a non-member hides every shackle view, grid
        // included, and shows the non-member obtain-key views instead.
        boolean isNonMember = EKFramework.sharedInstance().isServiceLevelNonMember();

        for (View shackleView : this.shackleViews) {
            shackleView.setVisibility(isNonMember ? View.GONE : View.VISIBLE);
        }

        for (View nonMemberView : this.nonMemberViews) {
            nonMemberView.setVisibility(isNonMember ? View.VISIBLE : View.GONE);
        }

        this.updateBoardName();
    }


    @Override
    protected void handleImageDownloaded(@NonNull String imageUrl)
    {
        super.handleImageDownloaded(imageUrl);

        // Downloads for other URLs are ignored; a match reloads the photo with forceRefresh set to
        // true.
        if (UUString.areEqual(this.agentPhotoUrl, imageUrl)) {
            this.loadProfileImage(true);
        }
    }


    private void loadProfileImage(boolean forceRefresh)
    {
        // A null or empty URL falls back to the bundled default profile drawable.
        if (UUString.isNotEmpty(this.agentPhotoUrl)) {
            Bitmap bitmap = UURemoteImage.sharedInstance().getImage(this.agentPhotoUrl, forceRefresh);
            this.profileImage.setImageBitmap(bitmap);
        }
        else {
            this.profileImage.setImageResource(R.drawable.default_profile_sm);
        }
    }


    private void populateHomeButtons()
    {
        this.buttonItems.clear();

        // Unread counts are read once and handed to the Messages item, and in the Pro branches
        // with the buyer module, to Buyer Feedback.
        int unreadMessageCount = EKFramework.sharedInstance().countUnreadMessages();
        int unreadBuyerFeedbackCount = EKFramework.sharedInstance().countUnreadBuyerFeedback();

        SPServiceLevel serviceLevel = EKFramework.sharedInstance().getServiceLevel();

        // Each listed case fills exactly nine items, padding with placeholders built from -1 ids
        // and a null action, so the layout listener always divides nine items into rows. A service
        // level with no case here leaves the list empty.
        switch (serviceLevel) {

            case Basic: {
                // Promo mode is checked before upgrade-to-pro, so a basic user with both enabled
                // gets the promotion button; with neither, five real buttons are followed by four
                // placeholders.
                if (EKFramework.sharedInstance().isPromoModeEnabled()) {
                    this.buttonItems.add(new EKButtonItem(R.id.homeMyKeyboxesButton, R.drawable.my_keyboxes, R.string.my_keyboxes, this::launchMyKeyboxes));
                    this.buttonItems.add(new EKButtonItem(R.id.homeMessageButton, R.drawable.messages, R.string.messages, unreadMessageCount, this::launchMessages));
                    this.buttonItems.add(new EKButtonItem(R.id.homeDataAtTheDoorButton, R.drawable.data_at_the_door, R.string.data_at_the_door, this::launchDataAtTheDoor));
                    this.buttonItems.add(new EKButtonItem(R.id.homeSupraWebButton, R.drawable.supra_web, R.string.supraweb, this::launchSupraWeb));
                    this.buttonItems.add(new EKButtonItem(R.id.homeProDemoButton, R.drawable.demo, R.string.pro_walkthrough, this::launchProWalkthrough));
                    this.buttonItems.add(new EKButtonItem(R.id.homeSupraWebButton, R.drawable.promo, R.string.promotion, this::launchPromotion));

                    this.buttonItems.add(new EKButtonItem(-1, -1, -1, null));
                    this.buttonItems.add(new EKButtonItem(-1, -1, -1, null));
                    this.buttonItems.add(new EKButtonItem(-1, -1, -1, null));
                } else if (EKFramework.sharedInstance().isUpgradeToProEnabled()) {
                    this.buttonItems.add(new EKButtonItem(R.id.homeMyKeyboxesButton, R.drawable.my_keyboxes, R.string.my_keyboxes, this::launchMyKeyboxes));
                    this.buttonItems.add(new EKButtonItem(R.id.homeMessageButton, R.drawable.messages, R.string.messages, unreadMessageCount, this::launchMessages));
                    this.buttonItems.add(new EKButtonItem(R.id.homeDataAtTheDoorButton, R.drawable.data_at_the_door, R.string.data_at_the_door, this::launchDataAtTheDoor));
                    this.buttonItems.add(new EKButtonItem(R.id.homeSupraWebButton, R.drawable.supra_web, R.string.supraweb, this::launchSupraWeb));
                    this.buttonItems.add(new EKButtonItem(R.id.homeProDemoButton, R.drawable.demo, R.string.pro_walkthrough, this::launchProWalkthrough));
                    this.buttonItems.add(new EKButtonItem(R.id.homeSupraWebButton, R.drawable.upgrade_to_pro, R.string.upgrade_ekey_pro, this::launchUpgradeServiceMenu));

                    this.buttonItems.add(new EKButtonItem(-1, -1, -1, null));
                    this.buttonItems.add(new EKButtonItem(-1, -1, -1, null));
                    this.buttonItems.add(new EKButtonItem(-1, -1, -1, null));
                } else {
                    this.buttonItems.add(new EKButtonItem(R.id.homeMyKeyboxesButton, R.drawable.my_keyboxes, R.string.my_keyboxes, this::launchMyKeyboxes));
                    this.buttonItems.add(new EKButtonItem(R.id.homeMessageButton, R.drawable.messages, R.string.messages, unreadMessageCount, this::launchMessages));
                    this.buttonItems.add(new EKButtonItem(R.id.homeDataAtTheDoorButton, R.drawable.data_at_the_door, R.string.data_at_the_door, this::launchDataAtTheDoor));
                    this.buttonItems.add(new EKButtonItem(R.id.homeSupraWebButton, R.drawable.supra_web, R.string.supraweb, this::launchSupraWeb));
                    this.buttonItems.add(new EKButtonItem(R.id.homeProDemoButton, R.drawable.demo, R.string.pro_walkthrough, this::launchProWalkthrough));

                    this.buttonItems.add(new EKButtonItem(-1, -1, -1, null));
                    this.buttonItems.add(new EKButtonItem(-1, -1, -1, null));
                    this.buttonItems.add(new EKButtonItem(-1, -1, -1, null));
                    this.buttonItems.add(new EKButtonItem(-1, -1, -1, null));
                }
                break;
            }

            case Pro:
            case ProDemo: {
                this.buttonItems.add(new EKButtonItem(R.id.homeMyKeyboxesButton, R.drawable.my_keyboxes, R.string.my_keyboxes, this::launchMyKeyboxes));
                this.buttonItems.add(new EKButtonItem(R.id.homeMessageButton, R.drawable.messages, R.string.messages, unreadMessageCount, this::launchMessages));
                this.buttonItems.add(new EKButtonItem(R.id.homeDataAtTheDoorButton, R.drawable.data_at_the_door, R.string.data_at_the_door, this::launchDataAtTheDoor));
                this.buttonItems.add(new EKButtonItem(R.id.homeSupraWebButton, R.drawable.supra_web, R.string.supraweb, this::launchSupraWeb));
                this.buttonItems.add(new EKButtonItem(R.id.homeRosterButton, R.drawable.roster, R.string.roster, this::launchRoster));
                this.buttonItems.add(new EKButtonItem(R.id.homeHotsheetsButton, R.drawable.hotsheets_blue, R.string.hotsheets, this::launchHotsheets));

                // With the buyer module the last three slots hold Listings, My Buyers and Buyer
                // Feedback; without it, Listings sits between two placeholders in the middle of
                // those three slots.
                if (EKFramework.sharedInstance().isBuyerModuleEnabled()) {
                    this.buttonItems.add(new EKButtonItem(R.id.homeListingsButton, R.drawable.listings, R.string.listings, this::launchListings));
                    this.buttonItems.add(new EKButtonItem(R.id.homeMyBuyersButton, R.drawable.my_buyers, R.string.my_buyers, this::launchMyBuyers));
                    this.buttonItems.add(new EKButtonItem(R.id.homeBuyerFeedbackButton, R.drawable.buyer_feedback, R.string.buyer_feedback, unreadBuyerFeedbackCount, this::launchBuyerFeedback));
                } else {
                    this.buttonItems.add(new EKButtonItem(-1, -1, -1, null));
                    this.buttonItems.add(new EKButtonItem(R.id.homeListingsButton, R.drawable.listings, R.string.listings, this::launchListings));
                    this.buttonItems.add(new EKButtonItem(-1, -1, -1, null));
                }

                break;
            }
        }

        // Refreshes the grid once the list has been refilled in place.
        this.buttonAdapter.notifyDataSetChanged();
    }


    // endregion


    // =============================================================================================
    // region Private Methods
    // =============================================================================================


    protected void handleAuthLink(@NonNull EKLaunchArgs args)
    {
        // Launching authorization is passed as the callback of the reset question rather than run
        // directly, so it happens only through askResetAuthQuestion.
        this.askResetAuthQuestion("handleAuthCodeReceivedNotification", R.string.already_authorized_dialog_question, () -> this.launchAuthorization(args));
    }


    /**
     * Inflates home_button_cell for each item and forces every cell to the size measured by the
     * grid listener.
     */
    class HomeButtonAdapter extends EKButtonItemAdapter
    {

        HomeButtonAdapter(Context context, ArrayList<EKButtonItem> items)
        {
            super(context, R.layout.home_button_cell, items);
        }


        @Override
        protected void setupView(@NonNull View view)
        {
            // The cast requires the cell to carry AbsListView layout params; before measurement
            // both sizes are still 0.
            AbsListView.LayoutParams layoutParams = (AbsListView.LayoutParams) view.getLayoutParams();

            layoutParams.width = EKHomeActivity.this.cellWidth;
            layoutParams.height = EKHomeActivity.this.cellHeight;

            view.setLayoutParams(layoutParams);
        }

    }

    // endregion


    // =============================================================================================
    // region Launching Activities
    // =============================================================================================


    private void launchAuthorization(EKLaunchArgs launchArgs)
    {
        Bundle bundle = new Bundle();
        bundle.putParcelable(EKExtra.LAUNCH_ARGS, launchArgs);
        // CLEAR_TASK together with NEW_TASK clears the existing task, so authorization starts as
        // its root and this home screen goes with the rest of the back stack.
        this.launchActivityPush(EKAuthorizationActivity.class, Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK, bundle);
    }


    /**
     * Takes a View so it can serve directly as the banner's click listener in
     * validateBillPayAndRefresh.
     */
    private void launchBillPay(View view)
    {
        this.launchActivityPush(EKBillPayViewActivity.class);
    }


    private void launchBuyerFeedback()
    {
        this.launchActivityPush(EKBuyerFeedbackListActivity.class);
    }


    private void launchDataAtTheDoor()
    {
        this.launchActivityPush(EKDataAtTheDoorActivity.class);
    }


    private void launchProWalkthrough() {
        // Unlike the other grid buttons, the walkthrough opens through launchActivityModal.
        this.launchActivityModal(EKProWalkthroughActivity.class);
    }


    private void launchHotsheets()
    {
        // Hotsheets and listings both go through the same listings-download check.
        this.launchListIfDownloaded(EKHotsheetListActivity.class);
    }


    private void launchListings()
    {
        this.launchListIfDownloaded(EKListingSearchActivity.class);
    }


    private void launchMessages()
    {
        this.launchActivityPush(EKMessageListActivity.class);
    }


    private void launchMyBuyers()
    {
        this.launchActivityPush(EKBuyerListActivity.class);
    }


    private void launchMyKeyboxes()
    {
        this.launchActivityPush(EKMyKeyboxesActivity.class);
    }


    private void launchPromotion() {
        Bundle bundle = new Bundle();
        // Promotion and upgrade open the same menu activity; IS_PROMO_MODE true here and false in
        // launchUpgradeServiceMenu tells them apart.
        bundle.putBoolean(EKExtra.IS_PROMO_MODE, true);
        this.launchActivityPush(EKUpgradeServiceMenuActivity.class, bundle);
    }


    private void launchRoster()
    {
        // Without a downloaded roster a message is shown instead, with different wording while a
        // sync is running.
        if (!EKFramework.sharedInstance().hasDownloadedRoster()) {
            this.showMessageDialog(EKFramework.sharedInstance().isSyncActive() ? R.string.error_message_no_roster_sync_active : R.string.error_message_no_roster, null);
        }
        else {
            this.launchActivityPush(EKAgentListActivity.class);
        }
    }


    private void launchSupraWeb()
    {
        this.launchActivityPush(EKViewSuprawebActivity.class);
    }


    private void launchUpgradeServiceMenu() {
        Bundle bundle = new Bundle();
        bundle.putBoolean(EKExtra.IS_PROMO_MODE, false);
        this.launchActivityPush(EKUpgradeServiceMenuActivity.class, bundle);
    }


    private void launchListIfDownloaded(@NonNull Class targetClass)
    {
        // Without downloaded listings a message is shown instead of the target screen, worded
        // differently while a sync is running.
        if (!EKFramework.sharedInstance().hasDownloadedListings()) {
            this.showMessageDialog(EKFramework.sharedInstance().isSyncActive() ? R.string.error_message_no_listings_sync_active : R.string.error_message_no_listings, null);
        }
        else {
            this.launchActivityPush(targetClass);
        }
    }


    private void updateBoardName()
    {
        // get the branding from the framework
        TextView tv = findViewById(R.id.home_board_name_tv);
        // Branding and the text view are looked up again on every refreshUi call instead of being
        // kept in fields.
        SPAgentBranding branding = EKFramework.sharedInstance().getCurrentAgentBranding();

        // check if branding is set, if not hide the textview
        // else check if the board name exists, if not hide the textview
        // otherwise show the board name
        if ((branding != null))
        {
            String boardName = branding.getBoardMLSName();
            if ((boardName == null) || (boardName.length() == 0))
            {
                tv.setVisibility(View.GONE);
            }
            else
            {
                tv.setVisibility(View.VISIBLE);
                tv.setText(boardName);
            }
        }
        else
        {
            tv.setVisibility(View.GONE);
        }
    }


    // endregion

}
