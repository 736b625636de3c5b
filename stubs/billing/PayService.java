/*
 * Stand-in for the payment service behind paysel's pay button (a billing service is not rebuilt).
 * It answers unpaid: no purchase goes through unless a test's own call sets it paid.
 */
package billing;

public class PayService {
	private static boolean paid = false;

	/** For tests only: what the next payments answer. */
	public static void setPaid(boolean answer) {
		paid = answer;
	}

	/** Pays the product with this key at this price (yuan); true when it was paid. */
	public static boolean pay(String productKey, int price) {
		return paid;
	}
}
