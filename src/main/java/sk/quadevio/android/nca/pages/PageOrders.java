/*
 * Lists pending orders from the orders table and lets the driver claim one. Tapping an active row
 * stores it as focusedOrder, plays its audio file or speaks its pickup address, and opens the
 * accept dialog; confirming sends a claim message through serviceWrapper, while declining drops
 * the order only if it has already timed out. A runnable posted every 2 seconds on the main looper
 * deletes timed-out orders, sparing the focused one. The IOrderEvents callbacks reload the list
 * and clear focusedOrder when the event concerns it. refreshOrders() uses listView and txtInfo, so
 * onCreatePage() must have run first.
 */
package sk.quadevio.android.nca.pages;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import sk.quadevio.android.nca.MyApp;
import sk.quadevio.android.nca.MyAppSoundUtils;
import sk.quadevio.android.nca.MyAppUtils;
import sk.quadevio.android.nca.MyDialog;
import sk.quadevio.android.nca.MyToast;
import sk.quadevio.android.nca.R;
import sk.quadevio.android.nca.activities.MainActivity;
import sk.quadevio.android.nca.domain.Adress;
import sk.quadevio.android.nca.domain.Order;
import sk.quadevio.android.nca.messages.OutgoingMessageUtils;
import sk.quadevio.android.nca.service.MyLog;

/**
 * Zoznam objednavok
 * 
 * objednavka je vybrana kliknutim
 * na riadok v zozname objednavok
 */
public class PageOrders extends MyPage implements IOrderEvents
{
  private OrderCursorAdapter mAdapter;
  /**
   * There is one runnable per page instance, posted on a static main-looper handler shared by all
   * instances; removeCallbacks() takes only this instance's task off the queue.
   */
  private final TimerTask timerTask;
  private ListView listView;
  /**
   * Holds the order behind the open accept dialog. The cleanup timer never deletes it, and its
   * server id is saved in onSaveInstanceState() so it can be reloaded on recreation.
   */
  protected Order focusedOrder;
  private static final Handler handler = new Handler(Looper.getMainLooper());
  private TextView txtInfo;
  
  public PageOrders(String title, Activity activity)
  {
    super(title, activity);
    timerTask = new TimerTask();
    
    pageId = PAGE_ORDERS;
  }
  
