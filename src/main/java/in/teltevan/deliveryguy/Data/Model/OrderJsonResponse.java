/*
 * Adds an OrderPayload to the success flag and error inherited from JsonResponse.
 */
package in.teltevan.deliveryguy.Data.Model;

public class OrderJsonResponse extends JsonResponse{
	OrderPayload payload;

	public OrderPayload getPayload() {
		return payload;
	}
}
