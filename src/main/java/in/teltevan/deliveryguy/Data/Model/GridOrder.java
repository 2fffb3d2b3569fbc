/*
 * Lightweight order row holding a customer name, an order id and a reported flag, plus optional
 * pickup and delivery numbers and a status. The three-argument constructor leaves those three
 * optional fields null, and they have getters but no setters. Natural ordering is numeric by order
 * id, while GridOrderCustomerComparator gives a case-insensitive alphabetical order by customer
 * name. AdapterRowItem wraps one of these per row.
 */
package in.teltevan.deliveryguy.Data.Model;

import java.util.Comparator;

public class GridOrder implements Comparable<GridOrder>{
	String customer_name;
	String order_id;
	boolean is_reported;
	String pickupguy_number;
	String deliveryguy_number;
	String status;
	
	public GridOrder(String customer_name, String order_id, boolean is_reported) {
		this.customer_name = customer_name;
		this.order_id = order_id;
		this.is_reported = is_reported;
	}


	public GridOrder(String customer_name, String order_id, boolean is_reported, String pickupguy_number, String deliveryguy_number,
					 String status) {
		this.customer_name = customer_name;
		this.order_id = order_id;
		this.pickupguy_number = pickupguy_number;
		this.is_reported = is_reported;
		this.deliveryguy_number = deliveryguy_number;
		this.status = status;
	}

	public String getCustomer_name() {
		return customer_name;
	}

	public void setCustomer_name(String customer_name) {
		this.customer_name = customer_name;
	}

	public String getOrder_id() {
		return order_id;
	}

	public void setOrder_id(String order_id) {
		this.order_id = order_id;
	}

	public boolean is_reported() {
		return is_reported;
	}

	public void setIs_reported(boolean is_reported) {
		this.is_reported = is_reported;
	}

	public String getPickupguy_number(){
		return pickupguy_number;
	}

	public String getDeliveryguy_number(){
		return deliveryguy_number;
	}

	public String getStatus() {
		return status;
	}


	@Override
	public int compareTo(GridOrder another) {
		// Ids are parsed as ints, so "9" sorts before "10" (9 - 10 = -1), unlike string order; a
		// null or non-numeric id makes parseInt throw NumberFormatException.
		return Integer.parseInt(this.order_id)
				- Integer.parseInt(another.getOrder_id());
	}

	@Override
	public String toString() {
		return "[ order id=" + order_id + ", name=" + customer_name + "]";
	}


	/**
	 * Uppercases both names before comparing, so "abc" and "ABC" tie and the order is ascending;
	 * both names must be non-null or toUpperCase throws.
	 */
	public static Comparator<GridOrder> GridOrderCustomerComparator = new Comparator<GridOrder>() {
		@Override
		public int compare(GridOrder o1, GridOrder o2) {

			//ascending order
			String customerName1 = o1.getCustomer_name().toUpperCase();
			String customerName2 = o2.getCustomer_name().toUpperCase();

			return customerName1.compareTo(customerName2);
		}
	};
}
