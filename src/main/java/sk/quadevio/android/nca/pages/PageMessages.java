/*
 * Shows the inbox and sent message lists in a two-child ViewFlipper, filling each list from a
 * database cursor through a SimpleCursorAdapter and a shared ViewBinder that formats dates,
 * delivery state and HTML text. showPage() is the single switch point: it records the chosen list
 * in the page data under DATA_ACTUAL_PAGE, reloads that list's cursor and flips the view, so
 * onRefreshPage() can restore the last list later. Composing a new message is handed to the
 * compose page through openPage(). A local broadcast about sent-message delivery reloads the sent
 * list. onCreatePage() must run before any load method, because the adapters are built there.
 */
package sk.quadevio.android.nca.pages;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.Date;

import sk.quadevio.android.nca.IMainActivity;
import sk.quadevio.android.nca.MyApp;
import sk.quadevio.android.nca.MyAppSoundUtils;
import sk.quadevio.android.nca.MyDialog;
import sk.quadevio.android.nca.MyToast;
import sk.quadevio.android.nca.R;
import sk.quadevio.android.nca.activities.MainActivity;
import sk.quadevio.android.nca.messages.MyDateUtils;

public class PageMessages extends MyPage
{
  /**
   * PAGE_INBOX and PAGE_SENT are the only values showPage() stores under DATA_ACTUAL_PAGE; the
   * reply and new-message values only forward to the compose page.
   */
  protected static final int PAGE_INBOX = 2;
  protected static final int PAGE_SENT = 3;
  private static final int PAGE_REPLY = 1;
  private static final int PAGE_NEW_MESSAGE = 4;
  protected static final String DATA_ACTUAL_PAGE = "actual_page";
  private ViewFlipper viewFlipper;
  protected String[] templates;
  /**
   * Tracks which list is on screen. The reset button reads it to choose the table to clear, and
   * loadSentMessages() reads it to decide whether the inbox cursor may be closed.
   */
  private int activePage;
  private SimpleCursorAdapter adapterInbox;
  private SimpleCursorAdapter adapterSent;
  /**
   * These are the cursors currently held by the adapters; each load closes the previous one before
   * replacing it, and onDestroyPage() closes whatever is left.
   */
  private Cursor mCursorInbox;
  private Cursor mCursorSent;

  public PageMessages(String title, Activity activity)
  {
    super(title, activity);

    pageId = PAGE_MESSAGES;
  }

