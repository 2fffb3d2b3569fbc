/*
 * Read-only login result holding role, username, auth token, id, name and the shift start and end
 * as raw strings, plus a team-lead flag.
 */
package in.teltevan.deliveryguy.Data.Model;

public class LoginData {
	String role;
	String shift_start_datetime;
	String username;
	String auth_token;
	String id;
	String shift_end_datetime;
	String dg_name;
    /**
     * Boxed, so is_teamlead() may return null, and unboxing that into a boolean would throw
     * NullPointerException.
     */
    Boolean is_teamlead;


    public String getRole() {
		return role;
	}

	public String getShift_start_datetime() {
		return shift_start_datetime;
	}

    public Boolean is_teamlead() {
        return is_teamlead;
    }

	public String getUsername() {
		return username;
	}

	public String getAuth_token() {
		return auth_token;
	}

	public String getId() {
		return id;
	}

	public String getShift_end_datetime() {
		return shift_end_datetime;
	}

	public String getDg_name() {
		return dg_name;
	}
}
