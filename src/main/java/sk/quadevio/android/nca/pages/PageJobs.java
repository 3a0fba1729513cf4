/*
 * Shows the driver's accepted jobs and runs each job from activation to its end: cancel, customer
 * on board, change of destination, and finishing with a payment. onCreatePage opens database
 * cursors for jobs and points of interest. The JobCursorAdapter is built only in
 * onServiceIsConnected, and its callbacks pass driver actions to private helpers that update the
 * jobs table, send messages through serviceWrapper and stop or restart LocalService.mRide. In-app
 * broadcasts for accepted, reserved and canceled jobs, and taximeter broadcasts for payment and
 * boarding, lead to refreshJobs or the same helpers. refreshJobs reopens the jobs cursor,
 * recomputes which info views are visible and switches to the stands page when no job is left.
 */
package sk.quadevio.android.nca.pages;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.Arrays;
import java.util.List;

import sk.quadevio.android.nca.IMainActivity;
import sk.quadevio.android.nca.IOnSendMessageListener;
import sk.quadevio.android.nca.MyApp;
import sk.quadevio.android.nca.MyAppUtils;
import sk.quadevio.android.nca.MyDialog;
import sk.quadevio.android.nca.MyToast;
import sk.quadevio.android.nca.R;
import sk.quadevio.android.nca.activities.MainActivity;
import sk.quadevio.android.nca.domain.Job;
import sk.quadevio.android.nca.messages.MyDateUtils;
import sk.quadevio.android.nca.messages.OutgoingMessageUtils;
import sk.quadevio.android.nca.service.LocalService;
import sk.quadevio.android.nca.service.MyLog;
import sk.quadevio.android.nca.widgets.MyCheckBox;

/**
 * Implements IOrderEvents so that order changes update the info text shown when there are no
 * accepted jobs.
 */
public class PageJobs extends MyPage implements IOrderEvents
{
  private ListView listView;
  /**
   * Null until onServiceIsConnected and again after onDestroyPage. The receivers and the private
   * helpers call it without a null check, so they depend on the service having connected first.
   */
  private JobCursorAdapter mAdapter;

  /**
   * Cursor over accepted jobs. refreshJobs closes it and opens a new one each time, and hands the
   * new one to the adapter with changeCursor.
   */
  private Cursor mCursorJobs;
  /**
   * Opened once in onCreatePage. It backs the single-choice list of dialogPOI, and changePlaceTo
   * moves it to the position the driver picked in that list.
   */
  private Cursor mCursorPOI;

  /**
   * Both dialogs are built once in onCreatePage, shown from adapter callbacks and dismissed in
   * onDestroyPage.
   */
  private Dialog dialogCancel;
  private Dialog dialogPOI;

  private TextView txtInfoData;
  private TextView txtInfoAutoAcceptance;
  private MyCheckBox chkAutoAcceptance;

  /**
   * A style's position in this list is the row layout index stored with saveJobLayoutIndex, e.g.
   * R.id.style_3 maps to index 2.
   */
  private final List<Integer> idRowStyles = Arrays.asList(
      R.id.style_1,R.id.style_2,R.id.style_3,R.id.style_4);

  /**
   * Saves the new auto-acceptance choice at once, then recomputes the info views, because
   * txtInfoAutoAcceptance depends on that setting.
   */
  private final CompoundButton.OnCheckedChangeListener mOnAutoAcceptChangeListener =
    new CompoundButton.OnCheckedChangeListener() {

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
    {
      MyAppUtils.saveAutoAcceptance(isChecked);
      refreshInfo();
    }
  };

  /**
   * Taximeter payment. It does nothing without an active job. Otherwise it finishes the job with
   * the sent price and distance (0 when an extra is missing) and an empty note, then sends a
   * notification broadcast carrying the incoming "id" extra.
   */
  private final BroadcastReceiver receiverCustomerPayment = new BroadcastReceiver() {
    public void onReceive(Context context, Intent intent)
    {
      if (mAdapter.getActiveJob() != null)
      {
        MyApp.mLog.writeln("Platba z taxametra", MyLog.INFO);
        Double price = intent.getDoubleExtra("price",0);
        Double distance = intent.getDoubleExtra("distance",0);
        finishJob(price,distance,"");
        Intent noti = new Intent("sk.quadevio.android.nca.NOTIFICATION");
        noti.putExtra("id",intent.getLongExtra("id",0l));
        mActivity.sendBroadcast(noti);
      }
    }
  };

