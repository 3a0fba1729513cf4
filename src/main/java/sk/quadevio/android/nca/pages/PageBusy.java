/*
 * Runs the screen shown while the car is busy with a customer. When the service connects and the
 * car is not yet marked busy, it restarts the ride tracker with the customer boarded, reports the
 * busy event to the server and stores the busy start time. The job ends in one of two ways: the
 * driver enters price and distance in the done dialog, or a taximeter broadcast supplies them.
 * Both paths go through finishJob, which sends the job event and a car-free event, stops the ride,
 * clears the busy flag and closes the page. Cancel takes the same steps but sends no job event.
 * The destination can be changed from a POI list backed by a cursor that is opened in onCreatePage
 * and closed in onDestroyPage.
 */
package sk.quadevio.android.nca.pages;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import sk.quadevio.android.nca.IMainActivity;
import sk.quadevio.android.nca.MyApp;
import sk.quadevio.android.nca.MyAppUtils;
import sk.quadevio.android.nca.MyDialog;
import sk.quadevio.android.nca.MyToast;
import sk.quadevio.android.nca.R;
import sk.quadevio.android.nca.activities.MainActivity;
import sk.quadevio.android.nca.messages.MyDateUtils;
import sk.quadevio.android.nca.messages.OutgoingMessageUtils;
import sk.quadevio.android.nca.service.LocalService;
import sk.quadevio.android.nca.service.MyLog;

public class PageBusy extends MyPage {

	/**
	 * Busy start time, read back from storage each time the service connects.
	 */
	private long dateStart;
	/**
	 * Cursor over the POI rows. It backs the single-choice list in dialogPOI and is read by
	 * position in changePlaceTo, so it must stay open until onDestroyPage.
	 */
	private Cursor mCursorPOI;
	private Dialog dialogPOI;
	private TextView txtPlaceTo;
	private View btnFree;

	/**
	 * Handles a payment from the taximeter. A missing price or distance extra defaults to 0, and
	 * the job is finished at once. A NOTIFICATION broadcast then passes the incoming id on, or 0
	 * if the intent had none.
	 */
	private final BroadcastReceiver receiverCustomerPayment = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			MyApp.mLog.writeln("Platba z taxametra", MyLog.INFO);

			Double price = intent.getDoubleExtra("price", 0);
			Double distance = intent.getDoubleExtra("distance", 0);

			finishJob(price, distance);

