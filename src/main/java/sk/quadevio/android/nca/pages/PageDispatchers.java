package sk.quadevio.android.nca.pages;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.BaseColumns;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.Arrays;

import sk.quadevio.android.nca.MyApp;
import sk.quadevio.android.nca.MyAppUtils;
import sk.quadevio.android.nca.MyRelativeLayout;
import sk.quadevio.android.nca.R;
import sk.quadevio.android.nca.service.LocalService;

/**
 * Standard page showing a list of dispatchers and whether they are online
 * <p/>
 * Two modes are supported.
 * With the extra parameter checkable = true, dispatchers can be checked and
 * the selection is confirmed with the OK button.
 * The extra parameter selected_dispatchers_ids holds the ids checked initially.
 * <p/>
 * With checkable = false, clicking a dispatcher opens a page for sending
 * a message to him (if permitted).
 */
public class PageDispatchers extends MyPage {
    public final static String EXTRA_CHECKABLE = "checkable";
    public final static String EXTRA_CHECKED_DISPATCHERS_IDS = "selected_dispatchers_ids";
    /**
     * Milliseconds between requests for the online list: 180000 ms is 3 minutes.
     */
    protected final static int REFRESH_INTERVAL = 180000; // refresh interval display online dispatchers

    private ListView listView;
    private Cursor mCursor;
    private SimpleCursorAdapter adapter;
    private long[] checkedItemIds;
    private long[] onlineItemIds;
    private Handler handler;
    private boolean isCheckable;
    private boolean firstRefresh;

    public PageDispatchers(String caption, Activity activity) {
        super(caption, activity);
        this.pageId = PAGE_DISPATCHERS;
    }

    @Override
    public void onCreatePage() {
        super.initialiseLayout(R.layout.dispatchers);

        // Bundle.getBoolean yields false when the extra is absent, so the page then opens in
        // message mode.
        this.isCheckable = this.getData().getBoolean(EXTRA_CHECKABLE);
        // This is null when the extra is absent. The online-list receiver then fills it with the
        // online ids.
        this.checkedItemIds = this.getData().getLongArray(EXTRA_CHECKED_DISPATCHERS_IDS);

        LinearLayout layoutButtons = (LinearLayout) this.mLayout.findViewById(R.id.layoutButtons);
        layoutButtons.setVisibility(this.isCheckable ? View.VISIBLE : View.GONE);

        // Set click listener to button
        Button btnOk = (Button) this.mLayout.findViewById(R.id.btnOk);
        btnOk.setOnClickListener(mOnOkClicklistener);

        // The page owns this cursor and closes it in onDestroyPage. refreshCheckedItems and the
        // item click handler both read it by list position.
        this.mCursor = MyApp.mDbHelper.getTableDispatcher().getCursorDispatchers();

        // The _ID column is mapped to txtOnline only so that viewBinder gets a call for it. The
        // binder replaces the raw id with the Online/Offline text.
        this.adapter = new SimpleCursorAdapter(this.mActivity,
                R.layout.row_dispatcher,
                this.mCursor,
                new String[]{"name", BaseColumns._ID},
                new int[]{R.id.textView, R.id.txtOnline});
        this.adapter.setViewBinder(viewBinder); // shows the radio button and updates texts Online/Offline

        this.listView = (ListView) this.mLayout.findViewById(R.id.listView);
        this.listView.setAdapter(this.adapter);
        this.listView.setItemsCanFocus(false);
        // getCheckedItemIds, used by OK and by state saving, depends on this multiple-choice mode
        // and on the cursor adapter's stable row ids.
        this.listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

        // the corresponding list item must be checked manually, since the choice mode has just been set
        this.refreshCheckedItems();

        // clicking an item opens the message page, only when not in checkable mode and if permitted
        if (MyApp.mEncryption.hasPermission(1024L)
                && !this.isCheckable) {
            // open list of dispatchers for send message
            this.listView.setOnItemClickListener(mOnItemClicklistener);
        }

        // The main looper runs refreshTask on the UI thread, where it shows the progress dialog.
        this.handler = new Handler(Looper.getMainLooper());
    }

    @Override
    public void onDestroyPage() {
        super.onDestroyPage();

        // Stop the self-rescheduling refresh before closing the cursor. Otherwise it keeps
        // reposting after the page is gone.
        this.handler.removeCallbacks(refreshTask);
        this.mCursor.close();
    }

    @Override
    public void onFinish() {
        super.onFinish();
        this.onlineItemIds = null;
        this.viewBinder = null;
    }

    @Override
    public void onServiceIsConnected() {
        super.onServiceIsConnected();

        // refreshTask only requests the online list while the server is connected.
        if (!LocalService.isServerConnected()) {
            this.serviceWrapper.connectServer();
        }
    }

    @Override
    public void onRegisterReceivers() {
        super.onRegisterReceivers();

        LocalBroadcastManager.getInstance(this.mActivity).registerReceiver(this.receiverOnlineDispatchers,
                new IntentFilter("sk.quadevio.nca.messages.UpdateOnlineDispatchersEvent"));

        // This stays true until a request has actually gone out. onPageSelected uses it to retry
        // at once if the first run was skipped.
        this.firstRefresh = true;
        // This starts a loop that reposts itself every REFRESH_INTERVAL. It sends only when the
        // page is selected and the server is connected.
        this.handler.post(refreshTask);
    }

