/*
 * Binds selectable cash-on-delivery order cards for SelectOrder and turns the checked cards into
 * the next step, either a transfer to a TL or a bank deposit. Checking a box adds the order to
 * selectedOrders; the first selection starts a contextual action mode whose title tracks the
 * count, and emptying the selection finishes that mode. onDestroyActionMode clears the selection
 * and rebinds every row, and onBindViewHolder sets each box from selectedOrders, so boxes and
 * selection stay in step. Pressing next sums the selected amounts and collects their ids into an
 * intent for SelectTL or BankDeposit, chosen by select_order_for_transfer.
 */
package in.teltevan.deliveryguy.CODFlow;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import in.teltevan.deliveryguy.Activity.BaseActivity;
import in.teltevan.deliveryguy.Data.DataManager;
import in.teltevan.deliveryguy.R;

import java.util.ArrayList;
import java.util.List;

public class OrderAdapter extends RecyclerView.Adapter<OrderAdapter.ViewHolder> {
    private static final String TAG = OrderAdapter.class.getSimpleName();
    List<CODModelSelectOrder> orders_list;
    /**
     * Orders currently checked; contains and remove match by CODModelSelectOrder equality, and the
     * list is emptied only by unchecking or in onDestroyActionMode.
     */
    List<CODModelSelectOrder> selectedOrders;
    /**
     * Static, so it is shared by every OrderAdapter instance; it is assigned when the first order
     * is checked.
     */
    public static ActionMode mActionMode;
    public SelectOrder selectOrderActivity;
    /**
     * True sends the selection on to SelectTL, false to BankDeposit.
     */
    boolean select_order_for_transfer;

