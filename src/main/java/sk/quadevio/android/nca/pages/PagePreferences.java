/*
 * Builds a settings page whose list of entries depends on the permission level held in
 * MyApp.mPermissionLevel, and routes a click on each entry to another activity, the system
 * location settings, the log page or a configuration download. refresh rebuilds the list from that
 * level, and the password dialogs change the level or the stored passwords and then call refresh,
 * so the visible entries follow at once. The options menu offers a password dialog at the user
 * level and password-change dialogs above it, shown through the activity's showDialog, which calls
 * back into onCreateDialog. A brightness seek bar, inflated once in onCreatePage, is appended as
 * the last list row; it changes the activity's brightness while dragged and saves the value when
 * the user lets go.
 */
package sk.quadevio.android.nca.pages;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

import sk.quadevio.android.nca.IBrightness;
import sk.quadevio.android.nca.IMainActivity;
import sk.quadevio.android.nca.MyApp;
import sk.quadevio.android.nca.MyAppUtils;
import sk.quadevio.android.nca.MyDialog;
import sk.quadevio.android.nca.MyToast;
import sk.quadevio.android.nca.R;
import sk.quadevio.android.nca.activities.BufferActivity;
import sk.quadevio.android.nca.activities.CarsActivity;
import sk.quadevio.android.nca.activities.DriversActivity;
import sk.quadevio.android.nca.activities.LogActivity;
import sk.quadevio.android.nca.activities.MainActivity;
import sk.quadevio.android.nca.activities.PrefConnectionActivity;
import sk.quadevio.android.nca.activities.PrefManagerActivity;
import sk.quadevio.android.nca.activities.PrefOthersActivity;
import sk.quadevio.android.nca.activities.PrefRideActivity;
import sk.quadevio.android.nca.activities.PrefUIActivity;
import sk.quadevio.android.nca.ftp.DownloadCfgAsyncTask;

public class PagePreferences extends MyPage
{
	// Identifiers of commands (for menus)
	private static final int MENU_PWD = 0;
	/**
	 * Menu item ids matched in onOptionsItemSelected; MENU_PWD also serves as the group id of all
	 * three menu items.
	 */
	private static final int MENU_CHANGE_PWD1 = 1;
	private static final int MENU_CHANGE_PWD2 = 2;

	// Identifiers of data
	private static final int CONNECTION = 0;
	/**
	 * Keys stored in Item.key and switched on by the click listener, so the listener works by key
	 * and not by row position. BRIGHTNESS has no click case and falls through to default.
	 */
	private static final int RIDE = 1;
	private static final int DRIVERS = 2;
    private static final int CARS = 3;
    private static final int PROVIDERS = 4;
    private static final int USER_INTERFACE = 5;
    private static final int LOAD_PREFERENCES = 6;
    private static final int BRIGHTNESS = 7;
    private static final int BUFFER = 8;
    private static final int LOG = 9;
    private static final int OTHERS = 10;
    private static final int LOAD_FROM_FTP = 11;
    private static final int THEME = 12;


	/**
	 * The same list object is handed to the adapter, so clearing and refilling it in refresh
	 * changes what the adapter shows without building a new adapter.
	 */
	private ArrayList<Item> items;
	private ItemsArrayAdapter mItemAdapter;
	/**
	 * Inflated once and reused as the BRIGHTNESS row's view on every refresh, so the seek bar
	 * keeps its listener and position.
	 */
	private LinearLayout layoutBrightness;
	private SeekBar seekBrightness;

