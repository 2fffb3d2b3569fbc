/*
 * One line of an order, with a numeric id, a product name and a quantity kept as a String;
 * Serializable so it can be serialized inside an Order's item list.
 */
package in.teltevan.deliveryguy.Data.Model;

import java.io.Serializable;

public class OrderItem implements Serializable{
    private String quantity;
    private int id;
    private String product_name;

    public String getQuantity() {
        return quantity;
    }

    public int getId() {
        return id;
    }

    public String getProduct_name() {
        return product_name;
    }
}
