/*
 * Base for adapter rows, each storing the position where its own section begins.
 */
package in.teltevan.deliveryguy.Data.Model;

public abstract class AdapterBaseRow {
	
	public int sectionFirstPosition;
	
	public AdapterBaseRow(int sectionFirstPosition) {
		this.sectionFirstPosition = sectionFirstPosition;
	}
}