  /**
   * Taximeter reports that the customer boarded. A second report does nothing more, because
   * customerOnBoard returns early once the ride already has the customer on board.
   */
  private final BroadcastReceiver receiverCustomerGoton = new BroadcastReceiver() {
    public void onReceive(Context context, Intent intent)
    {
      if (mAdapter.getActiveJob() != null)
      {
        MyApp.mLog.writeln("Info z taxametra, ze zakaznik nastupil", MyLog.INFO);
        customerOnBoard();
      }
    }
  };

  private final BroadcastReceiver receiverJobReserved = new BroadcastReceiver()
  {
    public void onReceive(Context context, Intent intent)
    {
      refreshJobs();
    }
  };

  /**
   * The active job is cleared only when the canceled server_id equals the active job's message
   * server id, and then the pristaveny counter is reset to 1. Any other cancellation only reloads
   * the list.
   */
  private final BroadcastReceiver receiverJobCanceled = new BroadcastReceiver()
  {
    public void onReceive(Context context, Intent intent)
    {
      if (mAdapter.getActiveJob() != null && intent.getLongExtra("server_id", 0) == mAdapter.getActiveJob().getMessageServerId())
      {
        MyApp.mLog.writeln("Zrusenie aktivnej zakazky dispecerom", MyLog.INFO);
        mAdapter.setNoActiveJob();
        MyAppUtils.savePristaveny(1);
      }
      refreshJobs();
    }
  };

  private final BroadcastReceiver receiverJobAccepted = new BroadcastReceiver()
  {
    public void onReceive(Context context, Intent intent)
    {
      refreshJobs();
    }
  };

  public PageJobs(String title, Activity activity)
  {
    super(title, activity);
    pageId = PAGE_JOBS;
  }

  /**
   * The layout must be inflated first so findViewById works, and mCursorJobs must be open before
   * refreshInfo, which returns early while it is null. The check box is visible only when auto
   * acceptance is enabled and there are no accepted jobs, the same rule refreshJobs applies.
   */
  public void onCreatePage()
  {
    super.initialiseLayout(R.layout.page_jobs);
    mCursorJobs = MyApp.mDbHelper.getTableJobs().getCursorAcceptedJobs();
    mCursorPOI = MyApp.mDbHelper.getCursorPOI();

    int visibilityinfoAutoAccept = View.INVISIBLE;

    boolean showInfoAutoAcceptance = MyAppUtils.isAutoAcceptanceEnabled() &&
                                     mCursorJobs.getCount() <= 0;
    if (showInfoAutoAcceptance)
    {
      visibilityinfoAutoAccept = View.VISIBLE;
    }
    txtInfoData = (TextView)mLayout.findViewById(R.id.txtInfo);
    txtInfoAutoAcceptance = (TextView)mLayout.findViewById(R.id.txtAutoAcceptInfo);

    // Zobraz/Skry text
    refreshInfo();

    //Auto-accept
    chkAutoAcceptance = (MyCheckBox)mLayout.findViewById(R.id.chkAutoAccept);
    chkAutoAcceptance.setVisibility(visibilityinfoAutoAccept);
    chkAutoAcceptance.setOnCheckedChangeListener(mOnAutoAcceptChangeListener);
    chkAutoAcceptance.setCheckedText(mActivity.getText(R.string.first_on_the_station).toString());
    chkAutoAcceptance.setUncheckedText(mActivity.getText(R.string.first_on_the_station_request).toString());
    chkAutoAcceptance.setChecked(MyAppUtils.isAutoAcceptance());

    listView = (ListView)mLayout.findViewById(R.id.listView1);
    listView.setItemsCanFocus(false);

    // Both dialogs are created only after mCursorPOI is open, because the POI dialog binds its
    // list to that cursor.
    dialogCancel = createCancelDialog();
    dialogPOI = createPOIDialog();

    // Schovaj virt. klavesnicu
    MyAppUtils.hideKeyboard(mActivity);
  }

