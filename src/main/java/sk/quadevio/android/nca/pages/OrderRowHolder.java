/*
 * Row view holder that OrderCursorAdapter creates in newView and tags onto each row; its single
 * Order is reused and refilled on every bind.
 */
package sk.quadevio.android.nca.pages;

import android.widget.TextView;

import sk.quadevio.android.nca.domain.Order;
import sk.quadevio.android.nca.widgets.TextProgressBar;

public class OrderRowHolder {
	Order order = new Order();
	TextView txtDispatcher;
	TextView txtPage;
	TextView txtArea;
  TextView txtDateSent;
  TextView txtDateJob;
	TextView txtStatus;
  TextProgressBar txtTimeout;
}