    @Override
    protected void onUnregisterReceivers() {
        super.onUnregisterReceivers();

        LocalBroadcastManager.getInstance(this.mActivity).unregisterReceiver(this.receiverOnlineDispatchers);
    }

    @Override
    public void onPageSelected() {
        super.onPageSelected();

        // refresh list of online dispatchers
        if (this.firstRefresh) {
            // Drop the pending delayed run first, so only one refresh loop stays queued.
            this.handler.removeCallbacks(refreshTask);
            this.handler.post(refreshTask);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        this.checkedItemIds = listView.getCheckedItemIds();
        // Sorted ascending, like onlineItemIds.
        Arrays.sort(this.checkedItemIds);

        outState.putLongArray(PageDispatchers.EXTRA_CHECKED_DISPATCHERS_IDS, this.checkedItemIds);

        super.onSaveInstanceState(outState);
    }

    /**
     * Sync the master list view with the arrays of selected IDs
     */
    private void refreshCheckedItems() {
        // A closed cursor means onDestroyPage has run, and reading it would throw.
        if (this.mCursor.isClosed()) {
            return;
        }

        // Cursor position i equals list position i because the adapter shows this same cursor in
        // order.
        for (int i = 0; i < mCursor.getCount(); i++) {
            mCursor.moveToPosition(i);
            long id = mCursor.getLong(mCursor.getColumnIndex(BaseColumns._ID));

            listView.setItemChecked(i, MyAppUtils.hasArrayItem(this.checkedItemIds, id));
        }
    }

    /**
     * This does nothing by default.
     */
    public void onSelect(long[] selectedDispatchersIds) {
        // Called with the checked dispatcher ids when OK is pressed; subclasses override it
    }

    private final View.OnClickListener mOnOkClicklistener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // These are row _ID values, not list positions.
            onSelect(listView.getCheckedItemIds());
        }
    };

    private final AdapterView.OnItemClickListener mOnItemClicklistener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(final AdapterView<?> adapter, final View v, final int position, final long id) {
            mCursor.moveToPosition(position);

            long dispatcherId = mCursor.getLong(mCursor.getColumnIndex(BaseColumns._ID));

            Bundle data = new Bundle();
            // The clicked dispatcher is passed as the only recipient.
            data.putLongArray(PageDispatchers.EXTRA_CHECKED_DISPATCHERS_IDS, new long[]{dispatcherId});
            data.putBoolean("reply", false);

            // open next page
            openPage(PAGE_COMPOSE_MESSAGE, data);
        }
    };

    /**
     * The received list of online dispatchers
     */
    private final BroadcastReceiver receiverOnlineDispatchers = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle data = intent.getExtras();
            onlineItemIds = data.getLongArray("sk.quadevio.nca.messages.OnlineIds");
            // The array is sorted in place. notifyDataSetChanged then reruns viewBinder, so the
            // Online/Offline labels follow the new list.
            Arrays.sort(onlineItemIds);
            adapter.notifyDataSetChanged();

            // if no dispatchers are checked yet (the user's checks included),
            // the online dispatchers get checked
            checkedItemIds = listView.getCheckedItemIds();
            if (checkedItemIds == null
                    || (checkedItemIds != null && checkedItemIds.length == 0)) {
                checkedItemIds = data.getLongArray("sk.quadevio.nca.messages.OnlineIds");
                refreshCheckedItems();
            }

            // This closes the dialog that refreshTask showed when it sent the request.
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
        }
    };

    private final Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            if (isSelected && LocalService.isServerConnected()) {
                firstRefresh = false;

                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                progressDialog.show();

                serviceWrapper.sendMessage("getond", false);
            }

            // The task reschedules even when nothing was sent, so it runs until onDestroyPage
            // removes it.
            handler.postDelayed(this, PageDispatchers.REFRESH_INTERVAL);
        }
    };

    /**
     * Shows the radio button in checkable mode and the online/offline state of each dispatcher
     */
    private SimpleCursorAdapter.ViewBinder viewBinder = new SimpleCursorAdapter.ViewBinder() {
        @Override
        public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
            int columnIndexId = cursor.getColumnIndex(BaseColumns._ID);

            // The binder is called once per mapped column. Returning false for "name" lets the
            // adapter set that text itself.
            if (columnIndex == columnIndexId) {
                long dispatcherId = cursor.getLong(columnIndex);
                MyRelativeLayout parentView = (MyRelativeLayout) view.getParent();

                TextView txt = (TextView) view;
                RadioButton rb = (RadioButton) parentView.findViewById(R.id.radioButton);
                rb.setVisibility(isCheckable ? View.VISIBLE : View.GONE);

                if (MyAppUtils.hasArrayItem(onlineItemIds, dispatcherId)) {
                    txt.setText(mActivity.getText(R.string.online));
                    txt.setTextColor(Color.GREEN);
                } else {
                    txt.setText(mActivity.getText(R.string.offline));
                    txt.setTextColor(mActivity.getResources().getColor(R.color.lightgrey));
                }

                return true;
            }

            return false;
        }
    };
}
