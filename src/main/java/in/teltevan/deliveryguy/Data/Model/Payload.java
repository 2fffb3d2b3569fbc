/*
 * Base payload carrying a message string; the DG, Login and Order payloads add their own data
 * field.
 */
package in.teltevan.deliveryguy.Data.Model;

public class Payload {
	String message;

	public String getMessage() {
		return message;
	}
	
}
