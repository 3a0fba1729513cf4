/*
 * Lists drivers from the local database and lets the user grant or revoke each driver's permission
 * by checking rows. One shared cursor feeds the list adapter and is also read by the row click
 * handler and the check-state loop, so refresh replaces both together. A toggle checkbox writes
 * the flag for every driver at once. The refresh menu item either asks the service to connect or
 * requests all lists and shows a spinner. While the activity is resumed, local broadcasts reload
 * the list after an update and request the lists once the server connects.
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
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import sk.quadevio.android.nca.MyApp;
import sk.quadevio.android.nca.MyRelativeLayout;
import sk.quadevio.android.nca.MyToast;
import sk.quadevio.android.nca.R;
import sk.quadevio.android.nca.messages.OutgoingMessageUtils;
import sk.quadevio.android.nca.service.LocalService;

public class DriversActivity extends BindServiceActivity {

	private ListView listView;
	private Cursor mCursor;
	private ProgressDialog progDialog;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		super.setContentView(R.layout.drivers);

		listView = (ListView) findViewById(R.id.listView);
		listView.setItemsCanFocus(false);
		listView.setOnItemClickListener(mOnItemClicklistener);

		CheckBox chkToggle = (CheckBox) findViewById(R.id.chkToggle);
		chkToggle.setOnCheckedChangeListener(toggleSelectionListener());

		// fill in the list using a simple cursor adapter
		refresh();
	}

	@Override
	protected void onDestroy() {
		viewBinder = null;
		// Closes the cursor opened by the most recent refresh, which the adapter was still
		// reading.
		mCursor.close();
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// These unregister the receivers added in onResume, so broadcasts sent while paused are
		// not handled.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(receiverUpdateLists);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(receiverServerConnected);
	}

	@Override
	protected void onResume() {
		super.onResume();
		LocalBroadcastManager.getInstance(this).registerReceiver(receiverUpdateLists,
				new IntentFilter("sk.quadevio.nca.messages.UpdateDriversListEvent"));
		LocalBroadcastManager.getInstance(this).registerReceiver(receiverServerConnected,
				new IntentFilter("sk.quadevio.nca.service.ServerConnectedEvent"));
	}

	/*
	 * menu
	 */

	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		// The menu is cleared before inflating because this runs each time the menu is prepared,
		// and inflating again would add duplicate items.
		menu.clear();
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.drivers, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		if (item.getItemId() == R.id.refresh) {
			this.getLists();
		}
		// Every item is reported as handled, not only refresh.
		return true;
	}

	private void refresh() {

		// Only one cursor stays open: the old one is closed before the new query replaces it.
		if (mCursor != null) {
			mCursor.close();
			mCursor = null;
		}

		mCursor = MyApp.mDbHelper.getCursorDrivers(null);

		SimpleCursorAdapter adapter = new SimpleCursorAdapter(this, R.layout.row_driver, mCursor,
				new String[] { "name", "pwd" }, new int[] { R.id.txtName,
						R.id.txtInfo });

		adapter.setViewBinder(viewBinder);

		listView.setAdapter(adapter);

		// list must be separately checked after listview.setAdapter
		mCursor.moveToFirst();
		// Checks each row whose permission is 1 and unchecks all others. For example, permissions
		// 1, 0, 1 check positions 0 and 2.
		while (!mCursor.isAfterLast()) {
			int p = mCursor.getInt(mCursor.getColumnIndex("permission"));
			listView.setItemChecked(mCursor.getPosition(), p == 1);
			mCursor.moveToNext();
		}

	}

	private SimpleCursorAdapter.ViewBinder viewBinder = new SimpleCursorAdapter.ViewBinder() {
		@Override
		public boolean setViewValue(View v, Cursor c, int columnIndex) {
			// Only the pwd column is bound here, and the password itself is never shown. The info
			// text shows the no-password label when the value is null or blank, and is empty
			// otherwise. Returning false leaves the name column to default binding.
			if (columnIndex == c.getColumnIndex("pwd")) {
				TextView view = (TextView) v;
				String pwd = c.getString(columnIndex);
				String val = "";
				if (pwd == null || pwd.trim().isEmpty()) {
					val = getText(R.string.no_password).toString();
				}
				view.setText(val);
				return true;
			}
			return false;
		}
	};

	private final AdapterView.OnItemClickListener mOnItemClicklistener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(final AdapterView<?> parent, final View view, final int position,
				final long id) {
			MyRelativeLayout rl = (MyRelativeLayout) view;
			// The list position maps to a database row only because the adapter and mCursor are
			// the same cursor, as refresh ensures.
			mCursor.moveToPosition(position);
			int cId = mCursor.getInt(mCursor.getColumnIndex("_id"));
			ContentValues contentValues = new ContentValues(1);
			// Stores the row's checked state as it stands when the click is delivered as that
			// driver's permission.
			contentValues.put("permission", (rl.isChecked() ? 1 : 0));
			MyApp.mDbHelper.update("drivers", contentValues, "_id"
					+ '=' + cId);
		}
	};

	private CompoundButton.OnCheckedChangeListener toggleSelectionListener() {
		return new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {

				// update permissions
				ContentValues contentValues = new ContentValues(1);
				contentValues.put("permission", (isChecked ? 1 : 0));
				// A null where clause updates every driver row.
				MyApp.mDbHelper.update("drivers", contentValues, null);

				// update listview
				for (int i = 0; i < listView.getCount(); i++) {
					listView.setItemChecked(i, isChecked);
				}

			}
		};
	}

	private final BroadcastReceiver receiverUpdateLists = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			// Reloads from the database, then dismisses the spinner if getLists showed one.
			refresh();
			if (progDialog != null)
				progDialog.dismiss();
			MyToast.makeText(DriversActivity.this, MyApp.MyMessage.MESSAGE_29).show();
		}
	};

	private final BroadcastReceiver receiverServerConnected = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			// get all lists
			serviceWrapper.sendMessage(OutgoingMessageUtils.getMessageGetAllLists(), false);
		}
	};

	/*
	 * public methods
	 */

	public void getLists() {
		// When not connected, only a connection is requested. The lists follow through
		// receiverServerConnected if the activity is still resumed.
		if (!LocalService.isServerConnected()) {
			// attempt to connect to server
			serviceWrapper.connectServer();
		} else {

			// get all lists
			serviceWrapper.sendMessage(OutgoingMessageUtils.getMessageGetAllLists(), false);
			// show indeterminate progress dialog
			progDialog = new ProgressDialog(this);
			progDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progDialog.setMessage(getText(R.string.wait_please));
			progDialog.show();
		}
	}

}
