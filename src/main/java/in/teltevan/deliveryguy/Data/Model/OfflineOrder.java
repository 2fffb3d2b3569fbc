/*
 * Holds one queued update: the URL it targets, the request body, and an optional id, status and
 * creation time. The shorter constructors chain into the longer ones and leave the fields they
 * skip null. Only status and created_at can change after construction.
 */
package in.teltevan.deliveryguy.Data.Model;

/**
 * An update request made offline and queued until the network returns.
 */
public class OfflineOrder {
	private String id;
	private String url;
	private String body;
	private String status;
	private String created_at;

	/**
	 * id, status and created_at start null with this constructor.
	 */
	public OfflineOrder(String url, String body) {
		this.url = url;
		this.body = body;
	}

	public OfflineOrder(String id, String url, String body, String status) {
		this(url, body);
		this.id = id;
		this.status = status;
	}

	public OfflineOrder(String id, String url, String body, String status, String created_at) {
		this(id, url, body, status);
		this.created_at = created_at;
	}

	public String getId() {
		return id;
	}

	public String getUrl() {
		return url;
	}

	public String getBody() {
		return body;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getCreated_at() {
		return created_at;
	}

	public void setCreated_at(String created_at) {
		this.created_at = created_at;
	}
}
