/*
 * Shows a list of OrderItem objects in an AdapterView, one order_item_row per item with its
 * product name and quantity. The list is kept by reference, so changes to it appear after the
 * owner calls notifyDataSetChanged.
 */
package in.teltevan.deliveryguy.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import in.teltevan.deliveryguy.Data.Model.OrderItem;
import in.teltevan.deliveryguy.R;

import java.util.ArrayList;

/**
 * One row per order item: product name and quantity.
 */
public class CustomListAdapter extends BaseAdapter {

    private final Context context;
    private final ArrayList<OrderItem> items;

    public CustomListAdapter(Context context, ArrayList<OrderItem> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row id comes from the item's own id, not its position.
        return items.get(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A row is inflated only when there is no recycled view. The parent supplies layout params
        // while attach is false, so the AdapterView adds the row itself.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.order_item_row, parent, false);
        }
        OrderItem item = items.get(position);
        ((TextView) convertView.findViewById(R.id.product_name)).setText(item.getProduct_name());
        ((TextView) convertView.findViewById(R.id.quantity)).setText(item.getQuantity());
        return convertView;
    }
}
