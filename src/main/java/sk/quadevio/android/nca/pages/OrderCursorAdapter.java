/*
 * Binds order rows from a cursor into list rows, each carrying an OrderRowHolder tag whose Order
 * is refilled on every bind. Orders not yet active show a countdown bar that hides itself when it
 * runs out. getItem builds a separate Order for a position instead of returning the raw cursor.
 */
package sk.quadevio.android.nca.pages;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import sk.quadevio.android.nca.MyApp;
import sk.quadevio.android.nca.R;
import sk.quadevio.android.nca.domain.Adress;
import sk.quadevio.android.nca.domain.Order;
import sk.quadevio.android.nca.messages.MyDateUtils;
import sk.quadevio.android.nca.service.MyLog;
import sk.quadevio.android.nca.widgets.ITimeoutListener;
import sk.quadevio.android.nca.widgets.TextProgressBar;

public class OrderCursorAdapter extends CursorAdapter {
	public OrderCursorAdapter(Context context, Cursor c) {
		super(context, c, false);
	}

	@Override
	public void bindView(View row, Context context, Cursor cursor) {
		final OrderRowHolder holder = (OrderRowHolder) row.getTag();
		// Vytvori order z dat v riadku
		try {
			// A failure is only logged; the holder's Order then keeps whatever values it held
			// after the failed fill, and binding continues with them.
			holder.order.fillAttributes(cursor);
		} catch (Exception e) {
			MyApp.mLog.writeln("OrderCursorAdapter.bindView: " + e.getMessage(), MyLog.WARNING);
		}
		if (!holder.order.isActive()) {
			holder.txtTimeout.setVisibility(View.VISIBLE);
			holder.txtTimeout.setTextColor(Color.WHITE);

			// A new listener replaces the previous one on each bind, and the countdown is started
			// with this order's activation timeout, so a recycled row follows the order it now
			// shows.
			holder.txtTimeout.setTimeoutListener(new ITimeoutListener() {

				@Override
				public void timeout() {
					holder.txtTimeout.setVisibility(View.GONE);
				}
			});
			holder.txtTimeout.start(holder.order.getActivationTimeout());
		} else
			holder.txtTimeout.setVisibility(View.GONE);

		holder.txtDispatcher.setText(holder.order.getDispatcherName());
		holder.txtPage.setText(holder.order.getOrder());
		holder.txtArea.setText(holder.order.getAdressFrom().getAdress(Adress.ADRESS_AREA, Adress.ADRESS_STREET, Adress.ADRESS_NUMBER));
    holder.txtDateSent.setText(MyDateUtils.dateFormatMessage.format(holder.order.getDateSent()));

    // A job date of zero or less is treated as absent and shown as a dash.
    if (holder.order.getDateJob()>0){
      holder.txtDateJob.setText(MyDateUtils.dateFormatMessage.format(holder.order.getDateJob()));
    } else {
      holder.txtDateJob.setText("-");
    };
	}

	@Override
	public View newView(Context ctx, Cursor cursor, ViewGroup parent) {
		final View row = View.inflate(ctx, R.layout.row_order, null);

		final OrderRowHolder holder = new OrderRowHolder();
    holder.txtDateSent = (TextView) row.findViewById(R.id.txtDateSent);
		holder.txtDateJob = (TextView) row.findViewById(R.id.txtDateJob);
		holder.txtArea = (TextView) row.findViewById(R.id.txtPlaceFrom);
		holder.txtDispatcher = (TextView) row.findViewById(R.id.txtDispatcher);
		holder.txtPage = (TextView) row.findViewById(R.id.txtPage);
		holder.txtTimeout = (TextProgressBar) row.findViewById(R.id.txtTimeout);
		row.setTag(holder);

		return row;
	}

	@Override
	public Order getItem(int pos) {
		// Each call returns a new Order, not the holder's; it returns null when filling from the
		// cursor fails, so callers must check for null.
		Order order = new Order();
		try {
			order.fillAttributes((Cursor) super.getItem(pos));
		} catch (Exception e) {
			MyApp.mLog.writeln("OrderCursorAdapter.getItem: " + e.getMessage(), MyLog.WARNING);
			order = null;
		}
		return order;
	}



}
