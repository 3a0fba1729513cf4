/*
 * Lets the user save the current app settings as a named .cfg file, and load, delete or inspect
 * saved files in the app's data folder on the SD card. The list is rebuilt from disk by
 * refreshConfigListFromSdCard on every resume and after each save or delete. checkedItem, the
 * index of the selected list row, is shared by all button handlers, and -1 means no selection. Two
 * layouts take turns on screen: the action buttons and the save-as form. toggleLayouts swaps them.
 * Load and delete go through managed dialogs created by onCreateDialog.
 */
package sk.quadevio.android.nca.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import sk.quadevio.android.nca.MyApp;
import sk.quadevio.android.nca.MyAppUtils;
import sk.quadevio.android.nca.MyDialog;
import sk.quadevio.android.nca.MyToast;
import sk.quadevio.android.nca.PreferenceUtils;
import sk.quadevio.android.nca.R;

public class PrefManagerActivity extends Activity {
	// @formatter:off

	private static final int DIALOG_DELETE = 1;
	private static final int DIALOG_LOAD = 2;

	// @formatter:on

	private ArrayAdapter<String> adapter;
	private Button btnDelete;
	private Button btnOpen;
	private Button btnSave;
	private LinearLayout layoutButtons;
	private LinearLayout layoutSaveAs;
	private ListView listView;
	private EditText txtFileName;
	/**
	 * Index into listConfigs, or -1 when nothing is selected. It is reset to -1 after each save or
	 * delete, because the rebuilt sorted list can shift indices.
	 */
	private int checkedItem = -1;

	/**
	 * File names found on disk, sorted; positions match the adapter rows one for one, so
	 * checkedItem indexes both.
	 */
	private final ArrayList<String> listConfigs = new ArrayList<String>();

