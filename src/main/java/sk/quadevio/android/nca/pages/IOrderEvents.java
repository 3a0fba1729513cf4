/*
 * Callback contract for order-list changes: new, canceled, deleted, reserved and accepted orders,
 * mostly keyed by message id.
 */
package sk.quadevio.android.nca.pages;

public interface IOrderEvents {
	public void onNewOrder();
	public void onNewOrders();
	public void onOrderCanceled(long msgId);
	public void onOrdersDeleted();
	public void onOrderReserved(long msgId);
	public void onOrderAccepted(long msgId);
}
