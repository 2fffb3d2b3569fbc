/*
 * Base response with a success flag and an error; the DG, Login and Order responses each add a
 * typed payload.
 */
package in.teltevan.deliveryguy.Data.Model;

public class JsonResponse {
	boolean success;
	JsonError error;

	public boolean isSuccess() {
		return success;
	}

	public JsonError getError() {
		return error;
	}
}