	private final AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
			checkedItem = position;
			// Prefills the name field with the selection minus its extension, e.g. "night.cfg"
			// becomes "night"; replace removes every ".cfg" occurrence, not just a trailing one.
			final String name = listConfigs.get(checkedItem).replace(".cfg", "");
			txtFileName.setText(name);
			txtFileName.setSelection(name.length());
		}
	};

	private final View.OnClickListener mOnClickOpenListener = new View.OnClickListener() {
		@Override
		public void onClick(final View v) {
			if (checkedItem == -1) {
				return;
			}
			showDialog(DIALOG_LOAD);
		}
	};
	/**
	 * Clears the name field before showing the save-as form, so a save always starts from an empty
	 * name.
	 */
	private final View.OnClickListener mOnClickSaveListener = new View.OnClickListener() {
		@Override
		public void onClick(final View v) {
			txtFileName.setText("");
			txtFileName.requestFocus();
			toggleLayouts();
		}
	};
	private final View.OnClickListener mOnClickDeleteListener = new View.OnClickListener() {
		@Override
		public void onClick(final View v) {
			if (checkedItem == -1) {
				return;
			}
			// backup.cfg is protected: selecting it and pressing delete silently does nothing.
			if (listConfigs.get(checkedItem).compareTo("backup.cfg") == 0) {
				return;
			}
			showDialog(DIALOG_DELETE);
		}
	};
	private final View.OnClickListener mOnClickCancelListener = new View.OnClickListener() {
		@Override
		public void onClick(final View v) {
			toggleLayouts();
		}
	};
	private final View.OnClickListener mOnClickOkListener = new View.OnClickListener() {
		@Override
		public void onClick(final View v) {
			// Surrounding spaces are dropped, so " day " is saved as "day.cfg"; a name that is
			// empty after trimming is refused with a toast.
			final String fileName = txtFileName.getText().toString().trim();
			if (fileName.isEmpty()) {
				MyToast.makeText(PrefManagerActivity.this, R.string.invalid_input).show();
				return;
			}
			if (PreferenceUtils.saveAppConfig(fileName + ".cfg")) {
				// The "?1" placeholder in the localized message is replaced by the saved file
				// name.
				final String message = getText(R.string.prefs_saved).toString()
						.replace("?1", fileName + ".cfg");
				MyToast.makeText(PrefManagerActivity.this, message).show();
			} else {
				MyToast.makeText(PrefManagerActivity.this, R.string.error).show();
			}
			checkedItem = -1;
			refreshConfigListFromSdCard();
			toggleLayouts();
		}
	};

	private final View.OnClickListener mOnClickDetailsListener = new View.OnClickListener() {
		@Override
		public void onClick(final View v) {
			if (checkedItem == -1) {
				return;
			}
			String msg = "";
			// Only keys that also exist in PreferenceUtils.preferences are shown; unknown keys in
			// the file are skipped. Each shown key adds its description, then "key = <b>value
			// unit</b>", e.g. a value 30 with unit s gives "key = <b>30 s</b>".
			for (final Map.Entry<String, String> entry : PreferenceUtils.loadAppConfig(listConfigs.get(checkedItem)).entrySet()) {
				if (PreferenceUtils.preferences.containsKey(entry.getKey())) {
					msg += PreferenceUtils.preferences.get(entry.getKey()).description;
					msg += "<br>";
					msg += entry.getKey() + " = ";
					msg += "<b>";
					msg += entry.getValue() + " ";
					msg += PreferenceUtils.preferences.get(entry.getKey()).unit;
					msg += "</b><br><br>";
				}
			}
			final AlertDialog.Builder dialog = new AlertDialog.Builder(PrefManagerActivity.this)//
					.setTitle("Konfigurácia")//
					.setMessage(Html.fromHtml(msg));
			dialog.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(final DialogInterface dialog, final int which) {
					dialog.dismiss();
				}
			});
			dialog.create().show();
		}
	};

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		// The theme must be set before super.onCreate so the inflated layout picks it up.
		setTheme(MyAppUtils.isLightTheme() ? R.style.Light : R.style.Dark);
		super.onCreate(savedInstanceState);
		super.setContentView(R.layout.prefs_manager);

		listView = (ListView) findViewById(R.id.listView);
		btnOpen = (Button) findViewById(R.id.btnOpen);
		btnSave = (Button) findViewById(R.id.btnSave);
		btnDelete = (Button) findViewById(R.id.btnDelete);
		final Button btnCancel = (Button) findViewById(R.id.btnCancel);
		final Button btnOk = (Button) findViewById(R.id.btnOk);
		final Button btnDetails = (Button) findViewById(R.id.btnDetails);
		txtFileName = (EditText) findViewById(R.id.txtFleName);
		layoutSaveAs = (LinearLayout) findViewById(R.id.layoutSaveAs);
		layoutButtons = (LinearLayout) findViewById(R.id.layoutButtons);
		// Starting with the save-as form hidden and the buttons visible keeps exactly one of the
		// two layouts visible, which toggleLayouts relies on.
		layoutSaveAs.setVisibility(View.GONE);

		listView.setOnItemClickListener(mOnItemClickListener);

		btnOpen.setOnClickListener(mOnClickOpenListener);
		btnSave.setOnClickListener(mOnClickSaveListener);
		btnDelete.setOnClickListener(mOnClickDeleteListener);
		btnCancel.setOnClickListener(mOnClickCancelListener);
		btnOk.setOnClickListener(mOnClickOkListener);
		btnDetails.setOnClickListener(mOnClickDetailsListener);

		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_single_choice);
		listView.setAdapter(adapter);

		// Restores the selection and the save-as state after recreation; the list itself is filled
		// later in onResume, which also re-checks the restored row.
		if (savedInstanceState != null) {
			checkedItem = savedInstanceState.getInt("checkedItem");
			if (savedInstanceState.getBoolean("saveAs")) {
				toggleLayouts();
			}
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
		refreshConfigListFromSdCard();
	}

	@Override
	public void onBackPressed() {
		// Back first closes the save-as form; only when it is hidden does it leave the activity.
		if (layoutSaveAs.getVisibility() == View.VISIBLE) {
			toggleLayouts();
			return;
		}
		super.onBackPressed();
	}

	@Override
	protected void onSaveInstanceState(final Bundle outState) {
		outState.putInt("checkedItem", checkedItem);
		// Stored so onCreate can call toggleLayouts once to bring the save-as form back.
		outState.putBoolean("saveAs", layoutSaveAs.getVisibility() == View.VISIBLE);
		super.onSaveInstanceState(outState);
	}

	@Override
	protected Dialog onCreateDialog(final int id) {
		Log.i("onCreateDialog", "onCreateDialog");
		Dialog dialog = null;
		switch (id) {
		case DIALOG_DELETE:
			dialog = createDialogDelete();
			break;
		case DIALOG_LOAD:
			dialog = createDialogLoad();
			break;
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// managed dialogs are reused, so keep the title in sync with the current selection
		if (checkedItem >= 0 && checkedItem < listConfigs.size()) {
			dialog.setTitle(listConfigs.get(checkedItem));
		}
	}

	private Dialog createDialogDelete() {
		// The list is reloaded before the file name is read, so the title comes from the current
		// disk contents at the checkedItem position.
		refreshConfigListFromSdCard();
		final String fileName = listConfigs.get(checkedItem);
		final String msg = getText(R.string.question_delete_record).toString();
		MyDialog dialog = new MyDialog(this, msg, MyDialog.TYPE_QUESTION)
				.setPositiveButton(getText(R.string.yes), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int which) {
						deleteFile();
					}
				})
				.setNegativeButton(getText(R.string.no), null);
		dialog.setTitle(fileName);
		return dialog;
	}

	private Dialog createDialogLoad() {
		refreshConfigListFromSdCard();
		final String fileName = listConfigs.get(checkedItem);
		final String msg = getText(R.string.question_load_prefs).toString();
		MyDialog dialog = new MyDialog(this, msg, MyDialog.TYPE_QUESTION)
				.setPositiveButton(getText(R.string.yes), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int which) {
						loadPreferences();
					}
				})
				.setNegativeButton(getText(R.string.no), null);
		dialog.setTitle(fileName);
		return dialog;
	}

	private void loadPreferences() {
		if (PreferenceUtils.applyAppConfig(listConfigs.get(checkedItem))) {
			MyToast.makeText(
					this,
					getText(R.string.prefs_loaded).toString().replace("?1", listConfigs.get(checkedItem))).show();
		} else {
			MyToast.makeText(this, R.string.error).show();
		}
	}

	private void deleteFile() {
		final String fileName = listConfigs.get(checkedItem);
		// The path must match the folder scanned by refreshConfigListFromSdCard, or the list would
		// still show the file after deletion.
		final File f = new File(MyApp.PATH_APP_DIR + "data/" + fileName);
		f.delete();
		checkedItem = -1;
		refreshConfigListFromSdCard();
	}

	private void refreshConfigListFromSdCard() {
		// The three buttons are enabled only while the SD card check passes.
		btnOpen.setEnabled(MyAppUtils.isSDCardMounted(false));
		btnDelete.setEnabled(MyAppUtils.isSDCardMounted(false));
		btnSave.setEnabled(MyAppUtils.isSDCardMounted(false));

		// When this check fails, the method returns before clearing, so the list and adapter keep
		// their previous entries.
		if (!MyAppUtils.isSDCardMounted(true)) {
			return;
		}

		final File dir = new File(MyApp.PATH_APP_DIR + "data/");
		final FilenameFilter filter = new FilenameFilter() {
			@Override
			public boolean accept(final File dir, final String filename) {
				// Accepts any name that contains ".cfg" anywhere, not only as a suffix.
				return filename.contains(".cfg");
			}
		};

		listConfigs.clear();

		// dir.list returns null when the folder is missing or unreadable, which leaves an empty
		// list.
		if (dir.list(filter) != null) {
			listConfigs.addAll(Arrays.asList(dir.list(filter)));
		}

		Collections.sort(listConfigs);
		adapter.clear();
		for (final String s : listConfigs) {
			adapter.add(s);
		}
		adapter.notifyDataSetChanged();
		// Re-highlights the row at checkedItem, so a selection restored from the saved state is
		// shown again.
		listView.setItemChecked(checkedItem, true);

	}

	private void toggleLayouts() {
		// Each layout's visibility is flipped on its own, so the pair only alternates correctly
		// while exactly one of them is visible.
		layoutButtons.setVisibility(layoutButtons.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
		layoutSaveAs.setVisibility(layoutSaveAs.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
	}

}