  /**
   * Only DIALOG_JOB_DONE builds a dialog; any other id returns null. Without args, price and
   * distance stay null, so createDoneDialog leaves both fields empty. The fall into the empty
   * default changes nothing.
   */
  @Override
  public Dialog onCreateDialog(int id, Bundle args)
  {
    Dialog dialog = null;
    switch (id)
    {
      case MainActivity.DIALOG_JOB_DONE:
        Double price = null;
        Double distance = null;
        if (args != null)
        {
          price = args.getDouble("price",0.0);
          distance = args.getDouble("distance",0.0);
        }
        dialog = createDoneDialog(price,distance);
      default:
    }
    return dialog;
  }

  /**
   * Attaches the adapter again, scrolls to the active job's cursor position and syncs the check
   * box with the stored setting.
   */
  @Override
  public void onRefreshPage()
  {
    super.onRefreshPage();
    if (listView != null && mAdapter != null)
    {
      listView.setAdapter(mAdapter);
      listView.invalidateViews();
      if (mAdapter.getActiveJob() != null)
      {
        // Posun na aktivnu zakazku
        listView.setSelection(mAdapter.getActiveJob().getCursorPosition());
      }
    }
    if (chkAutoAcceptance != null)
    {
      chkAutoAcceptance.setChecked(MyAppUtils.isAutoAcceptance());
    }
  }

  /**
   * Does the same as onRefreshPage but does not scroll to the active job.
   */
  @Override
  public void onPageSelected()
  {
    super.onPageSelected();
    if (listView != null && mAdapter != null)
    {
      listView.setAdapter(mAdapter);
      listView.invalidateViews();
    }
    if (chkAutoAcceptance != null)
    {
      chkAutoAcceptance.setChecked(MyAppUtils.isAutoAcceptance());
    }
  }

  /**
   * Clearing mAdapter makes a later createDoneDialog return null instead of building on a closed
   * cursor.
   */
  public void onDestroyPage()
  {
    if (dialogCancel != null) dialogCancel.dismiss();
    if (dialogPOI != null) dialogPOI.dismiss();

    if (mCursorJobs != null) mCursorJobs.close();
    if (mCursorPOI != null) mCursorPOI.close();

    mAdapter = null;
    super.onDestroyPage();
  }

  /**
   * The three job events come through LocalBroadcastManager inside the app. The two taximeter
   * actions are registered on the activity as exported, so another app can deliver them only if it
   * holds the given permission.
   */
  @Override
  public void onRegisterReceivers()
  {
    super.onRegisterReceivers();
    LocalBroadcastManager
        .getInstance(mActivity)
        .registerReceiver(receiverJobCanceled, new IntentFilter("sk.quadevio.nca.messages.JobCanceled"));
    LocalBroadcastManager
        .getInstance(mActivity)
        .registerReceiver(receiverJobAccepted, new IntentFilter("sk.quadevio.nca.messages.JobAccepted"));
    LocalBroadcastManager
        .getInstance(mActivity)
        .registerReceiver(receiverJobReserved, new IntentFilter("sk.quadevio.nca.messages.JobReserved"));
    // Only a taximeter holding the app's signature permission may send these
    ContextCompat.registerReceiver(mActivity,receiverCustomerPayment,
        new IntentFilter("sk.quadevio.android.nca.CUSTOMER_PAYMENT"), "sk.quadevio.android.nca.permission.TAXIMETER",
        null, ContextCompat.RECEIVER_EXPORTED);
    ContextCompat.registerReceiver(mActivity,receiverCustomerGoton,
        new IntentFilter("sk.quadevio.android.nca.CUSTOMER_GOTON"), "sk.quadevio.android.nca.permission.TAXIMETER",
        null, ContextCompat.RECEIVER_EXPORTED);
  }

