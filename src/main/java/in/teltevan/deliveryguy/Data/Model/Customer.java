/*
 * Mutable holder of a consumer's name, phone number and pincode, all set at once by the
 * constructor and each replaceable through its own setter.
 */
package in.teltevan.deliveryguy.Data.Model;

public class Customer {
	private String consumer_name;
	private String consumer_phonenumber;
	/**
	 * Kept as a String, so leading zeros in a pincode are preserved.
	 */
	private String pincode;

	public Customer(String consumer_name, String consumer_phonenumber, String pincode) {
		this.consumer_name = consumer_name;
		this.consumer_phonenumber = consumer_phonenumber;
		this.pincode = pincode;
	}

	public String getConsumer_phonenumber() {
		return consumer_phonenumber;
	}

	public void setConsumer_phonenumber(String consumer_phonenumber) {
		this.consumer_phonenumber = consumer_phonenumber;
	}

	public String getConsumer_name() {
		return consumer_name;
	}

	public void setConsumer_name(String consumer_name) {
		this.consumer_name = consumer_name;
	}

	public String getPincode() {
		return pincode;
	}

	public void setPincode(String pincode) {
		this.pincode = pincode;
	}
	
}
