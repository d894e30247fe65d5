/*
 * Holds one priced line for display: a name, a label text, the cost, the id of the charged service
 * and an integer quantity. Fields are set once in the constructor and only read afterwards.
 */
package app.booking;

public class PriceLine {

	private String name;
	private String description;
	private double amount;
	private long unitId;
	private int quantity;
	
	public PriceLine(final String name, final String label, final double amount, final long unitId, final int quant) {
		this.name = name;
		this.description = label;
		this.amount = amount;
		this.unitId = unitId;
		this.quantity = quant;
	}
	
	public double getAmount() {
		return amount;
	}
	
	public int getQuantity() {
		return quantity;
	}

	public long getUnitId() {
		return unitId;
	}
	
	public String getDescription() {
		return description;
	}
	
	public String getName() {
		return name;
	}
	
}