  /**
   * Must mirror onRegisterReceivers. The taximeter receivers are unregistered from the activity
   * because they were registered there, and Context.unregisterReceiver throws
   * IllegalArgumentException for a receiver that is not registered.
   */
  @Override
  protected void onUnregisterReceivers()
  {
    super.onUnregisterReceivers();
    LocalBroadcastManager
        .getInstance(mActivity)
        .unregisterReceiver(receiverJobCanceled);
    LocalBroadcastManager
        .getInstance(mActivity)
        .unregisterReceiver(receiverJobAccepted);
    LocalBroadcastManager
        .getInstance(mActivity)
        .unregisterReceiver(receiverJobReserved);
    mActivity.unregisterReceiver(receiverCustomerPayment);
    mActivity.unregisterReceiver(receiverCustomerGoton);
  }

  @Override
  public void onPrepareOptionsMenu(Menu menu)
  {
    MenuInflater menuInflater = mActivity.getMenuInflater();
    menuInflater.inflate(R.menu.jobs, menu);
  }

  /**
   * Returns true only when a style item picks a layout different from the current one. For
   * example, with index 1 active, choosing style_1 gives index 0, which is applied and saved.
   * Choosing the current style, or any item not in idRowStyles, returns false.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    int rowLayoutIndex = idRowStyles.indexOf(item.getItemId());
    if (rowLayoutIndex != -1)
    {
      if (rowLayoutIndex != mAdapter.getRowLayoutIndex())
      {
        mAdapter.setRowLayoutIndex(rowLayoutIndex);
        MyAppUtils.saveJobLayoutIndex(mAdapter.getRowLayoutIndex());
        return true;
      }
      else return false;
    }
    return false;
  }

  /**
   * Building the adapter here means that until the service connects, mAdapter stays null and list
   * refreshes skip it. Each override sends one adapter action into this page.
   */
  public void onServiceIsConnected()
  {
    super.onServiceIsConnected();

    mAdapter = new JobCursorAdapter(mActivity, mCursorJobs)
    {
      @Override
      protected void onActivateJob(Job activeJob)
      {
        MyApp.mLog.writeln("Zakazka aktivovana serverId:" + activeJob.getMessageServerId(), MyLog.INFO);
        listView.setAdapter(mAdapter);
        listView.invalidateViews();
        listView.setSelection(activeJob.getCursorPosition());
      }

      @Override
      protected void onCancelJob(Job job)
      {
        // Zobraz dialog
        dialogCancel.show();
      }

      @Override
      protected void onDoneJob(Job job)
      {
        Bundle args = new Bundle();
        args.putDouble("price",0);
        args.putDouble("distance", LocalService.mRide.getDistance()/1000.0);
        mActivity.showDialog(MainActivity.DIALOG_JOB_DONE,args);
        // Zobraz virt. klavesnicu
        MyAppUtils.showKeyboard();
      }

      @Override
      protected void onPristaveny(Job activeJob,final Button btn)
      {
        btn.setEnabled(false);
        String message = getMessageEventCustomerNotFound(activeJob);
        serviceWrapper.sendMessage(message,false, null, new IOnSendMessageListener()
        {
          @Override
          public void send(boolean isSent)
          {
            if (isSent)
            {
              MyApp.mLog.writeln("Sprava 'pristaveny' bola odoslana.", MyLog.INFO);
              btn.setText(mActivity.getText(R.string.notfound) + " " + MyAppUtils.getPristaveny() + "x");
              MyAppUtils
                  .savePristaveny(MyAppUtils.getPristaveny() + 1);
              MyToast.makeText(mActivity, MyApp.MyMessage.MESSAGE_15).show();
            }
            else
            {
              MyApp.mLog.writeln("Sprava 'pristaveny' nebola odoslana.", MyLog.INFO);
              MyToast.makeText(mActivity, MyApp.MyMessage.MESSAGE_16).show();
            }
            btn.setEnabled(true);
          }
        });
      }

      @Override
      protected void onCustomerOnBoard(Job job)
      {
        customerOnBoard();
      }

      @Override
      protected void onCall()
      {
        Intent callIntent = new Intent(Intent.ACTION_CALL);
        callIntent.setData(Uri.parse("tel:" + MyAppUtils.getSwitchboardNumber()));
        mActivity.startActivity(callIntent);
      }

      @Override
      protected void onChangePOI(Job activeJob)
      {
        dialogPOI.show();
      }

      @Override
      protected void onNavigation(Job job)
      {
        MyApp.mNavigation.freeNavigate(mActivity, job);
      }

      @Override
      protected void onFreeSoon(Job activeJob)
      {
        serviceWrapper.sendMessage(OutgoingMessageUtils.getMessageJobFinish(activeJob.getJobServerId()), true);
        JobCursorAdapter.freeSoon = true;
        listView.invalidateViews();
      }

      @Override
      protected void onChangeLayout(int oldLayoutIndex, int newLayoutIndex)
      {
        super.onChangeLayout(oldLayoutIndex, newLayoutIndex);
        listView.setAdapter(mAdapter);
        listView.invalidateViews();
        if (mAdapter.getActiveJob() != null)
        {
          // Posun na aktivnu zakazku
          listView.setSelection(mAdapter.getActiveJob().getCursorPosition());
        }
      }
    };
    // Restores the row layout the driver last chose from the options menu.
    mAdapter.setRowLayoutIndex(MyAppUtils.getJobLayoutIndex());
  }

