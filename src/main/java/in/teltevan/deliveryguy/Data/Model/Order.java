/*
 * Holds one order with its status, vendor, customer, pickup and delivery details, Address objects,
 * item list and cod_amount. Most fields are only read through getters; status, id, json_data, the
 * two attempt flags, is_reported and cod_amount can also be changed. The Address, Location and
 * OrderItem parts are Serializable, so a whole order can be serialized. compareTo orders orders by
 * the time that matters for their status.
 */
package in.teltevan.deliveryguy.Data.Model;

import android.util.Log;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class Order implements Serializable, Comparable<Order> {
    /**
     * Matched ignoring case in compareTo, so a lowercase status still selects the right timestamp.
     */
    private static final String QUEUED = "QUEUED";
    private static final String INTRANSIT = "INTRANSIT";
    private static final String DELIVERED = "DELIVERED";

    private String status;
    private String vendor_order_id;
    private String id;
    private String pickup_datetime;
    private Address pickup_address;
    private String customer_phonenumber;
    private boolean is_reported;
    private String notes;
    private String delivery_datetime;
    private String delivery_charges;
    private Address delivery_address;
    private ArrayList<OrderItem> order_items;
    private String vendor_name;
    private Double cod_amount;
    private String customer_name;
    private boolean isDeliveryAttempted;
    private boolean isPickUpAttempted;
    /**
     * Only ever set through setJson_data; no method here builds it from the other fields.
     */
    private String json_data;
    private String vendor_id;

    String vendor_phonenumber;
    String pickupguy_name;
    String pickupguy_phonenumber;
    String pickupguy_id;
    String deliveryguy_name;
    String deliveryguy_id;
    String deliveryguy_phonenumber;
    boolean is_reverse_pickup;


    public String getCustomer_name() {
        return customer_name;
    }

    public ArrayList<OrderItem> getOrder_items() {
        return order_items;
    }

    public String getJson_data() {
        return json_data;
    }

    public void setJson_data(String json_data) {
        this.json_data = json_data;
    }

    public Double getCod_amount() {
		return cod_amount;
	}

    public String getVendor_name() {
        return vendor_name;
    }

    public Address getDelivery_address() {
		return delivery_address;
	}

    public String getDelivery_charges() {
        return delivery_charges;
    }

	public String getNotes() {
		return notes;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {

		this.status = status;
	}

	public String getDelivery_datetime() {
		return delivery_datetime;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getVendor_order_id() {
		return vendor_order_id;
	}

	public String getPickup_datetime() {
		return pickup_datetime;
	}

	public Address getPickup_address() {
		return pickup_address;
	}

	public String getCustomer_phonenumber() {
		return customer_phonenumber;
	}

	public boolean isDeliveryAttempted() {
		return isDeliveryAttempted;
	}

	public void setIsDeliveryAttempted(boolean isDeliveryAttempted) {
		this.isDeliveryAttempted = isDeliveryAttempted;
	}

	public boolean isPickUpAttempted() {
		return isPickUpAttempted;
	}

	public void setIsPickUpAttempted(boolean isPickUpAttempted) {
		this.isPickUpAttempted = isPickUpAttempted;
	}

	/**
	 * Each order's sort key is its own time for its status: the pickup time when QUEUED and the
	 * delivery time when INTRANSIT. Any other status, a null time, or a parse failure returns 0,
	 * so the orders count as equal.
	 */
	@Override
	public int compareTo(Order another) {

		int result = 0;

		// A fresh formatter on each call means no instance is shared across threads, which
		// SimpleDateFormat does not support. Its pattern is exactly 19 characters long, matching
		// the substring cuts below.
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		// This order's time is chosen by its own status; a null status is tolerated here because
		// the constant is the receiver of equalsIgnoreCase.
		String date = QUEUED.equalsIgnoreCase(status) ? pickup_datetime : INTRANSIT.equalsIgnoreCase(status) ? delivery_datetime : null;

		// The other order's status is dereferenced directly, so a null status there throws
		// NullPointerException before any parsing starts.
		if(another.getStatus().equalsIgnoreCase(QUEUED)){
			String anotherDate = another.getPickup_datetime();
			if(anotherDate != null && date != null){
				try{
					Date anotherTime, time;
					// Only the first 19 characters are parsed, dropping any fractional seconds or
					// zone suffix; a shorter string throws StringIndexOutOfBoundsException inside
					// the try and leaves result at 0.
					anotherTime=formatter.parse(anotherDate.substring(0,19));
					time=formatter.parse(date.substring(0,19));
					// Negative when this time is earlier, so an ascending sort puts the soonest
					// pickup or delivery first.
					result = time.compareTo(anotherTime);
				}catch (Exception x){
					Log.d("Order", x.getMessage());
				}
			}
		}
		else if(another.getStatus().equalsIgnoreCase(INTRANSIT)){
			// Same steps as the QUEUED branch, but reading the other order's delivery time instead
			// of its pickup time.
			String anotherDate = another.getDelivery_datetime();
			if(anotherDate != null && date != null){
				try{
					Date anotherTime, time;
					anotherTime = formatter.parse(anotherDate.substring(0,19));
					time = formatter.parse(date.substring(0,19));
					result = time.compareTo(anotherTime);
				}catch (Exception x){
					Log.d("Order", x.getMessage());
				}
			}

		}

		return result;
	}

    public boolean is_reported() {
        return is_reported;
    }

    public void setIs_reported(boolean is_reported) {
        this.is_reported = is_reported;
    }

    public String getVendor_id() {
        return vendor_id;
    }

    public String getPickupguy_phonenumber() {
        return pickupguy_phonenumber;
    }

    public String getPickupguy_name() {
        return pickupguy_name;
    }

    public String getPickupguy_id() {
        return pickupguy_id;
    }

    public String getDeliveryguy_name() {
        return deliveryguy_name;
    }

    public String getDeliveryguy_phonenumber() {
        return deliveryguy_phonenumber;
    }

    public String getDeliveryguy_id() {
        return deliveryguy_id;
    }

    public String getVendor_phonenumber() {
        return vendor_phonenumber;
    }

    public boolean is_reverse_pickup() {
        return is_reverse_pickup;
    }

    /**
     * Boxed Double, so null can be stored here and later returned by getCod_amount.
     */
    public void setCod_amount(Double cod_amount) {
		this.cod_amount = cod_amount;
	}
}
