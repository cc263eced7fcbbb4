/*
 * Stand-in for the billing client's inventory of owned products. Nothing is bought through the
 * stand-in, so it holds no purchase.
 */
package se.zalravia.dumbbell.billing;

public class Inventory {

	public boolean hasPurchase(String sku) {
		return false;
	}
}