  /**
   * Acts on the focused job, not the active one. It deletes the job, reloads the list and sends a
   * rejection built from the focused job's ids. If no job remains, it sends a car-is-free event.
   * Then it stops the ride, sets the position status to stand-out and clears the active job.
   */
  private void cancelJob()
  {
    if (mAdapter.getFocusedJob() == null)
    {
      MyApp.mLog.writeln("Zakazka je null", MyLog.ERROR);
      return;
    }
    MyApp.mDbHelper.getTableJobs().deleteJob(mAdapter.getFocusedJob());
    refreshJobs();
    OutgoingMessageUtils.sendRejectionOfJob(
        serviceWrapper,
        mAdapter.getFocusedJob().getDispatcherId(), 
        mAdapter.getFocusedJob().getMessageServerId(), 
        mAdapter.getFocusedJob().getJobServerId());

    if (!MyAppUtils.hasJob())
    {
      serviceWrapper.sendMessage(OutgoingMessageUtils.getMessageEvent(OutgoingMessageUtils.EVENT_CAR_IS_FREE),true);
      ((IMainActivity)mActivity).refreshStatus();
    }
    LocalService.mRide.setCustomerBoarded(false);
    LocalService.mRide.stop();
    serviceWrapper.setStatusPosition(LocalService.POS_STATUS_STAND_OUT);
    ((IMainActivity)mActivity).refreshStatus();
    mAdapter.setNoActiveJob();
    listView.invalidateViews();
  }

  /**
   * Deletes the active job and sends one result message with the ride start time, the current
   * time, the payment, the distance and the note. If no job remains, it also sends a car-is-free
   * event. Then it stops the ride and clears the active job. The active job is still read after
   * refreshJobs for the message and the log line.
   */
  private void finishJob(double payment, double distance, String text)
  {
    if (mAdapter.getActiveJob() == null)
    {
      MyApp.mLog.writeln("Zakazka je null", MyLog.ERROR);
      return;
    }
    MyApp.mDbHelper.getTableJobs().deleteJob(mAdapter.getActiveJob());
    refreshJobs();

    String message = OutgoingMessageUtils.getMessageMsgn(
        mAdapter.getActiveJob().getDispatcherId(),
        mAdapter.getActiveJob().getMessageServerId(),
        mAdapter.getActiveJob().getJobServerId(), true, true, false, true,
        LocalService.mRide.getStartTime(), MyAppUtils.now(), payment, distance,
        text);

    serviceWrapper.sendMessage(message,true);
    if (!MyAppUtils.hasJob())
    {
      serviceWrapper.sendMessage(OutgoingMessageUtils.getMessageEvent(OutgoingMessageUtils.EVENT_CAR_IS_FREE),true);
      ((IMainActivity)mActivity).refreshStatus();
    }

    MyApp.mLog.writeln("Dokoncena zakazka serverID:" + mAdapter.getActiveJob().getMessageServerId(), MyLog.INFO);

    MyToast.makeText(mActivity, MyApp.MyMessage.MESSAGE_10).show();

    //Ukonci LiveTracking
    LocalService.mRide.setCustomerBoarded(false);
    LocalService.mRide.stop();

    mAdapter.setNoActiveJob();
    listView.invalidateViews();
  }

