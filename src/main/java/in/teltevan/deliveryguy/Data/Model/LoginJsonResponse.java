/*
 * Adds a LoginPayload to the success flag and error inherited from JsonResponse.
 */
package in.teltevan.deliveryguy.Data.Model;

public class LoginJsonResponse extends JsonResponse{
	LoginPayload payload;

	public LoginPayload getPayload() {
		return payload;
	}
}
