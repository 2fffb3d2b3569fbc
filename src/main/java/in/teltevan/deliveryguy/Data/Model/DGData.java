/*
 * Read-only pair of a name and an id, both strings, exposed only through getters.
 */
package in.teltevan.deliveryguy.Data.Model;

public class DGData {
	String dg_name;
	String dg_id;
	public String getDg_name() {
		return dg_name;
	}
	public String getDg_id() {
		return dg_id;
	}
	
}