  /**
   * The position comes from the POI dialog's item index. The place name is stored with a "#"
   * prefix, e.g. "Station" is saved as "#Station", together with its coordinates in the active
   * job's row. The new destination is then sent to the server.
   */
  private void changePlaceTo(int pozicia)
  {
    // Vybrane miesto
    mCursorPOI.moveToPosition(pozicia);

    String menoMiesta = mCursorPOI.getString(mCursorPOI.getColumnIndex("name"));
    double longitude = mCursorPOI.getDouble(mCursorPOI.getColumnIndex("longitude"));
    double latitude = mCursorPOI.getDouble(mCursorPOI.getColumnIndex("latitude"));

    // Uloz do DB
    ContentValues values = new ContentValues(3);
    values.put("place_to", "#" + menoMiesta);
    values.put("to_latitude", latitude);
    values.put("to_longitude", longitude);
    // Updates the row by the active job's _id, so an active job must exist when this runs.
    MyApp.mDbHelper.update("jobs",
        values, "_id=" + mAdapter.getActiveJob().getId());

    refreshJobs();
    listView.invalidateViews();

    serviceWrapper.sendMessage(OutgoingMessageUtils.getMessagePlaceTo(
        mAdapter.getActiveJob().getMessageServerId(),
        menoMiesta,latitude,longitude),true);

    // Debug
    MyApp.mLog.writeln("Zmena ciela: dlzka:" + MyAppUtils.decimalFormat_6.format(longitude).replace(",", ".")
        + ",sirka:" + MyAppUtils.decimalFormat_6.format(latitude).replace(",", "."), MyLog.DEBUG);
  }

  /**
   * Builds a semicolon-separated event from a fixed prefix, the current time in server format, the
   * active job's message server id, the current pristaveny count and a fixed suffix.
   */
  private String getMessageEventCustomerNotFound(Job activeJob)
  {
    return "evt;13;"
        + MyDateUtils.dateFormatServer.format(MyAppUtils.dateNow()) + ";"
        + activeJob.getMessageServerId() + ";"
        + MyAppUtils.getPristaveny() + ";-513";
  }
  
  /**
   * The early return keeps repeated boarding signals from restarting the ride. Otherwise it resets
   * the counter to 1, restarts the ride at the last known location, marks the customer on board
   * and sends a place-to message with an empty name and zero coordinates.
   */
  private void customerOnBoard()
  {
    if (LocalService.mRide.isCustomerOnBoard()) return;
    MyApp.mLog.writeln("Zakaznik nastupil", MyLog.INFO);
    MyAppUtils.savePristaveny(1);

    // Resetuj live tracking (ide uz novy)
    LocalService.mRide.stop();
    LocalService.mRide.start(MyAppUtils.getLastLocation());

    LocalService.mRide.setCustomerBoarded(true);
    serviceWrapper.sendMessage(OutgoingMessageUtils.getMessagePlaceTo(mAdapter.getActiveJob().getMessageServerId(),"",0,0),true);
    MyToast.makeText(mActivity, MyApp.MyMessage.MESSAGE_22).show();
    listView.invalidateViews();
  }

  /**
   * Yes runs cancelJob; No only closes the dialog.
   */
  private Dialog createCancelDialog()
  {
    MyDialog dialog = new MyDialog(mActivity, MyDialog.TYPE_QUESTION)
    .setPositiveButton(mActivity.getText(R.string.yes),
        new DialogInterface.OnClickListener() {

          @Override
          public void onClick(DialogInterface dialog, int which) {
            cancelJob();
          }
        })
        .setNegativeButton(mActivity.getText(R.string.no), null);

    dialog.setTitle(mActivity.getText(R.string.cancel));
    dialog.setMessage(mActivity.getText(R.string.cancel_job_question));

    return dialog;
  }

