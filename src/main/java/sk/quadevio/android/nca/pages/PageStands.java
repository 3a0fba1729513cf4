/*
 * Shows a list of stands, each with a name, a today count and a car count, filled from a local
 * broadcast that carries a parcelable Stand list. A self-rescheduling runnable on a main-thread
 * handler requests the list from the service every REFRESH_INTERVAL while the server is connected
 * and the page is selected. It shows a progress dialog that the broadcast's answer dismisses.
 * Registering receivers arms the first run, and selecting the page or clicking a row posts the
 * runnable again, each time removing the pending run first so one loop stays. Because the handler
 * is static, onDestroyPage removes the runnable.
 */
package sk.quadevio.android.nca.pages;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.Date;

import sk.quadevio.android.nca.R;
import sk.quadevio.android.nca.domain.Stand;
import sk.quadevio.android.nca.messages.OutgoingMessageUtils;
import sk.quadevio.android.nca.service.LocalService;

public class PageStands extends MyPage
{
    private MyAdapter adapter;
    private ArrayList<Stand> standsList;
    /**
     * Time of the last received update in epoch milliseconds; 0 means none yet, so the first
     * request passes the 5 second limit.
     */
    private long lastRefreshTime = 0;
    private TextView txtInfo;
    /**
     * True from receiver registration until a request is actually sent, so selecting the page
     * triggers an immediate request only while none has gone out yet.
     */
    private boolean firstRefresh;

    /**
     * 180000 ms, that is three minutes between periodic runs.
     */
    protected final static int REFRESH_INTERVAL = 180000;

    /**
     * Static and bound to the main looper: shared by every instance, and the runnables it runs
     * execute on the UI thread.
     */
    private final static Handler handler = new Handler(Looper.getMainLooper());

    public PageStands(String pageName, Activity activity)
    {
        super(pageName, activity);

        this.pageId = PAGE_STANDS;
    }

    @Override
    public void onCreatePage()
    {
        super.initialiseLayout(R.layout.page_stands);

        standsList = new ArrayList<Stand>();
        adapter = new MyAdapter(mActivity, R.layout.row_stand, standsList);

        ListView listView = (ListView) mLayout.findViewById(R.id.listView);
        listView.setAdapter(adapter);
        listView.setItemsCanFocus(false);
        listView.setChoiceMode(ListView.CHOICE_MODE_NONE);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id)
            {
                // Clicking any row forces a refresh check, still subject to the 5 second limit in
                // refreshTask. The pending run is removed first, so one loop stays.
                handler.removeCallbacks(refreshTask);
                handler.post(refreshTask);
            }
        });

        txtInfo = (TextView) mLayout.findViewById(R.id.txtInfo);
    }

    @Override
    public void onDestroyPage()
    {
        super.onDestroyPage();

        handler.removeCallbacks(refreshTask);
    }

    @Override
    public void onServiceIsConnected()
    {
        super.onServiceIsConnected();

        // Once the service is bound, it is asked to connect to the server if it is not already
        // connected.
        if (!LocalService.isServerConnected())
        {
            serviceWrapper.connectServer();
        }
    }

    @Override
    public void onRegisterReceivers()
    {
        super.onRegisterReceivers();

        LocalBroadcastManager.getInstance(mActivity).registerReceiver(receiverUpdateStands,
                new IntentFilter("sk.quadevio.nca.messages.UpdateStands"));

        // Arms the first request: the runnable runs at once, and onPageSelected repeats it until a
        // request is sent.
        firstRefresh = true;
        handler.removeCallbacks(refreshTask);
        handler.post(refreshTask);
    }

    @Override
    protected void onUnregisterReceivers()
    {
        super.onUnregisterReceivers();

        LocalBroadcastManager.getInstance(mActivity).unregisterReceiver(receiverUpdateStands);
    }

    @Override
    public void onPageSelected()
    {
        super.onPageSelected();

        if (firstRefresh)
        {
            handler.removeCallbacks(refreshTask);
            handler.post(refreshTask);
        }
    }

    private class MyAdapter extends ArrayAdapter<Stand>
    {
        private final ArrayList<Stand> items;

        public MyAdapter(Context context, int textViewResourceId, ArrayList<Stand> objects)
        {
            super(context, textViewResourceId, objects);
            this.items = objects;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            View v = convertView;

            // Reuses convertView when the ListView supplies one and inflates a row only when none
            // exists.
            if (v == null)
            {
                LayoutInflater vi = (LayoutInflater) mActivity
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.row_stand, null);
            }

            Stand item = items.get(position);
            if (item != null)
            {
                TextView txtName = (TextView) v.findViewById(R.id.txtName);
                TextView txtToday = (TextView) v.findViewById(R.id.txtToday);
                TextView txtCars = (TextView) v.findViewById(R.id.txtCars);

                txtName.setText(item.getName());
                txtToday.setText(String.valueOf(item.getToday()));
                txtCars.setText(String.valueOf(item.getCars()));
            }

            // Alternating backgrounds: even positions get a translucent dark grey (alpha 25), odd
            // ones black, so position 0 is grey and position 1 is black.
            if (position % 2 == 0)
            {
                v.setBackgroundColor(Color.argb(25, 25, 25, 25));
            }
            else
            {
                v.setBackgroundColor(Color.BLACK);
            }

            return v;
        }
    }

    private final Runnable refreshTask = new Runnable()
    {
        @Override
        public void run()
        {
            // Without a server connection only the info text is shown and no request is sent, but
            // the run is still rescheduled below.
            if (!LocalService.isServerConnected())
            {
                txtInfo.setVisibility(View.VISIBLE);
            }
            else if (isSelected && new Date().getTime() - lastRefreshTime > 5000)
            {
                // Reached only when the page is selected and more than 5000 ms have passed since
                // the last update. For example, a click 3 seconds after an update sends nothing.
                firstRefresh = false;

                // Dismissing before showing restarts a dialog left open by an earlier request.
                if (progressDialog.isShowing())
                {
                    progressDialog.dismiss();
                }

                progressDialog.show();
                // The reply arrives through receiverUpdateStands, which fills the list and closes
                // the dialog.
                serviceWrapper.sendMessage(
                        OutgoingMessageUtils.getMessageGetStands(), true);
            }
            // Rescheduled on every path, so the loop continues until removeCallbacks is called.
            handler.postDelayed(this, REFRESH_INTERVAL);
        }
    };

    private final BroadcastReceiver receiverUpdateStands = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Stamped on receipt, which starts the 5 second window that refreshTask checks.
            lastRefreshTime = new Date().getTime();

            ArrayList<Stand> stands = intent
                    .getParcelableArrayListExtra("sk.quadevio.nca.messages.Stands");

            standsList.clear();
            standsList.addAll(stands);
            // The info text also shows when the server returns an empty list, not only when it is
            // disconnected.
            txtInfo.setVisibility(standsList.isEmpty() ? View.VISIBLE
                    : View.INVISIBLE);
            adapter.notifyDataSetChanged();

            // Closes the dialog opened by refreshTask once the data has been shown.
            if (progressDialog != null)
            {
                progressDialog.dismiss();
            }
        }
    };
}
