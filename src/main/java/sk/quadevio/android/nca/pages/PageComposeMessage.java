/*
 * Composes a text message, either new or a reply, to one or more selected dispatchers. Page data
 * supplies the selected dispatcher ids, the reply flag, a hint, prefilled text and the replied
 * message id. onRefreshPage applies these, and onSaveInstanceState writes the ids and current text
 * back under the same keys. Dispatchers are picked in DispatchersActivity and come back through
 * onActivityResult. Templates or answers are loaded from localized text files in onCreatePage.
 * Sending cleans the text, saves one sent row per dispatcher, queues a message for each, and then
 * opens the sent list.
 */
package sk.quadevio.android.nca.pages;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import java.util.ArrayList;

import sk.quadevio.android.nca.MyApp;
import sk.quadevio.android.nca.MyAppUtils;
import sk.quadevio.android.nca.MyToast;
import sk.quadevio.android.nca.R;
import sk.quadevio.android.nca.activities.DispatchersActivity;
import sk.quadevio.android.nca.activities.MainActivity;
import sk.quadevio.android.nca.messages.OutgoingMessageUtils;

public class PageComposeMessage extends MyPage {

	/**
	 * Keys into the page data bundle that onRefreshPage, onSaveInstanceState and sendMessage read
	 * or write.
	 */
	public final static String EXTRA_DATA_REPLY = "reply";
	public final static String EXTRA_DATA_HINT_MESSAGE = "hint_message";
	public final static String EXTRA_DATA_MESSAGE = "message";
	public final static String EXTRA_DATA_MESSAGE_ID = "message_id";

	private EditText editMessage;
	private Button btnDispatchers;
	private Button btnTemplates;
	private boolean isReply;
	/**
	 * May be null when nothing is selected. sendMessage rejects both null and empty.
	 */
	private long[] checkedItemIds;
	private ArrayList<String> listTemplates;
	private ArrayList<String> listAnswers;
	/**
	 * The array shown by the last templates dialog. The click handler indexes into it, so it must
	 * match the list that dialog was built from. onFinish clears it.
	 */
	private String[] templates;

	public PageComposeMessage(String name, Activity a) {
		super(name, a);
		pageId = PAGE_COMPOSE_MESSAGE;
	}