			Intent i = new Intent("sk.quadevio.android.nca.NOTIFICATION");
			i.putExtra("id", intent.getLongExtra("id", 0));
			mActivity.sendBroadcast(i);
		}
	};

	public PageBusy(String name, Activity a) {
		super(name, a);
		pageId = PAGE_BUSY;
	}

	@Override
	public void onCreatePage() {
		super.initialiseLayout(R.layout.page_busy);
		mCursorPOI = MyApp.mDbHelper.getCursorPOI();
		dialogPOI = createPOIDialog();

		Button btnCancel = (Button) mLayout.findViewById(R.id.btnCancel);
		btnCancel.setOnClickListener(mOnCancelClickListener);

		Button btnNavigation = (Button) mLayout.findViewById(R.id.btnNavigation);
		btnNavigation.setOnClickListener(mOnNavigationClickListener);
		btnNavigation.setEnabled(MyApp.mEncryption.hasPermission(4L));

		Button btnDone = (Button) mLayout.findViewById(R.id.btnDone);
		btnDone.setOnClickListener(mOnDoneClickListener);

		Button btnCall = (Button) mLayout.findViewById(R.id.btnCall);
		btnCall.setOnClickListener(mOnCallClickListener);
		btnCall.setVisibility(MyAppUtils.isSwitchboardOn() ? View.VISIBLE : View.GONE);

		btnFree = mLayout.findViewById(R.id.btnFree);
		btnFree.setOnClickListener(mOnFreeClickListener);

		txtPlaceTo = (TextView) mLayout.findViewById(R.id.txtTo);
		txtPlaceTo.setOnClickListener(mOnPlaceToClickListener);
	}

	@Override
	public void onDestroyPage() {
		// pred zavretim okna mainActivity zrusit dialog
		if (dialogPOI != null) {
			dialogPOI.dismiss();
		}

		// Closed after the dialog is dismissed, because that dialog's list reads from this cursor.
		if (mCursorPOI != null) {
			mCursorPOI.close();
		}

		super.onDestroyPage();
	}

	@Override
	public void onServiceIsConnected() {
		super.onServiceIsConnected();

		// This block runs only while isCarBusy() is false. It ends by saving the current time as
		// the busy start, which is read back into dateStart below.
		if (!MyAppUtils.isCarBusy()) {
			MyAppUtils.saveAutoAcceptance(false);

			// Stopping before starting means the ride is restarted at the last known location with
			// the customer already boarded.
			LocalService.mRide.stop();
			LocalService.mRide.setCustomerBoarded(true);
			LocalService.mRide.start(MyAppUtils.getLastLocation());

			// posielame na server odchytene udalosti
			serviceWrapper.sendMessage(OutgoingMessageUtils.getMessageEvent(OutgoingMessageUtils.EVENT_CAR_IS_BUSY), true);

			MyAppUtils.saveCarIsBusy(MyAppUtils.now());
			((IMainActivity) mActivity).refreshStatus();
			// vynulovanie stanu
			MyAppUtils.saveStandId(0L);
		}

		dateStart = MyAppUtils.getCarBusyStart();
		Log.i("dateStart", "=" + dateStart);
	}

	@Override
	public void onRegisterReceivers() {
		super.onRegisterReceivers();
		// Only a taximeter holding the app's signature permission may send this
		ContextCompat.registerReceiver(mActivity, receiverCustomerPayment, new IntentFilter(
				"sk.quadevio.android.nca.CUSTOMER_PAYMENT"), "sk.quadevio.android.nca.permission.TAXIMETER", null,
				ContextCompat.RECEIVER_EXPORTED);
	}

	@Override
	protected void onUnregisterReceivers() {
		super.onUnregisterReceivers();
		// Pairs with the registration in onRegisterReceivers.
		mActivity.unregisterReceiver(receiverCustomerPayment);
	}

	/**
	 * Builds the two managed dialogs of this page. Any other id returns null.
	 */
	@Override
	public Dialog onCreateDialog(int id, Bundle args) {
		MyDialog dialog = null;
		switch (id) {
		case MainActivity.DIALOG_BUSY_CANCEL_QUESTION:
			dialog = new MyDialog(mActivity, MyDialog.TYPE_QUESTION);
			dialog.setPositiveButton(mActivity.getText(R.string.yes), new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					cancelJob();
				}
			});
			dialog.setNegativeButton(mActivity.getText(R.string.no), null);

			dialog.setTitle(mActivity.getText(R.string.cancel));
			dialog.setMessage(mActivity.getText(R.string.cancel_job_question));
			break;

		case MainActivity.DIALOG_BUSY_DONE:
			Double price = null, distance = null;
			// Without args, both values stay null and the done dialog leaves its fields empty.
			// With args, a missing key yields 0.0.
			if (args != null) {
				price = args.getDouble("price", 0.0);
				distance = args.getDouble("distance", 0.0);
			}
			dialog = createDoneDialog(price, distance);
			break;
		}

		return dialog;
	}

	/**
	 * Prefills the fields using MyAppUtils.decimalFormat_2, with commas swapped for dots so
	 * Double.parseDouble can read the text back on OK. For example, a formatted "12,5" becomes
	 * "12.5".
	 */
	private MyDialog createDoneDialog(Double price, Double distance) {
		View dialogPayment = mInflater.inflate(R.layout.dialog_payment, null);
		final EditText txtPayment = (EditText) dialogPayment.findViewById(R.id.txtPayment);
		final EditText txtDistance = (EditText) dialogPayment.findViewById(R.id.txtDistance);

		if (price != null) {
			txtPayment.setText(MyAppUtils.decimalFormat_2.format(price).replace(",", "."));
		}

		if (distance != null) {
			txtDistance.setText(MyAppUtils.decimalFormat_2.format(distance).replace(",", "."));
		}

		MyDialog dialog = new MyDialog(mActivity, MyDialog.TYPE_QUESTION);

		dialog.setPositiveButton(mActivity.getText(R.string.ok), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				// An empty field is treated as "0", so a blank entry finishes the job with zero
				// instead of failing the parse.
				if (txtPayment.getText().length() == 0)
					txtPayment.setText("0");
				if (txtDistance.getText().length() == 0)
					txtDistance.setText("0");

				try {
					MyApp.mLog.writeln("Vodic zadal platbu: ", MyLog.INFO);
					MyApp.mLog.writeln("Suma: " + txtPayment.getText(), MyLog.DEBUG);
					MyApp.mLog.writeln("Vzdialenost: " + txtDistance.getText(), MyLog.DEBUG);

					// Text that does not parse throws NumberFormatException. The catch below then
					// shows a toast and skips finishJob, so the job stays open.
					double dblPrice = Double.parseDouble(txtPayment.getText().toString());
					double dblDistance = Double.parseDouble(txtDistance.getText().toString());

					finishJob(dblPrice, dblDistance);

					MyAppUtils.hideKeyboard(mActivity);
					// Removing the managed dialog makes the next showDialog(DIALOG_BUSY_DONE) build it again
					// with fresh values instead of reusing the old one.
					mActivity.removeDialog(MainActivity.DIALOG_BUSY_DONE);
				} catch (NumberFormatException e) {
					if (e.getMessage() != null && !e.getMessage().trim().isEmpty())
						MyApp.mLog.writeln("Platba: " + e.getMessage(), MyLog.WARNING);
					MyToast.makeText(mActivity, MyApp.MyMessage.MESSAGE_20).show();
				}
			}
		}).setNegativeButton(mActivity.getText(R.string.cancel), null);

		// The title spans from the ride's start time to now, both formatted with dateFormatTime.
		String time = MyDateUtils.dateFormatTime.format(LocalService.mRide.getStartTime()) + " - "
				+ MyDateUtils.dateFormatTime.format(MyAppUtils.now());
		dialog.setTitle(time);
		dialog.setIcon(R.drawable.ic_money);
		dialog.setView(dialogPayment);
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				// remove the dialog also after back key or touch outside
				// dialog area
				if (mActivity != null) {
					mActivity.removeDialog(MainActivity.DIALOG_BUSY_DONE);
				}
			}
		});

		return dialog;
	}

	private final View.OnClickListener mOnCancelClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			mActivity.showDialog(MainActivity.DIALOG_BUSY_CANCEL_QUESTION, null);
		}
	};

	private final View.OnClickListener mOnNavigationClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			MyApp.mNavigation.freeNavigate(mActivity, null);
		}
	};

	/**
	 * Opens the done dialog with price 0 and the ride distance divided by 1000. For example,
	 * getDistance() of 12345 prefills 12.345.
	 */
	private final View.OnClickListener mOnDoneClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Bundle args = new Bundle();
			args.putDouble("price", 0.0);
			args.putDouble("distance", LocalService.mRide.getDistance() / 1000.0);
			mActivity.showDialog(MainActivity.DIALOG_BUSY_DONE, args);
			MyAppUtils.showKeyboard();
		}
	};

	private final View.OnClickListener mOnCallClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Intent intent = new Intent(Intent.ACTION_CALL);
			intent.setData(Uri.parse("tel:" + MyAppUtils.getSwitchboardNumber()));
			mActivity.startActivity(intent);
		}
	};

	/**
	 * Sends a job-finish message with id 0 and hides the button so it cannot be tapped again on
	 * this layout. It does not change the busy state or the ride.
	 */
	private final View.OnClickListener mOnFreeClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			serviceWrapper.sendMessage(OutgoingMessageUtils.getMessageJobFinish(0L), true);
			btnFree.setVisibility(View.GONE);
		}
	};

	private final View.OnClickListener mOnPlaceToClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			dialogPOI.show();
		}
	};

	/**
	 * The position picked in the dialog maps directly to a cursor row. The chosen name and
	 * coordinates are sent with id 0, and the log lists longitude first, then latitude.
	 */
	private void changePlaceTo(int position) {
		mCursorPOI.moveToPosition(position);
		String strName = mCursorPOI.getString(mCursorPOI.getColumnIndex("name"));
		double dblLatitude = mCursorPOI.getDouble(mCursorPOI.getColumnIndex("latitude"));
		double dblLongitude = mCursorPOI.getDouble(mCursorPOI.getColumnIndex("longitude"));

		serviceWrapper.sendMessage(OutgoingMessageUtils.getMessagePlaceTo(0L, strName, dblLatitude, dblLongitude), true);
		MyApp.mLog.writeln("Zmena ciela v stave obsadeny: dlzka:"
				+ MyAppUtils.decimalFormat_6.format(dblLongitude).replace(",", ".") + ",sirka:"
				+ MyAppUtils.decimalFormat_6.format(dblLatitude).replace(",", "."), MyLog.DEBUG);

		txtPlaceTo.setText(strName);
	}

	/**
	 * An index of -1 means no item is preselected, and the "name" column supplies the labels.
	 * Picking an item updates the destination and then dismisses the dialog.
	 */
	private Dialog createPOIDialog() {
		return new AlertDialog.Builder(mActivity).setIcon(R.drawable.ic_map).setTitle(mActivity.getText(R.string.poi))
				.setSingleChoiceItems(mCursorPOI, -1, "name", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int position) {
						changePlaceTo(position);
						dialog.dismiss();
					}
				}).create();
	}

	/**
	 * Order matters here: first the job event with the price, then the car-free event, and only
	 * then the local ride and busy state are reset before the page closes.
	 */
	private void finishJob(double price, double distance) {
		serviceWrapper.sendMessage(getMessageEvent(price, dateStart), true);

		// posielame na server odchytene udalosti
		serviceWrapper.sendMessage(OutgoingMessageUtils.getMessageEvent(OutgoingMessageUtils.EVENT_CAR_IS_FREE), true);

		MyApp.mLog.writeln("Dokoncena zakazka (obsadeny)", MyLog.INFO);
		MyToast.makeText(mActivity, MyApp.MyMessage.MESSAGE_10).show();

		LocalService.mRide.setCustomerBoarded(false);
		LocalService.mRide.stop();

		MyAppUtils.saveCarIsBusy(0L);
		((IMainActivity) mActivity).refreshStatus();
		closePage();
	}

	/**
	 * Same reset as finishJob, but with no job event, log entry or toast.
	 */
	private void cancelJob() {
		// posielame na server odchytene udalosti
		serviceWrapper.sendMessage(OutgoingMessageUtils.getMessageEvent(OutgoingMessageUtils.EVENT_CAR_IS_FREE), true);

		LocalService.mRide.setCustomerBoarded(false);
		LocalService.mRide.stop();

		MyAppUtils.saveCarIsBusy(0L);
		((IMainActivity) mActivity).refreshStatus();
		closePage();
	}

	/**
	 * Builds "evt;6;<ride start>;<now>;<price>", with both times formatted by dateFormatServer.
	 * The price comes from StringBuilder.append(double), so 12.5 becomes "12.5" and 0 becomes
	 * "0.0".
	 */
	private String getMessageEvent(double price, long dateStart) {
		return new StringBuilder().append("evt;6;").append(
				MyDateUtils.dateFormatServer.format(LocalService.mRide.getStartTime())).append(";").append(
				MyDateUtils.dateFormatServer.format(MyAppUtils.dateNow())).append(";").append(
				price).toString();
	}
}
