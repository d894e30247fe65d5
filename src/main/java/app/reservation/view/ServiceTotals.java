/*
 * Holds one service id together with a count and an amount. The count and amount can be changed
 * after construction, while the service id is set only in the constructor.
 */
package app.reservation.view;

// helper class to keep the chosen service id details
public class ServiceTotals {
	private long serviceId;
	private int count;
	private double amount;

	public ServiceTotals(long id0, int users0, double amount0) {
		this.serviceId = id0;
		this.count = users0;
		this.amount = amount0;
	}

	public int getCount() {
		return count;
	}

	public long getServiceId() {
		return serviceId;
	}

	public double getAmount() {
		return amount;
	}

	public void setCount(int count) {
		this.count = count;
	}
	
	public void setAmount(double amount) {
		this.amount = amount;
	}

}
