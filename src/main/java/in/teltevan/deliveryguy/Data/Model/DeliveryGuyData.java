/*
 * Holds one page of DGData entries plus the total number of pages, both read through getters only.
 */
package in.teltevan.deliveryguy.Data.Model;

import java.util.ArrayList;

public class DeliveryGuyData {
	private ArrayList<DGData> data;
	private int total_pages;
	public ArrayList<DGData> getData() {
		return data;
	}
	public int getTotal_pages() {
		return total_pages;
	}

}