  @Override
  public void onCreatePage()
  {
    super.initialiseLayout(R.layout.page_messages);

    // init state
    viewFlipper = (ViewFlipper) mLayout.findViewById(R.id.viewFlipper);

    // init dispatcher messages list
    ListView listViewInbox = (ListView) mLayout.findViewById(R.id.listInbox);
    listViewInbox.setClickable(true);
    listViewInbox.setItemsCanFocus(false);
    listViewInbox.setChoiceMode(ListView.CHOICE_MODE_NONE);
    listViewInbox.setOnItemLongClickListener(mInboxItemLongClicklistener);

    ListView listSent = (ListView) mLayout.findViewById(R.id.listSent);
    listSent.setClickable(true);
    listSent.setItemsCanFocus(false);
    listSent.setChoiceMode(ListView.CHOICE_MODE_NONE);
    listSent.setOnItemLongClickListener(mSentItemLongClicklistener);
    // Tapping a sent message to reuse its text is offered only with permission 1024, the same
    // check that guards the new-message page.
    if (MyApp.mEncryption.hasPermission(1024L))
      listSent.setOnItemClickListener(mSentOnItemClicklistener);

    // The cursor fields are still null on first creation; the adapters get real cursors when
    // onRefreshPage() below calls showPage() and the load methods run changeCursor().
    adapterInbox = new SimpleCursorAdapter(mActivity, 
        R.layout.row_message_inbox,
        mCursorInbox,
        new String[] { "message", "date_sent", "date_receipt", "date_read", "name" },
        new int[] { R.id.txtMessage, R.id.txtDate, R.id.txtDate2, R.id.txtDate3, R.id.txtDispatcher });
    // Both adapters share one binder, which tells the two layouts apart by whether the cursor has
    // a date_read column.
    adapterInbox.setViewBinder(viewBinderMessage);

    adapterSent = new SimpleCursorAdapter(mActivity,
        R.layout.row_message_sent,
        mCursorSent,
        new String[] { "message", "date_sent", "date_receipt", "name" },
        new int[] { R.id.txtMessage, R.id.txtDate, R.id.txtDate2, R.id.txtDispatcher });
    adapterSent.setViewBinder(viewBinderMessage);

    listViewInbox.setAdapter(adapterInbox);
    listSent.setAdapter(adapterSent);

    Button btnNewMessage = (Button)mLayout.findViewById(R.id.btnNewMessage);
    btnNewMessage.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        showPage(PAGE_NEW_MESSAGE, new Bundle());
      }
    });

    Button btnReset = (Button)mLayout.findViewById(R.id.btnReset);
    // A long press, not a tap, wipes the whole table of the list currently shown, then reloads it
    // so the list shows empty at once; when neither list is active nothing is deleted.
    btnReset.setOnLongClickListener(new View.OnLongClickListener()
    {
      @Override
      public boolean onLongClick(View v)
      {
        if (activePage == PAGE_INBOX)
        {
          MyApp.mDbHelper.getTableInbox().deleteAll();
          loadInboxMessages();
          MyToast.makeText(MyApp.mContext, mActivity.getText(R.string.messages_deleted)).show();
        }
        else if (activePage == PAGE_SENT)
        {
          MyApp.mDbHelper.getTableSent().deleteAll();
          loadSentMessages();
          MyToast.makeText(MyApp.mContext, mActivity.getText(R.string.messages_deleted)).show();
        }
        return true;
      }
    });

    onRefreshPage();
  }

  @Override
  public void onRefreshPage()
  {
    super.onRefreshPage();

    // Falls back to the inbox only when there is no page data. If data exists without the key,
    // getInt returns 0, which matches no case in showPage(), so the displayed list and title stay
    // as they were.
    int page = PAGE_INBOX;
    if (this.getData() != null)
      page = this.getData().getInt(DATA_ACTUAL_PAGE);

    // Null args is acceptable here because the stored value is only ever the inbox or sent page,
    // whose branches do not touch args.
    this.showPage(page, null);
  }

  @Override
  public void onDestroyPage()
  {
    super.onDestroyPage();

    // Adapters are dropped along with their cursors, so onCreatePage() must run again to rebuild
    // them before any load method is called.
    adapterInbox = null;
    adapterSent = null;

    if (mCursorInbox != null)
      mCursorInbox.close();
    if (mCursorSent != null)
      mCursorSent.close();
    mCursorInbox = mCursorSent = null;
  }

  @Override
  public void onFinish()
  {
    super.onFinish();

    viewBinderMessage = null;
    templates = null;
  }

  @Override
  public void onRegisterReceivers()
  {
    super.onRegisterReceivers();

    // The receiver is registered with the local broadcast manager, so only broadcasts sent inside
    // this app reach it; onUnregisterReceivers() must remove the same instance.
    LocalBroadcastManager.getInstance(mActivity).registerReceiver(receiverSentMessageDelivered,
        new IntentFilter("sk.quadevio.nca.messages.SentMessageReceived"));
  }

  @Override
  protected void onUnregisterReceivers()
  {
    super.onUnregisterReceivers();

    LocalBroadcastManager.getInstance(mActivity).unregisterReceiver(receiverSentMessageDelivered);
  }

  @Override
  public Dialog onCreateDialog(int id, Bundle args)
  {
    MyDialog dialog = null;

    switch (id)
    {
      case MainActivity.DIALOG_SENT_MESSAGE_PREVIEW :
        // The caller must pass a bundle holding the preview text under "message"; ids this page
        // does not handle yield a null dialog.
        String message = args.getString("message");
        dialog = new MyDialog(mActivity, message, MyDialog.TYPE_INFO);
        break;
    }

    return dialog;
  }

  @Override
  public void onPrepareOptionsMenu(Menu menu)
  {
    mActivity.getMenuInflater().inflate(R.menu.messages, menu);
    // Hides the third menu entry by position when permission 1024 is missing, so the menu resource
    // must keep that entry at index 2.
    if (!MyApp.mEncryption.hasPermission(1024L))
      menu.getItem(2).setVisible(false);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    switch (item.getItemId())
    {
      case R.id.inbox :
        showPage(PAGE_INBOX, new Bundle());
        break;

      case R.id.new_message :
        showPage(PAGE_NEW_MESSAGE, new Bundle());
        break;

      case R.id.sent :
        showPage(PAGE_SENT, new Bundle());
        break;
    }

    return true;
  }

  /**
   * The inbox and sent cases set activePage before loading, which loadSentMessages() relies on,
   * then save the choice, set the title and flip to child 0 or 1. The reply and new-message cases
   * write the reply flag into args, so args must be non-null for them; without permission 1024 the
   * new-message case does nothing.
   */
  private void showPage(int pageId, Bundle args)
  {
    switch (pageId)
    {
      case PAGE_INBOX :
        activePage = PAGE_INBOX;
        loadInboxMessages();
        this.getData().putInt(DATA_ACTUAL_PAGE, PAGE_INBOX);
        this.setTitle(mActivity.getText(R.string.inbox).toString());
        viewFlipper.setDisplayedChild(0);
        break;

      case PAGE_SENT :
        activePage = PAGE_SENT;
        loadSentMessages();
        this.getData().putInt(DATA_ACTUAL_PAGE, PAGE_SENT);
        this.setTitle(mActivity.getText(R.string.sent).toString());
        viewFlipper.setDisplayedChild(1);
        break;

      case PAGE_REPLY :
        args.putBoolean("reply", true);
        openPage(PAGE_COMPOSE_MESSAGE, args);
        break;

      case PAGE_NEW_MESSAGE :
        if (MyApp.mEncryption.hasPermission(1024L))
        {
          args.putBoolean("reply", false);
          openPage(PAGE_COMPOSE_MESSAGE, args);
        }
        break;
    }
  }

  /**
   * Naplni prijate spravy
   */
  public void loadInboxMessages()
  {
    // Both cursors are closed, so only the list being loaded holds an open cursor. The other list
    // is reloaded by showPage() before it is displayed. loadSentMessages() keeps the inbox cursor
    // while the inbox is shown.
    if (mCursorInbox != null)
      mCursorInbox.close();
    if (mCursorSent != null)
      mCursorSent.close();

    mCursorInbox = MyApp.mDbHelper.getTableInbox().getCursorMessages();
    adapterInbox.changeCursor(mCursorInbox);
  }

  /**
   * Naplni odoslane spravy
   */
  public void loadSentMessages()
  {
    // While the inbox is on screen its cursor stays open so the visible list keeps its data;
    // otherwise it is closed so that only one cursor stays open.
    if (mCursorInbox != null && activePage != PAGE_INBOX)
      mCursorInbox.close();
    if (mCursorSent != null)
      mCursorSent.close();

    mCursorSent = MyApp.mDbHelper.getTableSent().getCursorSentMessages();
    adapterSent.changeCursor(mCursorSent);
  }

  /**
   * A long press reads the message aloud: the cursor is moved to the row's position, the HTML body
   * is reduced to plain text with Html.fromHtml, any speech in progress is stopped, and the text
   * is spoken.
   */
  private final AdapterView.OnItemLongClickListener mInboxItemLongClicklistener = new AdapterView.OnItemLongClickListener()
  {
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
    {
      Log.w("Inbox", "longclick");
      mCursorInbox.moveToPosition(position);
      String message = mCursorInbox.getString(mCursorInbox.getColumnIndex("message"));
      MyAppSoundUtils.stopSpeak();
      MyAppSoundUtils.speak(Html.fromHtml(message).toString());
      return true;
    }
  };

  private final AdapterView.OnItemLongClickListener mSentItemLongClicklistener = new AdapterView.OnItemLongClickListener()
  {
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
    {
      Log.w("Sent", "longclick");
      mCursorSent.moveToPosition(position);
      String message = mCursorSent.getString(mCursorSent.getColumnIndex("message"));
      MyAppSoundUtils.stopSpeak();
      MyAppSoundUtils.speak(Html.fromHtml(message).toString());
      return true;
    }
  };

  /**
   * A tap on a sent message opens the compose page prefilled with that message as plain text, then
   * tells the pager its pages changed.
   */
  private final AdapterView.OnItemClickListener mSentOnItemClicklistener = new AdapterView.OnItemClickListener()
  {
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
      mCursorSent.moveToPosition(position);
      String message = mCursorSent.getString(mCursorSent.getColumnIndex("message"));

      Bundle args = new Bundle();
      args.putString("message", Html.fromHtml(message).toString());
      showPage(PAGE_NEW_MESSAGE, args);
      ((IMainActivity)mActivity).getPagerAdapter().notifyDataSetChanged();
    }
  };

  /**
   * Returning true means the binder set the view itself; false lets SimpleCursorAdapter apply its
   * default text binding, which is what happens for the name column. A zero or negative timestamp
   * counts as missing, so a receipt of 0 shows the not-delivered text in red, while a positive one
   * is formatted with dateFormatMessage.
   */
  private SimpleCursorAdapter.ViewBinder viewBinderMessage = new SimpleCursorAdapter.ViewBinder()
  {
    @Override
    public boolean setViewValue(View view, Cursor cursor, int columnIndex)
    {
      if (columnIndex == cursor.getColumnIndex("date_receipt"))
      {
        TextView textView = (TextView) view;
        long timestamp = cursor.getLong(columnIndex);

        if (timestamp > 0)
        {
          textView.setText(MyDateUtils.dateFormatMessage.format(new Date(timestamp)));
          textView.setTextColor(Color.WHITE);
        }
        else
        {
          textView.setText(mActivity.getText(R.string.not_delivered));
          textView.setTextColor(Color.RED);
        }
        return true;
      }
      else if (columnIndex == cursor.getColumnIndex("date_sent"))
      {
        TextView textView = (TextView) view;
        long timestamp = cursor.getLong(columnIndex);

        if (timestamp > 0)
        {
          textView.setText(MyDateUtils.dateFormatMessage.format(new Date(timestamp)));
          // The sent date uses light grey when present, unlike the receipt in white and the read
          // date in green, so the three dates in an inbox row can be told apart.
          textView.setTextColor(Color.LTGRAY);
        }
        else
        {
          textView.setText(mActivity.getText(R.string.not_delivered));
          textView.setTextColor(Color.RED);
        }
        return true;
      }
      else if (columnIndex == cursor.getColumnIndex("date_read"))
      {
        TextView textView = (TextView) view;
        long timestamp = cursor.getLong(columnIndex);

        if (timestamp > 0)
        {
          textView.setText(MyDateUtils.dateFormatMessage.format(new Date(timestamp)));
          textView.setTextColor(Color.GREEN);
        }
        else
        {
          textView.setText(mActivity.getText(R.string.unread));
          textView.setTextColor(Color.RED);
        }
        return true;
      }
      else if (columnIndex == cursor.getColumnIndex("message"))
      {
        TextView textView = (TextView) view;
        String message = cursor.getString(columnIndex);

        // A null body falls back to the adapter's default binding instead of reaching
        // Html.fromHtml.
        if (message == null)
          return false;

        // Sent rows have no date_read column (index -1), so they are always blue. Inbox rows are
        // blue once read and red while date_read is null, so a fresh incoming message shows red
        // until it gets a read time.
        if (cursor.getColumnIndex("date_read") == -1 || !cursor.isNull(cursor.getColumnIndex("date_read")))
          textView.setTextColor(mActivity.getResources().getColor(R.color.blue));
        else
          textView.setTextColor(Color.RED);

        textView.setText(Html.fromHtml(message));
        return true;
      }

      return false;
    }
  };

  /**
   * Po doruceni odoslanej spravy obnovi odoslane spravy
   * a ak su zobrazene, zobrazi ich znova
   */
  private final BroadcastReceiver receiverSentMessageDelivered = new BroadcastReceiver()
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      // The sent cursor is reloaded on every delivery notice, even while the inbox is shown, so
      // the sent list is current when the user switches to it.
      loadSentMessages();

      // If the sent list is the saved page, showPage() runs the load again and reapplies the title
      // and flipper child. The pager adapter is then notified so the visible page redraws.
      if (PageMessages.this.getData().getInt(PageMessages.DATA_ACTUAL_PAGE) == PAGE_SENT)
      {
        showPage(PAGE_SENT, null);
        ((IMainActivity)mActivity).getPagerAdapter().notifyDataSetChanged();
      }
    }
  };
}
