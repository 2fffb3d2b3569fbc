/*
 * Extends the Payload message with a list of DGData entries.
 */
package in.teltevan.deliveryguy.Data.Model;

import java.util.ArrayList;

public class DGPayload extends Payload{
	ArrayList<DGData> data;

	public ArrayList<DGData> getData() {
		return data;
	}
}