  /**
   * Returns null without an adapter, and onCreateDialog then returns null. Payment is required
   * when the active job's message contains "€€".
   */
  private MyDialog createDoneDialog(Double payment, Double distance)
  {
    View view = mInflater.inflate(R.layout.dialog_payment, null);
    final EditText txtPayment = (EditText)view.findViewById(R.id.txtPayment);
    final EditText txtDistance = (EditText)view.findViewById(R.id.txtDistance);
    final EditText txtText = (EditText)view.findViewById(R.id.txtText);

    if (mAdapter == null) return null;

    final boolean required = mAdapter.getActiveJob() != null &&
        mAdapter.getActiveJob().getMessage().contains("€€");

    // Decimal commas become dots so Double.parseDouble can read the value back, e.g. "12,35"
    // becomes "12.35".
    if (payment != null) txtPayment.setText(MyAppUtils.decimalFormat_2.format(payment).replace(",", "."));
    if (distance != null) txtDistance.setText(MyAppUtils.decimalFormat_2.format(distance).replace(",", "."));

    final MyDialog dialog = new MyDialog(mActivity, MyDialog.TYPE_QUESTION)
        .setPositiveButton(mActivity.getText(R.string.ok),
            new DialogInterface.OnClickListener() {

              @Override
              public void onClick(DialogInterface dialog, int which) {
                // Empty fields count as 0. With payment required, an empty payment becomes "0",
                // cena is 0, the toast shows and finishJob is not called.
                if (txtPayment.getText().length() == 0) txtPayment.setText("0");
                if (txtDistance.getText().length() == 0) txtDistance.setText("0");
                try {

                  MyApp.mLog.writeln("Vodic zadal platbu: ", MyLog.INFO);
                  MyApp.mLog.writeln("Suma: " + txtPayment.getText(), MyLog.DEBUG);
                  MyApp.mLog.writeln("Vzdialenost: " + txtDistance.getText(), MyLog.DEBUG);

                  double cena = Double.parseDouble(txtPayment.getText().toString());
                  double vzdialenost = Double.parseDouble(txtDistance.getText().toString());

                  if (required && cena == 0)
                  {
                    // Platba je povinna
                    MyToast.makeText(mActivity, MyApp.MyMessage.MESSAGE_20).show();
                    return;
                  }

                  finishJob(cena,vzdialenost,txtText.getText().toString());
                  MyAppUtils.hideKeyboard(mActivity);
                }
                catch (NumberFormatException ex) {
                  // format nebol ok
                  if (ex.getMessage() != null && !ex.getMessage().trim().isEmpty())
                    MyApp.mLog.writeln("Platba: " + ex.getMessage(), MyLog.WARNING);
                  MyToast.makeText(mActivity, MyApp.MyMessage.MESSAGE_20).show();

                }
              }
            })
        .setNegativeButton(mActivity.getText(R.string.cancel), null);
    // The title shows the ride's start time and the current time.
    dialog.setTitle(MyDateUtils.dateFormatTime.format(LocalService.mRide.getStartTime()) + " - " +
        MyDateUtils.dateFormatTime.format(MyAppUtils.now()));
    dialog.setIcon(R.drawable.ic_money);
    dialog.setView(view);
    // Activity.removeDialog drops the managed dialog, so the next showDialog calls onCreateDialog
    // again with fresh price and distance.
    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
      @Override
      public void onDismiss(DialogInterface dialog) {
        if (mActivity != null) mActivity.removeDialog(MainActivity.DIALOG_JOB_DONE);
      }
    });
    if (required)
    {
      // When payment is required, OK starts disabled because the payment field begins at the
      // formatted price of 0.
      dialog.setOnShowListener(new DialogInterface.OnShowListener() {
        @Override
        public void onShow(DialogInterface dialogInterface)
        {
          dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
        }
      });

      // Enables OK only for a positive number: "5" enables it, while "0", "" and "abc" disable it.
      txtPayment.addTextChangedListener(new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
          try {
            double cena = Double.parseDouble(s.toString());
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(cena > 0);
          }
          catch (NumberFormatException ex) {
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
            ex.printStackTrace();
          }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
      });
    }

    return dialog;
  }

  /**
   * Nothing is preselected (-1) and labels come from the "name" column. Picking a place sets it as
   * the destination, marks the customer on board and closes the dialog.
   */
  private Dialog createPOIDialog()
  {
    return new AlertDialog.Builder(mActivity)
        .setIcon(R.drawable.ic_map)
        .setTitle(mActivity.getText(R.string.poi))
        .setSingleChoiceItems(mCursorPOI, -1, "name",
            new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int item) {
                changePlaceTo(item);
                customerOnBoard();
                dialog.dismiss();
              }
            })
            .create();
  }

  private void refreshJobs()
  {
    // The old cursor is closed before the new one is opened, and the adapter, when present,
    // switches to the new cursor with changeCursor.
    if (mCursorJobs != null) mCursorJobs.close();
    mCursorJobs = MyApp.mDbHelper.getTableJobs().getCursorAcceptedJobs();
    if (mAdapter != null)
    {
      mAdapter.changeCursor(mCursorJobs);
    }
    listView.setAdapter(mAdapter);
    listView.invalidateViews();

    // Same visibility rule as onCreatePage: the check box shows only when auto acceptance is
    // enabled and no job is accepted.
    int visibilityAutoAccept = View.INVISIBLE;
    boolean showInfoAutoAcceptance = MyAppUtils.isAutoAcceptanceEnabled() &&
        mCursorJobs.getCount() <= 0;

    if (showInfoAutoAcceptance)
    {
      visibilityAutoAccept = View.VISIBLE;
    }
    if (chkAutoAcceptance != null)
    {
      chkAutoAcceptance.setVisibility(visibilityAutoAccept);
      chkAutoAcceptance.setChecked(MyAppUtils.isAutoAcceptance());
    }

    refreshInfo();

    // With no jobs left, it opens the stands page, but only if the pager contains that page (its
    // position is not -1).
    if (mCursorJobs.getCount() == 0)
    {
      if (((IMainActivity)mActivity).getPagerAdapter().getPositionOfPage(PAGE_STANDS) != -1)
      {
        ((IMainActivity)mActivity).openPage(PAGE_STANDS,null);
      }
    }
  }

  /**
   * The info text shows only when there are no accepted jobs. It then reads "no data" or the order
   * count, e.g. 3 orders shows the orders label followed by " - 3". The auto-acceptance text needs
   * zero jobs and isAutoAcceptance, while the check box depends on isAutoAcceptanceEnabled.
   */
  private void refreshInfo()
  {
    if (mCursorJobs == null) return;

    int visibilityInfoData = View.VISIBLE;
    int visibilityinfoAutoAccept = View.INVISIBLE;

    if (mCursorJobs.getCount() > 0) visibilityInfoData = View.INVISIBLE;
    if (mCursorJobs.getCount() == 0 && MyAppUtils.isAutoAcceptance())
      visibilityinfoAutoAccept = View.VISIBLE;

    if (visibilityInfoData == View.VISIBLE)
    {
      int count = MyApp.mDbHelper.getTableOrders().getOrderCount();
      txtInfoData.setText(
          count == 0 ?
              mActivity.getText(R.string.no_data): 
                mActivity.getText(R.string.orders) + " - " + count
              );
    }

    txtInfoData.setVisibility(visibilityInfoData);
    txtInfoAutoAcceptance.setVisibility(visibilityinfoAutoAccept);
    ((IMainActivity)mActivity).refreshStatus();
  }


  /**
   * Every IOrderEvents callback only recomputes the info views, because the order count feeds
   * txtInfoData.
   */
  @Override
  public void onOrderAccepted(long id)
  {
    refreshInfo();
  }

  @Override
  public void onOrderReserved(long id)
  {
    refreshInfo();
  }

  @Override
  public void onOrderCanceled(long id)
  {
    refreshInfo();
  }

  @Override
  public void onOrdersDeleted()
  {
    refreshInfo();
  }

  @Override
  public void onNewOrder()
  {
    refreshInfo();
  }

  @Override
  public void onNewOrders()
  {
    refreshInfo();
  }

}
