/*
 * Adds a DGPayload to the success flag and error inherited from JsonResponse.
 */
package in.teltevan.deliveryguy.Data.Model;

public class DGJsonResponse extends JsonResponse{
	DGPayload payload;

	public DGPayload getPayload() {
		return payload;
	}
}
