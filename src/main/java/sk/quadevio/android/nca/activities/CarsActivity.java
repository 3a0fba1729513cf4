/*
 * Shows the cars from the local database as a multiple-choice list whose check marks mirror each
 * car's permission column, and writes every change straight back to that column. Tapping a row
 * updates that one car; the toggle checkbox updates all cars at once. The refresh menu item asks
 * the server for all lists; the broadcast sent when the car list has been updated reloads the
 * cursor, dismisses the wait dialog and shows a toast. Both receivers are registered only between
 * onResume and onPause, so updates that arrive while the screen is paused are not shown until the
 * next update broadcast or a new onCreate.
 */
package sk.quadevio.android.nca.activities;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import sk.quadevio.android.nca.MyApp;
import sk.quadevio.android.nca.MyRelativeLayout;
import sk.quadevio.android.nca.MyToast;
import sk.quadevio.android.nca.R;
import sk.quadevio.android.nca.messages.OutgoingMessageUtils;
import sk.quadevio.android.nca.service.LocalService;

public class CarsActivity extends BindServiceActivity {

	private ListView listView;
	private ProgressDialog progDialog;
	/**
	 * Each refresh closes this cursor and replaces it; onDestroy closes the last one.
	 */
	private Cursor mCursor;

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        super.setContentView(R.layout.cars);
        
        listView  = (ListView) findViewById(R.id.listView);
        listView.setItemsCanFocus(false);
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        listView.setOnItemClickListener(mOnItemClicklistener);
        
        CheckBox toggle = (CheckBox) findViewById(R.id.chkToggle);
        toggle.setOnCheckedChangeListener(toggleSelectionListener());
        
        refresh();
    }
    
    @Override
    protected void onDestroy() {
    	viewBinder = null;
    	mCursor.close();

    	super.onDestroy();
    }
    
    private final AdapterView.OnItemClickListener mOnItemClicklistener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> adapter, final View myView, int position, long id) {
			// Stores the row's current check state as 1 or 0 for the car at the same position;
			// list positions match cursor positions because the adapter is built on this cursor in
			// order.
			MyRelativeLayout container = (MyRelativeLayout)myView;
			// Ziskaj _ID pre riadok s poziciou position
			mCursor.moveToPosition(position);
			int mId = mCursor.getInt(mCursor.getColumnIndex("_id"));
			
			ContentValues values = new ContentValues(1);
			values.put("permission", container.isChecked() ? 1 : 0);
			MyApp.mDbHelper.update("cars", values, "_id=" + mId);
		}
	};
	
	/**
	 * Returns false for every column, so the adapter binds all mapped columns itself; it is a
	 * field so onDestroy can release it.
	 */
	private SimpleCursorAdapter.ViewBinder viewBinder = new SimpleCursorAdapter.ViewBinder() {
		@Override
		public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
			return false;
		}
	};


    @Override
	protected void onPause() {
		super.onPause();

		// Odregistrovanie istner pre prijimanie aktualnych sprav
		LocalBroadcastManager.getInstance(this).unregisterReceiver(receiverUpdateLists);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(receiverServerConnected);
	}
    
    @Override
    protected void onResume() {
    	super.onResume();
    	
    	// Each registration here is paired with one unregistration in onPause.
    	LocalBroadcastManager.getInstance(this).registerReceiver(receiverUpdateLists, new IntentFilter("sk.quadevio.nca.messages.UpdatCarsListEvent"));
		LocalBroadcastManager.getInstance(this).registerReceiver(receiverServerConnected, new IntentFilter("sk.quadevio.nca.service.ServerConnectedEvent"));
    }
    
    private final BroadcastReceiver receiverUpdateLists = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context ctx, Intent intent) {
			// Musim volat refresh, aby sa znovy vytiahli vsetky zoznamy z DB aj s novymi informaciami
			refresh();
			// progDialog is null when the update was not started from the menu, for example after
			// a request sent on a server connection.
			if (progDialog != null)
				progDialog.dismiss();
			
			MyToast.makeText(CarsActivity.this, MyApp.MyMessage.MESSAGE_30).show();
		}
	};
	
	private final BroadcastReceiver receiverServerConnected = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Fires on every server connection while the screen is resumed, including the one
			// getLists starts when offline, so in that case the request is sent without a wait
			// dialog.
			serviceWrapper.sendMessage(OutgoingMessageUtils.getMessageGetAllLists(), false);
		}
	};

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Clearing first stops the items from being added again each time the menu is prepared.
		menu.clear();
		MenuInflater menuInflater = getMenuInflater();
	    menuInflater.inflate(R.menu.drivers, menu);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.refresh:
				getLists();
				break;	
		}
		
		// Returns true for any item, handled or not.
		return true;
	}
	
	/**
	 * Closes the previous cursor before querying a new one and builds a fresh adapter on it. It
	 * then copies each row's permission into the list's check state: 1 means checked, any other
	 * value unchecked. The loop leaves the cursor after the last row; the click listener moves it
	 * to a position before each read.
	 */
	private void refresh() {
		if (mCursor != null) {
			mCursor.close();
			mCursor = null;
		}
		
		mCursor = MyApp.mDbHelper.getCursorCars(null);
		SimpleCursorAdapter adapter = new SimpleCursorAdapter(this, R.layout.row_car, mCursor, 
				new String[] {"name", "permission"}, 
				new int[] {R.id.txtName});

		adapter.setViewBinder(viewBinder);

        listView.setAdapter(adapter);

        mCursor.moveToFirst();
        while(!mCursor.isAfterLast()) {
            listView.setItemChecked(mCursor.getPosition(), (mCursor.getInt(mCursor.getColumnIndex("permission")) == 1 ? true : false));
                mCursor.moveToNext();
        }    
	}
	
	private CompoundButton.OnCheckedChangeListener toggleSelectionListener() {
        CompoundButton.OnCheckedChangeListener listener = new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				ContentValues values = new ContentValues(1);
				values.put("permission", isChecked ? 1 : 0);
				// A null where clause updates every row in cars, not only the rows shown.
				MyApp.mDbHelper.update("cars", values, null);
				for(int i = 0; i < listView.getCount(); i++)
	            {
	                listView.setItemChecked(i, isChecked);
	            }
			}
		};
        
        return listener;
    }
	
	/**
	 * When offline, only a connection is started, and receiverServerConnected sends the request
	 * once the server connects. When online, the request is sent at once and a spinner stays up
	 * until receiverUpdateLists dismisses it.
	 */
	public void getLists() {
		if (!LocalService.isServerConnected()) {
			serviceWrapper.connectServer();
		} else {
			serviceWrapper.sendMessage(OutgoingMessageUtils.getMessageGetAllLists(), false);
			progDialog = new ProgressDialog(this);
			progDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progDialog.setMessage(getText(R.string.wait_please));
			progDialog.show();
		}
	}
	
}
