/*
 * Holds one page of orders along with order and page totals; the orders and the page count are
 * read through getters.
 */
package in.teltevan.deliveryguy.Data.Model;

import java.util.ArrayList;

public class OrderData {
	private ArrayList<Order> data;
	private int total_orders;
	private int total_pages;
	public ArrayList<Order> getData() {
		return data;
	}
	public int getTotal_pages() {
		return total_pages;
	}

}
