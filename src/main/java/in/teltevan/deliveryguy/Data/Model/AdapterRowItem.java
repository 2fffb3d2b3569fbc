/*
 * A row that carries one GridOrder together with the section start position it passes up to
 * AdapterBaseRow.
 */
package in.teltevan.deliveryguy.Data.Model;

public class AdapterRowItem extends AdapterBaseRow{
	GridOrder order;
	
	public AdapterRowItem(GridOrder order, int firstSectionPosition) {
		super(firstSectionPosition);
		this.order = order;
	}

	public GridOrder getOrder() {
		return order;
	}

	public void setOrder(GridOrder order) {
		this.order = order;
	}
}
