/*
 * Shows customers in a RecyclerView, one customer_row per entry with name, phone number and
 * pincode. ViewHolder finds the three TextViews once when a row is created; onBindViewHolder only
 * sets their text, so recycled rows are refilled without new lookups. The list is kept by
 * reference, so after adding a customer the owner must notify the adapter before the new row
 * appears.
 */
package in.teltevan.deliveryguy.Adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import in.teltevan.deliveryguy.Activity.CreateOrderActivity;
import in.teltevan.deliveryguy.Data.Model.Customer;
import in.teltevan.deliveryguy.R;

import java.util.ArrayList;

/**
 * Lists the customers queued for new orders: name, phone number and pincode.
 */
public class CustomerAdapter extends RecyclerView.Adapter<CustomerAdapter.ViewHolder> {

    private final ArrayList<Customer> customers;

    public CustomerAdapter(ArrayList<Customer> customers, CreateOrderActivity createOrderActivity) {
        this.customers = customers;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        /**
         * These are filled once per inflated row and reused each time the row is rebound to
         * another customer.
         */
        TextView mName, mNumber, mPincode;

        public ViewHolder(View v) {
            super(v);
            mName = v.findViewById(R.id.customer_name);
            mNumber = v.findViewById(R.id.customer_number);
            mPincode = v.findViewById(R.id.customer_pincode);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.customer_row, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Customer customer = customers.get(position);
        holder.mName.setText(customer.getConsumer_name());
        holder.mNumber.setText(customer.getConsumer_phonenumber());
        holder.mPincode.setText(customer.getPincode());
    }

    @Override
    public int getItemCount() {
        // The count follows the shared list's current size.
        return customers.size();
    }
}
