/*
 * Extends the Payload message with a single LoginData record.
 */
package in.teltevan.deliveryguy.Data.Model;

public class LoginPayload extends Payload {
	LoginData data;

	public LoginData getData() {
		return data;
	}
}