	@Override
	public void onCreatePage() {
		super.initialiseLayout(R.layout.page_messages_compose);
		
		editMessage = (EditText) mLayout.findViewById(R.id.editMessage);

		btnDispatchers = (Button) mLayout.findViewById(R.id.btnDispatchers);
		btnDispatchers.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent i = new Intent(mActivity, DispatchersActivity.class);
				i.putExtra("checkable", true);
				// Passes the current selection so the picker can show those dispatchers as
				// checked.
				i.putExtra("selected_dispatchers_ids", checkedItemIds);
				mActivity.startActivityForResult(i, MainActivity.REQUEST_GET_DISPATCHERS);
			}
		});

		Button btnSend = (Button) mLayout.findViewById(R.id.btnSend);
		btnSend.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				sendMessage();
			}
		});

		btnTemplates = (Button) mLayout.findViewById(R.id.btnTemplates);
		btnTemplates.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mActivity.showDialog(MainActivity.DIALOG_MESSAGE_TEMPLATES, null);
			}
		});
		
		listTemplates = MyAppUtils.loadListFromSdCard(
				MyAppUtils.getLocalizedFileName(MyApp.FILE_TEMPLATES, "txt"), false);
		listAnswers = MyAppUtils.loadListFromSdCard(
				MyAppUtils.getLocalizedFileName(MyApp.FILE_ANSWERS, "txt"), false);

		// Index 0 of both lists is the delete-message entry. The dialog handler relies on this and
		// clears the editor when item 0 is picked.
		listTemplates.add(0, mActivity.getText(R.string.delete_message).toString());
		listAnswers.add(0, mActivity.getText(R.string.delete_message).toString());

		// refresh data in page
		onRefreshPage();
	}

	@Override
	public void onRefreshPage() {
		checkedItemIds = getData().getLongArray("selected_dispatchers_ids");
		setTitleDispatcherButton(checkedItemIds);

		isReply = getData().getBoolean(EXTRA_DATA_REPLY);
		if (!isReply) {
			showPageNew();
		} else {
			showPageReply();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outData) {
		super.onSaveInstanceState(outData);
		outData.putLongArray("selected_dispatchers_ids", checkedItemIds);
		outData.putString(EXTRA_DATA_MESSAGE, editMessage.getText().toString());
	}
	
	/**
	 * Falls back to the generic label when no selected id matches a dispatcher row.
	 */
	private void setTitleDispatcherButton(long[] checkedItemIds) {
		String strDispatchers = getDispatcherNames(checkedItemIds);
		if (strDispatchers.isEmpty()) {
			btnDispatchers.setText(mActivity.getText(R.string.dispatchers));
		} else {
			btnDispatchers.setText(strDispatchers);
		}
	}

	/**
	 * Walks every dispatcher row and appends "name; " when its _id is among ids. For example, ids
	 * {3, 7} with names A and B gives "A; B; ". If there is no cursor, it returns "".
	 */
	private String getDispatcherNames(long[] ids) {
		Cursor c = MyApp.mDbHelper.getTableDispatcher().getCursorDispatchers();
		String strDispatchers = "";
		if (c != null) {
			c.moveToFirst();

			while (!c.isAfterLast()) {
				if (MyAppUtils.hasArrayItem(ids, c.getLong(c.getColumnIndex("_id")))) {
					strDispatchers += c.getString(c.getColumnIndex("name")) + "; ";
				}

				c.moveToNext();
			}

			if (c != null)
				c.close();
		}
		
		return strDispatchers;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled picker leaves the current selection unchanged.
		if (requestCode == MainActivity.REQUEST_GET_DISPATCHERS && resultCode == Activity.RESULT_OK) {
			checkedItemIds = data.getLongArrayExtra("selected_dispatchers_ids");
			setTitleDispatcherButton(checkedItemIds);
		}
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		// Clearing first keeps items from being added twice when the menu is prepared again.
		menu.clear();

		MenuInflater inflater = mActivity.getMenuInflater();
		inflater.inflate(R.menu.compose_message, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		if (itemId == R.id.sent) {
			Bundle data = new Bundle();
			data.putInt("actual_page", PageMessages.PAGE_SENT);
			openPage(PAGE_MESSAGES, data);
		} else if (itemId == R.id.inbox) {
			Bundle data = new Bundle();
			data.putInt("actual_page", PageMessages.PAGE_INBOX);
			openPage(PAGE_MESSAGES, data);
		}
		// Reports every item as handled, including ones not matched above.
		return true;
	}

	@Override
	public void onFinish() {
		super.onFinish();
		templates = null;
	}

	@Override
	public Dialog onCreateDialog(int id, Bundle args) {
		Dialog dialog = null;
		switch (id) {
		case MainActivity.DIALOG_MESSAGE_TEMPLATES:
			AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
			// Picks templates or answers according to isReply, as set by the last onRefreshPage.
			if (!isReply) {
				builder.setTitle(mActivity.getText(R.string.templates) + " ("
						+ MyAppUtils.getLocalizedFileName(MyApp.FILE_TEMPLATES, "txt") + ")");
				templates = listTemplates.toArray(new String[listTemplates.size()]);
			} else {
				// zobrazenie odpovedi
				builder.setTitle(mActivity.getText(R.string.answers) + " ("
						+ MyAppUtils.getLocalizedFileName(MyApp.FILE_ANSWERS, "txt") + ")");
				templates = listAnswers.toArray(new String[listAnswers.size()]);
			}

			builder.setSingleChoiceItems(templates, -1, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int item) {
					String text = "";
					// first item is the delete message entry
					if (item > 0)
						text += templates[item];

					// set text to editor
					editMessage.setText(text);
					editMessage.setSelection(text.length());
					// and dismiss dialog
					dialog.dismiss();
				}
			});

			dialog = builder.create();
			break;
		}

		return dialog;
	}

	public void showPageNew() {
		setTitle(mActivity.getText(R.string.new_message).toString());
		btnTemplates.setText(mActivity.getText(R.string.templates).toString());
		editMessage.setHint(mActivity.getText(R.string.new_message));
		editMessage.setText(getData().getString(EXTRA_DATA_MESSAGE));
	}

	public void showPageReply() {
		setTitle(mActivity.getText(R.string.reply).toString());
		btnTemplates.setText(mActivity.getText(R.string.answers).toString());
		editMessage.setHint(getData().getString(EXTRA_DATA_HINT_MESSAGE));
		editMessage.setText(getData().getString(EXTRA_DATA_MESSAGE));
	}

	private void sendMessage() {
		// overenie ci je vybrany dispecer
		if ((checkedItemIds == null) || (checkedItemIds.length == 0)) {
			MyToast.makeText(mActivity, MyApp.MyMessage.MESSAGE_17).show();
			return;
		}

		MyAppUtils.hideKeyboard(mActivity);

		// Trims the text and replaces the listed characters with substitutes. For example, " a;b &
		// c " becomes "a,b (and) c". Because trimming comes first, text that is only whitespace
		// ends up empty and is rejected below.
		String strMessage = editMessage.getText().toString().trim().replace(";", ",").replace("'",
				"\"").replace("$", "(USD)").replace("€", "(eur)").replace("&", "(and)").replace("#",
				"(mriežka)").replace("<", "(menšie)").replace(">", "(vačšie)").replace("~", "?")
				.replace("`", "?").replace("^", "?");
		
		// overenie ci je zadana sprava
		if (strMessage.isEmpty()) {
			MyToast.makeText(mActivity, MyApp.MyMessage.MESSAGE_18).show();
			return;
		}

		// pri odpovedi sa preberie aj odpovedane id
		Long answerId = getData() != null ? getData().getLong(EXTRA_DATA_MESSAGE_ID) : null;
		// Each dispatcher gets its own saved row, and that row's id goes into its outgoing
		// message.
		for (long dispatcherId : checkedItemIds) {
			long messageId = MyApp.mDbHelper.getTableSent().saveMessage(dispatcherId, answerId,
					strMessage);
			serviceWrapper.sendMessage(OutgoingMessageUtils.getMessageMsg(dispatcherId, messageId,
					strMessage), true);
		}

		// The editor is cleared only after every message has been saved and queued.
		editMessage.setText("");
		MyToast.makeText(mActivity, MyApp.MyMessage.MESSAGE_25).show();

		// zobrazenie poslanych sprav
		Bundle data = new Bundle();
		data.putInt("actual_page", PageMessages.PAGE_SENT);
		openPage(PAGE_MESSAGES, data);
	}
}