  private final AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener()
  {
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long rowId)
    {
      // ziskame view
      OrderRowHolder holder = (OrderRowHolder)view.getTag();
      
      // nezaujinajuca ponuka
      if (!holder.order.isActive())
        return;
      
      // Focus is set before the busy check, so both the busy dialog and a later accept dialog
      // refer to this order.
      focusedOrder = holder.order;
      
      // auto je busy
      if (MyAppUtils.isCarBusy())
        mActivity.showDialog(MainActivity.DIALOG_BUSY_CANCEL_QUESTION, null);
      else // zeby sme si to precitali
      {
        // A recorded audio file takes priority; only when it is absent is the pickup address read
        // out by text to speech.
        if (focusedOrder.getAudiotrack().exists())
          MyAppSoundUtils.playSound(focusedOrder.getAudiotrack().getAbsolutePath());
        else
          MyAppSoundUtils.speak(focusedOrder.getAdressFrom().getTTS());
        
        mActivity.showDialog(MainActivity.DIALOG_ACCEPT_ORDER);
      }
    }
  };
  
  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    // Only the server id is stored, not the order itself; onCreatePage() reloads the order by that
    // id.
    if (focusedOrder != null)
      outState.putLong("focusedOrder", focusedOrder.getMessageServerId());
  }
  
  @Override
  public void onCreatePage()
  {
    super.initialiseLayout(R.layout.page_orders);
    txtInfo = (TextView)mLayout.findViewById(R.id.txtInfo);
    listView = (ListView) mLayout.findViewById(R.id.listView1);
    listView.setItemsCanFocus(false);
    listView.setOnItemClickListener(mOnItemClickListener);
    
    // Removing any pending run first keeps a repeated onCreatePage() from queuing the cleanup loop
    // twice.
    handler.removeCallbacks(timerTask);
    handler.post(timerTask);
    
    // obnovime vybranu objednavku
    if (data.containsKey("focusedOrder"))
      focusedOrder = MyApp.mDbHelper.getTableOrders().loadOrder("server_id", data.getLong("focusedOrder"));
    
    MyAppUtils.hideKeyboard(mActivity);
  }
  
  @Override
  public void onRefreshPage()
  {
    super.onRefreshPage();
    // Before the service connects no adapter exists, so a refresh only rebinds an adapter built
    // earlier by refreshOrders().
    if (listView != null && mAdapter != null)
    {
      listView.setAdapter(mAdapter);
      listView.invalidateViews();
    }
  }
  
  @Override
  public void onDestroyPage()
  {
    super.onDestroyPage();
    handler.removeCallbacks(timerTask);
    
    if (mAdapter != null && mAdapter.getCursor() != null)
      mAdapter.getCursor().close();
    
    mAdapter = null;
  }
  
  @Override
  public void onServiceIsConnected()
  {
    super.onServiceIsConnected();
  
    // The first call builds the adapter and binds it to the list.
    refreshOrders();
    listView.setAdapter(mAdapter);
  }
  
  /**
   * Reads the order again by server id instead of trusting the passed object, because the timer or
   * an event may have deleted it meanwhile. A missing row yields the canceled toast and no
   * message; otherwise a claim message built from the stored dispatcher, message and job ids is
   * sent.
   */
  private void activateOrder(Order order)
  {
    // natiahnem objednavku novu
    Order orderFromDb = MyApp.mDbHelper.getTableOrders().loadOrder("server_id", order.getMessageServerId());
    
    if (orderFromDb == null)
    {
      MyToast.makeText(mActivity, R.string.order_is_canceled).show();
      
      return;
    }
    
    String message = OutgoingMessageUtils.getMessageMsgn(orderFromDb.getDispatcherId(), orderFromDb.getMessageServerId(),
        orderFromDb.getJobServerId(), true, true, false, false, MyAppUtils.now(), 0L, 0.0, 0.0, "");
    serviceWrapper.sendMessage(message, true);
    MyApp.mLog.writeln("Vodic chce objednavku serverID:" + orderFromDb.getMessageServerId(), MyLog.INFO);
  }
  
  @Override
  public Dialog onCreateDialog(int id, Bundle args)
  {
    Dialog dialog = null;
    switch (id)
    {
      case MainActivity.DIALOG_ACCEPT_ORDER :
        dialog = createAcceptOrderDialog();
        break;  
    }
    
    return dialog;
  }
  
  private Dialog createAcceptOrderDialog()
  {
    // Without a focused order no dialog is built, and null is returned to the activity.
    if (focusedOrder == null)
      return null;
    
    MyDialog dialog = new MyDialog(mActivity, MyDialog.TYPE_QUESTION).setPositiveButton(mActivity.getText(R.string.yes), new DialogInterface.OnClickListener() {
      
      @Override
      public void onClick(DialogInterface dialog, int which)
      {
        // vodic chce objednavku
        if (focusedOrder != null)
          activateOrder(focusedOrder);
        
        // removeDialog() discards the cached dialog, so the next showDialog(DIALOG_ACCEPT_ORDER) rebuilds it with
        // the then-focused order's title and address.
        mActivity.removeDialog(MainActivity.DIALOG_ACCEPT_ORDER);
      }
    }).setNegativeButton(mActivity.getText(R.string.no), new DialogInterface.OnClickListener()
    {
      @Override
      public void onClick(DialogInterface dialog, int which)
      {
        // vodic nechce objednavku
        boolean orderDeleted = deleteOldOrder(focusedOrder);
        
        if (orderDeleted)
          refreshOrders();
        
        mActivity.removeDialog(MainActivity.DIALOG_ACCEPT_ORDER);
        focusedOrder = null;
      }
    });
    dialog.setCancelable(false);
    
    dialog.setTitle(mActivity.getText(R.string.order) + " " + focusedOrder.getOrder());
    dialog.setMessage(mActivity.getText(R.string.question_accept_order) + " " +
        focusedOrder.getAdressFrom().getAdress(Adress.ADRESS_AREA, Adress.ADRESS_STREET, Adress.ADRESS_NUMBER) + " ?");
    return dialog;
  }
  
  private void refreshOrders()
  {
    // CursorAdapter.changeCursor() closes the previous cursor, so only the newest one stays open
    // until onDestroyPage() closes it.
    final Cursor cursor = MyApp.mDbHelper.getTableOrders().getCursorOrders();
    if (mAdapter == null)
      mAdapter = new OrderCursorAdapter(mActivity, cursor);
    else
      mAdapter.changeCursor(cursor);
    
    listView.setAdapter(mAdapter);
    listView.invalidateViews();
    
    // The info text is shown only when the query returns no rows, so zero orders makes txtInfo
    // visible.
    txtInfo.setVisibility(cursor.getCount() > 0 ? View.INVISIBLE : View.VISIBLE);
  }
  
  @Override
  public void onOrderAccepted(long orderServerId)
  {
    MyToast.makeText(mActivity, MyApp.MyMessage.MESSAGE_7).show();
    
    // Focus is cleared only when the event concerns the focused order, so a pending dialog for
    // another order keeps working.
    if (focusedOrder != null && focusedOrder.getMessageServerId() == orderServerId)
      focusedOrder = null;
    
    refreshOrders();
    openPage(PAGE_JOBS, null);
  }
  
  @Override
  public void onOrderReserved(long orderServerId)
  {
    MyToast.makeText(mActivity, MyApp.MyMessage.MESSAGE_8).show();
    
    if (focusedOrder != null && focusedOrder.getMessageServerId() == orderServerId)
      focusedOrder = null;
    
    refreshOrders();
  }
  
  @Override
  public void onOrderCanceled(long orderServerId)
  {
    MyToast.makeText(mActivity, MyApp.MyMessage.MESSAGE_9).show();
    
    if (focusedOrder != null && focusedOrder.getMessageServerId() == orderServerId)
      focusedOrder = null;
    
    refreshOrders();
  }
  
  @Override
  public void onNewOrder()
  {
    refreshOrders();
  }
  
  @Override
  public void onNewOrders()
  {
    refreshOrders();
  }
  
  @Override
  public void onOrdersDeleted()
  {
    refreshOrders();
    focusedOrder = null;
  }

  private class TimerTask implements Runnable
  {
    @Override
    public void run()
    {
      // The timer never removes orders with a timeout of 0, nor the focused one. Any deletion
      // triggers one list reload after the loop rather than one per order.
      boolean hasDeletedSomeOrder = false;
      // vymazavame objednavky, ktore uz nie su aktualne
      for (Order order : MyApp.mDbHelper.getTableOrders().getOrders())
      {
        if (order.getTimeout() == 0)
          continue;
        
        if (focusedOrder != null && order.getMessageServerId() == focusedOrder.getMessageServerId())
          continue;
        
        if (deleteOldOrder(order))
          hasDeletedSomeOrder = true;
      }
      
      // obnovi zoznam objednavok
      if (hasDeletedSomeOrder)
        refreshOrders();
      
      // The task reposts itself, so it keeps running every 2 seconds until onDestroyPage() removes
      // it.
      handler.postDelayed(this, 2 * 1000);
    }
  }
  
  /**
   * Returns true only when the order was deleted; a null order or a null receipt date returns
   * false. An order is old when the time since receipt exceeds its timeout, both in the units of
   * MyAppUtils.now(). For example, receipt 10000, timeout 30000 and now 45000 give 35000 > 30000,
   * so the order is deleted by server id; at now 40000 the gap equals the timeout and the order is
   * kept.
   */
  private boolean deleteOldOrder(Order order)
  {
    MyApp.mLog.writeln("Vymazanie starej objednavky", MyLog.INFO);
    if (order == null)
    {
      MyApp.mLog.writeln("Objednavka je null", MyLog.INFO);
      return false;
    }
    
    if (order.getDateReceipt() == null)
    {
      MyApp.mLog.writeln("Datum prijatia objednavky je null", MyLog.INFO);
      return false;
    }
    
    // objednavka je starsia ako jej timeout
    final long timeout = order.getTimeout();
    final long now = MyAppUtils.now();
    if (now - order.getDateReceipt() > timeout)
    {
      MyApp.mDbHelper.getTableOrders().deleteOrder(order.getMessageServerId());
      return true;
    }
    
    return false;
  }
}
