/*
 * Extends the Payload message with a list of Order objects.
 */
package in.teltevan.deliveryguy.Data.Model;

import java.util.ArrayList;

public class OrderPayload extends Payload{
	private ArrayList<Order> data;

	public ArrayList<Order> getData() {
		return data;
	}
}
