/*
 * Handles a list of car ids waiting at a stand. parse reads comma-separated ids from the third ';'
 * field into StandOrder objects numbered by position. action fills in each car's name from the
 * database and broadcasts the list as a parcelable extra under EXTRA_ORDER. Fields are set by
 * parse and read by action.
 */
package sk.quadevio.android.nca.messages;

import android.content.Intent;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;

import sk.quadevio.android.nca.MyApp;
import sk.quadevio.android.nca.domain.StandOrder;
import sk.quadevio.android.nca.service.LocalService;

public class MsgStandOrder implements ISocketMessage {

	public static final String PREFIX = "stand";
	public static final String EXTRA_ORDER = "sk.quadevio.nca.messages.StandOrder";
	private String notification;
	private ArrayList<StandOrder> orderList;

	public synchronized boolean parse(String msg) {
		notification = IncomingMessageUtils.parseSuffix(msg);
		
		if (notification == null) {
			return false;
		}
		orderList = new ArrayList<StandOrder>();
		String[] data = msg.split(";");
		// Each pass with i greater than 1 reads data[2]. For "stand;a;5,7,5;n" only i = 2 runs,
		// giving car 5 as 1 and car 7 as 2. A message with fewer than four fields yields an empty
		// list.
		for (int i = 1; i < data.length - 1; i++) {
			if (i > 1) {
				String[] dataKT = data[2].split(",");
				for (int j = 0; j < dataKT.length; j++) {
					try {
						StandOrder order = new StandOrder(Integer.parseInt(dataKT[j]));
						// each car is listed only once, numbered by its position
						if (!orderList.contains(order)){
							order.setOrder(orderList.size() + 1);
							orderList.add(order);
						}
					} catch (NumberFormatException e) {
						Log.e("MsgGetStands.parse()",
								"Problem pri parsovani cisla: " + e.getMessage());
					}
				}
			}
		}
		return true;
	}

	public synchronized boolean action(LocalService localService) {
			for (StandOrder order : orderList) {
				// Each name is read from the database by car id before the broadcast.
				order.setCarName(MyApp.mDbHelper.getCarName(order.getCarId()));
			}

			Intent intent = new Intent("sk.quadevio.nca.messages.OrderOnStand");
			intent.putParcelableArrayListExtra(EXTRA_ORDER, orderList);
			LocalBroadcastManager.getInstance(MyApp.mContext).sendBroadcast(intent);
			return true;
	}
	
	public boolean doActionInTask() {
		return true;
	}

	public synchronized String getReply() {
		return OutgoingMessageUtils.getMessageNotification(notification);
	}

}