    public OrderAdapter(List<CODModelSelectOrder> orders_list, SelectOrder selectOrderActivity, boolean select_order_for_transfer) {
        this.selectOrderActivity = selectOrderActivity;
        this.orders_list = orders_list;
        this.select_order_for_transfer = select_order_for_transfer;
        selectedOrders = new ArrayList<>();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.cod_card_view_for_order, parent, false);
        ViewHolder viewHolder = new ViewHolder(view);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        CODModelSelectOrder order_obj = orders_list.get(position);
        // The amount is followed directly by rs, with no space.
        holder.mAmount.setText(order_obj.getAmount() + "rs");
        holder.mFrom.setText(order_obj.getFrom());
        if (order_obj.getTime() != null) {
            holder.mTime.setText(DataManager.getInstance(selectOrderActivity.getApplicationContext()).formatDate(order_obj.getTime()));
        } else {
            holder.mTime.setText("");
        }
        // Rows with a vendor show the vendor and the id and drop the time padding; rows without a
        // vendor hide both and pad the time by 10 px on the left and bottom.
        if (order_obj.getVendor() != null) {
            holder.mVendor.setVisibility(View.VISIBLE);
            holder.mId.setVisibility(View.VISIBLE);
            holder.mVendor.setText(order_obj.getVendor());
            holder.mId.setText(order_obj.getId());
            holder.mTime.setPadding(0, 0, 0, 0);
        } else {
            holder.mVendor.setVisibility(View.GONE);
            holder.mId.setVisibility(View.GONE);
            holder.mTime.setPadding(10, 0, 0, 10);
        }
        // The box shows whether this row's order is selected, so a recycled view does not keep the
        // check of the order it showed before.
        holder.mCheckbox.setChecked(selectedOrders.contains(order_obj));
    }

    @Override
    public int getItemCount() {
        return orders_list.size();
    }

    class ActionBarCallBack implements ActionMode.Callback {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // Inflates the next action; returning true lets the mode start.
            mode.getMenuInflater().inflate(R.menu.contextual_next, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false means the menu is not changed after creation.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            switch (item.getItemId()) {
                case R.id.action_next:
                    Log.d(TAG, "next pressed");
                    // With an empty selection, next does nothing.
                    if (selectedOrders.size() > 0) {
                        if (select_order_for_transfer) {
                            if (selectOrderActivity.isConnectedToInternet()) {
                                // Sums the amounts and collects one id per order; for example,
                                // orders of 100 and 250.5 give a total_cod_amount of 350.5 and two
                                // ids.
                                double total_cod_amount = 0;
                                ArrayList<String> order_ids = new ArrayList<>();
                                for (int i = 0; i < selectedOrders.size(); i++) {
                                    total_cod_amount = total_cod_amount + selectedOrders.get(i).getAmount();
                                    order_ids.add(selectedOrders.get(i).getId());
                                }
                                Intent intent = new Intent(selectOrderActivity, SelectTL.class);
                                intent.putStringArrayListExtra("order_ids", order_ids);
                                intent.putExtra("total_cod_amount", total_cod_amount);
                                // Started from the activity so that SelectOrder receives the
                                // result under SELECT_TL_CODE.
                                selectOrderActivity.startActivityForResult(intent, BaseActivity.SELECT_TL_CODE);
                            } else {
                                if (selectOrderActivity != null) {
                                    selectOrderActivity.showToastMessageForNoInternet();
                                }
                            }
                        } else {
                            // A selected order that carries a getIds list contributes all of those
                            // ids, and any other order contributes its single id; amounts are
                            // summed once per selected order, so a grouped entry with three ids
                            // and amount 600 adds three ids and 600.
                            double total_cod_amount = 0;
                            ArrayList<String> order_ids = new ArrayList<>();
                            for (int i = 0; i < selectedOrders.size(); i++) {
                                CODModelSelectOrder selectedOrder = selectedOrders.get(i);
                                if (selectedOrder.getIds() != null) {
                                    order_ids.addAll(selectedOrder.getIds());
                                } else {
                                    order_ids.add(selectedOrder.getId());
                                }
                                total_cod_amount = total_cod_amount + selectedOrders.get(i).getAmount();
                            }
                            Intent intent = new Intent(selectOrderActivity, BankDeposit.class);
                            intent.putStringArrayListExtra("order_ids", order_ids);
                            intent.putExtra("total_cod_amount", total_cod_amount);
                            selectOrderActivity.startActivityForResult(intent, BaseActivity.BANK_DEPOSIT);
                        }
                    }
                    break;
            }
            // Returns false for every item, including next.
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Runs when the mode ends, either after the last uncheck or when the user closes it;
            // clearing the selection and rebinding unticks every visible box, and the guard in
            // onCheckedChanged ignores those unticks.
            selectedOrders.clear();
            notifyDataSetChanged();
        }
    }


    public class ViewHolder extends RecyclerView.ViewHolder {
        TextView mTime;
        TextView mAmount, mFrom;
        TextView mId;
        TextView mVendor;
        CheckBox mCheckbox;

        public ViewHolder(final View v) {
            super(v);
            mFrom = itemView.findViewById(R.id.mTransactionType);
            mVendor = itemView.findViewById(R.id.mVendor);
            mTime = itemView.findViewById(R.id.mTime);
            mAmount = itemView.findViewById(R.id.mAmount);
            mId = itemView.findViewById(R.id.mId);
            mCheckbox = itemView.findViewById(R.id.mCheckbox);

            // A tap anywhere on the card flips the box, which then fires the checked-change
            // listener below.
            v.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (mCheckbox.isChecked()) {
                        mCheckbox.setChecked(false);
                    } else {
                        mCheckbox.setChecked(true);
                    }
                }
            });
            mCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView,
                                             boolean isChecked) {
                    // The order is looked up by the holder's current adapter position at the
                    // moment the change fires.
                    CODModelSelectOrder order_obj = orders_list.get(getAdapterPosition());
                    // A box set to what the selection already holds, as a rebind does, changes
                    // nothing.
                    if (isChecked == selectedOrders.contains(order_obj)) {
                        return;
                    }
                    if (isChecked) {
                        selectedOrders.add(order_obj);
                        // The first selection starts the action mode on the activity and keeps it
                        // in the static mActionMode; later selections only retitle it, for example
                        // to 3 Selected.
                        if (selectedOrders.size() == 1) {
                            mActionMode = selectOrderActivity.startActionMode(new ActionBarCallBack());
                            mActionMode.setTitle(selectedOrders.size() + " Selected");
                        }
                        if (selectedOrders.size() > 1) {
                            if (mActionMode != null)
                                mActionMode.setTitle(selectedOrders.size() + " Selected");
                        }
                    } else {
                        // Removes the order, then finishes the mode when none are left, which
                        // clears the selection through onDestroyActionMode; otherwise it retitles
                        // the mode with the new count.
                        if (selectedOrders.size() > 0) {
                            selectedOrders.remove(order_obj);
                        }
                        if (selectedOrders.size() == 0) {
                            mActionMode.finish();
                        }
                        if (selectedOrders.size() != 0) {
                            mActionMode.setTitle(selectedOrders.size() + " Selected");
                        }
                    }
                }
            });
        }
    }


}
