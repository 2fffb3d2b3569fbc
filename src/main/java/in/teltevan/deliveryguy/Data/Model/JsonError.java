/*
 * Message and code strings carried as the error part of a JsonResponse.
 */
package in.teltevan.deliveryguy.Data.Model;

public class JsonError {
	String message;
	String code;

	public String getMessage() {
		return message;
	}

	public String getCode() {
		return code;
	}
}