	private final AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener()
	{
		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position, long id)
		{
			// Positions differ by permission level because refresh adds rows conditionally. For
			// example, at the user level position 0 is USER_INTERFACE, while at admin level 2 it
			// is CONNECTION.
			switch (items.get(position).key)
			{
				case CONNECTION:
					mActivity.startActivity(new Intent(mActivity, PrefConnectionActivity.class));
					break;
				case RIDE:
					mActivity.startActivity(new Intent(mActivity, PrefRideActivity.class));
					break;
				case DRIVERS:
					mActivity.startActivity(new Intent(mActivity, DriversActivity.class));
					break;
				case CARS:
					mActivity.startActivity(new Intent(mActivity, CarsActivity.class));
					break;
				case PROVIDERS:
	                // Implicit intent for the system location-source settings rather than a screen
	                // of this app.
	                mActivity.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
					break;
				case USER_INTERFACE:
					mActivity.startActivity(new Intent(mActivity, PrefUIActivity.class));
				    break;
				case LOAD_PREFERENCES:
					mActivity.startActivity(new Intent(mActivity, PrefManagerActivity.class));
					break;
                case BUFFER:
                    mActivity.startActivity(new Intent(mActivity, BufferActivity.class));
                    break;
                case LOG:
                    // When the host activity implements IMainActivity the log opens as a page
                    // inside it; otherwise a separate LogActivity is started.
                    if (mActivity instanceof IMainActivity)
                    {
                        ((IMainActivity)mActivity).openPage(PAGE_LOG, null);
                    }
                    else
                    {
                        mActivity.startActivity(new Intent(mActivity, LogActivity.class));
                    }
                    break;
                case OTHERS:
                    mActivity.startActivity(new Intent(mActivity, PrefOthersActivity.class));
                    break;
                case LOAD_FROM_FTP:
                    // A new task is created per click because an AsyncTask instance can be
                    // executed only once.
                    DownloadCfgAsyncTask downloadCfgAsyncTask = new DownloadCfgAsyncTask();
                    downloadCfgAsyncTask.execute();
                    break;
                default:
                    break;
			}
		}
	};

	private final SeekBar.OnSeekBarChangeListener mOnSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener()
	{
		@Override
		public void onStopTrackingTouch(SeekBar seekBar)
		{
			// Saved only when the touch ends, so dragging changes the brightness live without
			// storing every intermediate step.
			MyAppUtils.saveBrightness(seekBar.getProgress());
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar)
		{
		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
		{
			float b = 0;

			// Progress 0 is raised to 1 so the brightness passed on never drops to zero;
			// setProgress moves the bar to match.
			if (progress < 1)
			{
				progress = 1;
				seekBrightness.setProgress(progress);
			}

			// Maps progress 1 to 20 onto 0.05 to 1.0, for example 10 / 20 = 0.5. The cast requires
			// the host activity to implement IBrightness.
			b = 1.0f * progress / 20;
			((IBrightness) mActivity).setBrightness(b);
		}
	};

	public PagePreferences(String pageName, Activity activity)
	{
		super(pageName, activity);

		this.pageId = PAGE_PREFERENCES;
	}

	@Override
	public void onCreatePage()
	{
		// Must run first, because mLayout and mInflater are used below.
		super.initialiseLayout(R.layout.page_preferences);

		items = new ArrayList<Item>();
		mItemAdapter = new ItemsArrayAdapter(mActivity, R.layout.row_preference, items);

		ListView listView = (ListView) mLayout.findViewById(R.id.listView1);
		listView.setAdapter(mItemAdapter);
		listView.setOnItemClickListener(mOnItemClickListener);

		layoutBrightness = (LinearLayout) mInflater.inflate(R.layout.row_preference2, null);
		seekBrightness = (SeekBar) layoutBrightness.findViewById(R.id.seekBar);
		// The maximum of 20 matches the divisor in onProgressChanged, so a full bar gives
		// brightness 1.0.
		seekBrightness.setMax(20);
		seekBrightness.setOnSeekBarChangeListener(mOnSeekBarChangeListener);
		// Set after the listener is attached, so that if the stored value differs from the bar's
		// current position, onProgressChanged applies it to the activity at once.
		seekBrightness.setProgress(MyAppUtils.getBrightness());


		refresh();
	}

	/**
	 * Rows by level: admin level 2 gets every row, admin level 1 gets drivers, cars and saved
	 * preferences on top of the common rows, and any other level gets only user interface, others,
	 * the download entry and the brightness bar, in that order.
	 */
	private void refresh()
	{
		items.clear();
		if (MyApp.mPermissionLevel == MyApp.PERMISSION_LEVEL_ADMIN_2)
		{
			items.add(new Item(CONNECTION, R.string.preferences_connection, R.drawable.ic_connection));
			items.add(new Item(RIDE, R.string.preferences_ride, R.drawable.ic_gps));
		}

		if (MyApp.mPermissionLevel == MyApp.PERMISSION_LEVEL_ADMIN_1 || MyApp.mPermissionLevel == MyApp.PERMISSION_LEVEL_ADMIN_2)
		{
			items.add(new Item(DRIVERS, R.string.drivers, R.drawable.ic_user));
			items.add(new Item(CARS, R.string.cars, R.drawable.ic_car));
			items.add(new Item(LOAD_PREFERENCES, R.string.saved_preferences, R.drawable.ic_backup));
		}
		items.add(new Item(USER_INTERFACE, R.string.preferences_ui, R.drawable.ic_ui));
		items.add(new Item(OTHERS, R.string.others, R.drawable.ic_settings));

		if (MyApp.mPermissionLevel == MyApp.PERMISSION_LEVEL_ADMIN_2)
		{
			items.add(new Item(BUFFER, R.string.communication_buffer, R.drawable.ic_message));
			items.add(new Item(LOG, R.string.app_log, R.drawable.ic_log));

		}

		items.add(new Item(LOAD_FROM_FTP, R.string.getpreffromftpp, R.drawable.ic_download));
        items.add(new Item(BRIGHTNESS, layoutBrightness));

		// notifyDataSetChanged makes the ListView query the adapter again, since the list was
		// changed in place.
		mItemAdapter.items = items;
		mItemAdapter.notifyDataSetChanged();
	}

	@Override
	public void onDestroyPage()
	{
		super.onDestroyPage();

		// Released here; onCreatePage creates new ones when the page is built again.
		mItemAdapter = null;
		items = null;
	}

	@Override
	public Dialog onCreateDialog(int id, Bundle args)
	{
		Dialog dialog = null;

		switch (id)
		{
				// onOptionsItemSelected passes the same three dialog ids to showDialog, so both
				// places must stay in step.
				case MainActivity.DIALOG_PASSWORD:
					dialog = createDialogPassword();
					break;
				case MainActivity.DIALOG_CHANGE_PASSWORD1:
					dialog = createDialogChangePassword1();
					break;
				case MainActivity.DIALOG_CHANGE_PASSWORD2:
					dialog = createDialogChangePassword2();
					break;
		}
		return dialog;
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu)
	{
		// Cleared on each prepare so the items reflect the current level instead of piling up.
		menu.clear();
		// Only the user level sees the password entry. Because the next two tests use >, any level
		// above USER sees change_password1, and any level above ADMIN_1 also sees
		// change_password2.
		if (MyApp.mPermissionLevel == MyApp.PERMISSION_LEVEL_USER)
		{
			menu.add(MENU_PWD, MENU_PWD, Menu.NONE, R.string.password).setIcon(
					R.drawable.ic_key);
		}

		if (MyApp.mPermissionLevel > MyApp.PERMISSION_LEVEL_USER)
		{
			menu.add(MENU_PWD, MENU_CHANGE_PWD1, Menu.NONE, R.string.change_password1)
					.setIcon(R.drawable.ic_warning);
		}

		if (MyApp.mPermissionLevel > MyApp.PERMISSION_LEVEL_ADMIN_1)
		{
			menu.add(MENU_PWD, MENU_CHANGE_PWD2, Menu.NONE, R.string.change_password2)
					.setIcon(R.drawable.ic_warning);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Each menu id maps to one dialog id, which onCreateDialog turns into the matching dialog.
		switch (item.getItemId())
		{
			case MENU_PWD:
					mActivity.showDialog(MainActivity.DIALOG_PASSWORD, null);
				break;
			case MENU_CHANGE_PWD1:
				mActivity.showDialog(MainActivity.DIALOG_CHANGE_PASSWORD1, null);
				break;
			case MENU_CHANGE_PWD2:
				mActivity.showDialog(MainActivity.DIALOG_CHANGE_PASSWORD2, null);
				break;
		}

		// Runs for every selection, including ids not in the switch, and the method reports the
		// item as handled in all cases.
		MyAppUtils.showKeyboard();
		return true;
	}

	/**
	 * The entered text is compared with password 1 and then password 2. A match raises the level
	 * to ADMIN_1 or ADMIN_2; anything else sets USER and shows a toast. Every outcome ends in
	 * refresh.
	 */
	public AlertDialog createDialogPassword()
	{
		LinearLayout layout = MyAppUtils.createPasswordLayout(mActivity);
		// Relies on createPasswordLayout putting the EditText as the first child.
		final EditText input = (EditText) layout.getChildAt(0);

		MyDialog dialog = new MyDialog(mActivity, null, R.string.input_password,
				R.drawable.ic_key, DialogInterface.BUTTON_POSITIVE);
		dialog.setPositiveButton(mActivity.getText(R.string.ok), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				MyAppUtils.hideKeyboard(mActivity);
				String passwd = input.getText().toString();
				// Password 1 is tested first, so it decides the level whenever the text matches
				// it.
				if (passwd.equals(MyAppUtils.getPassword1()))
				{
					MyApp.mPermissionLevel = MyApp.PERMISSION_LEVEL_ADMIN_1;
				}
				else if (passwd.equals(MyAppUtils.getPassword2()))
				{
					MyApp.mPermissionLevel = MyApp.PERMISSION_LEVEL_ADMIN_2;
				}
				else
				{
					// A wrong entry also demotes an admin to USER rather than leaving the current
					// level.
					MyApp.mPermissionLevel = MyApp.PERMISSION_LEVEL_USER;

					MyToast.makeText(mActivity, MyApp.MyMessage.MESSAGE_21).show();
				}

				// Rebuilds the rows so the list matches the level just set.
				refresh();
			}
		}).setNegativeButton(mActivity.getText(R.string.cancel), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				MyAppUtils.hideKeyboard(mActivity);
			}
		});

		dialog.setView(layout);

		return dialog;
	}

	/**
	 * Edits password 1, prefilled with its current value. The trimmed new value is saved only if
	 * it is not empty and differs from password 2.
	 */
	public AlertDialog createDialogChangePassword1()
	{
		LinearLayout layout = MyAppUtils.createPasswordLayout(mActivity);
		final EditText input = (EditText) layout.getChildAt(0);
		// Prefilled with the current value, with the cursor placed at its end.
		input.setText(MyAppUtils.getPassword1());
		input.setSelection(MyAppUtils.getPassword1().length());

		MyDialog dialog = new MyDialog(mActivity, null, R.string.change_password1,
				R.drawable.ic_warning, DialogInterface.BUTTON_POSITIVE);
		dialog.setPositiveButton(mActivity.getText(R.string.ok), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				MyAppUtils.hideKeyboard(mActivity);
				String password = input.getText().toString().trim();
				// Trimmed first, so "  abc " is checked and saved as "abc". Rejecting a value
				// equal to password 2 keeps the two passwords distinct, so the login check can
				// tell the two admin levels apart.
				if (password.isEmpty() || password.equals(MyAppUtils.getPassword2()))
				{
					MyToast.makeText(mActivity, MyApp.MyMessage.MESSAGE_20).show();
				}
				else
				{
					MyAppUtils.savePassword1(password);
                    MyToast.makeText(mActivity, MyApp.MyMessage.MESSAGE_19).show();
				}

				refresh();
			}
		}).setNegativeButton(mActivity.getText(R.string.cancel), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				MyAppUtils.hideKeyboard(mActivity);
			}
		});

		dialog.setView(layout);

		return dialog;
	}

	/**
	 * Edits password 2, prefilled with its current value. The trimmed new value is saved only if
	 * it is not empty and differs from password 1.
	 */
	public AlertDialog createDialogChangePassword2()
	{
		LinearLayout layout = MyAppUtils.createPasswordLayout(mActivity);
		final EditText input = (EditText) layout.getChildAt(0);
		input.setText(MyAppUtils.getPassword2());
		input.setSelection(MyAppUtils.getPassword2().length());

		MyDialog dialog = new MyDialog(mActivity, null, R.string.change_password2,
				R.drawable.ic_warning, DialogInterface.BUTTON_POSITIVE);
		dialog.setPositiveButton(mActivity.getText(R.string.ok), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				MyAppUtils.hideKeyboard(mActivity);
				String password = input.getText().toString().trim();
				// The same rule as for password 1, with the roles swapped.
				if (password.isEmpty() || password.equals(MyAppUtils.getPassword1()))
				{
					MyToast.makeText(mActivity, MyApp.MyMessage.MESSAGE_20).show();
				}
				else
				{
					MyAppUtils.savePassword2(password);
					MyToast.makeText(mActivity, MyApp.MyMessage.MESSAGE_19).show();
				}

				refresh();
			}
		}).setNegativeButton(mActivity.getText(R.string.cancel), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				MyAppUtils.hideKeyboard(mActivity);
			}
		});

		dialog.setView(layout);

		return dialog;
	}

	@Override
	public boolean hasOptionMenu()
	{
		return true;
	}

	/**
	 * A row is either a text row with a title and an icon, or a row that supplies its own view; a
	 * null view marks a text row.
	 */
	private class Item
	{
		protected int key;
		protected String title;
		protected Drawable image;
		protected View view;

		public Item(int key, int titleRes, int imageRes)
		{
			this.key = key;
			this.title = mActivity.getText(titleRes).toString();
			this.image = ContextCompat.getDrawable(mActivity, imageRes);
			this.view = null;
		}

		/**
		 * title and image stay null here; getView only reads them when view is null.
		 */
		public Item(int key, View view)
		{
			this.key = key;
			this.view = view;
		}
	}

	private class ItemsArrayAdapter extends ArrayAdapter<Item>
	{
		private List<Item> items;

		public ItemsArrayAdapter(Context context, int resource, List<Item> items)
		{
			super(context, resource, items);

			this.items = items;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View row = null;
			Item item = items.get(position);

			// A custom view is returned as is; for text rows convertView is ignored, so a fresh
			// row_preference is inflated on each call.
			if (item != null && item.view != null)
			{
				row = item.view;
			}
			else
			{
				row = mInflater.inflate(R.layout.row_preference, null);
			}

			// Only text rows are filled; the custom view already holds its own content.
			if (item != null && item.view == null)
			{
				ImageView image = (ImageView) row.findViewById(R.id.image);
				TextView txtTitle = (TextView) row.findViewById(R.id.txtTitle);

				if (image != null)
				{
					image.setImageDrawable(item.image);
				}

				if (txtTitle != null)
				{
					txtTitle.setText(item.title);
				}
			}

			return row;
		}
	}
}
