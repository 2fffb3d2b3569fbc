/*
 * Shows orders as a selectable grid and drives the screen's contextual action mode and action
 * buttons from the current selection. Binding colors each cell from its selection state, its
 * status and whether the signed-in user holds the order's pickup or delivery number. Tapping a
 * cell toggles it in two paired selection lists, opens the action mode on the first pick and ends
 * it when the last one is removed. While orders are selected, the host activity's pickup,
 * attempted and report buttons are cut down to what every selected order allows. Closing the
 * action mode clears the selection and hides the button layout.
 */
package in.teltevan.deliveryguy.Adapter;

import android.content.Intent;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import in.teltevan.deliveryguy.Activity.BaseActivity;
import in.teltevan.deliveryguy.Activity.GridActivity2;
import in.teltevan.deliveryguy.Activity.TransferActivity;
import in.teltevan.deliveryguy.Data.DataManager;
import in.teltevan.deliveryguy.Data.Model.GridOrder;
import in.teltevan.deliveryguy.R;

import java.util.ArrayList;
import java.util.List;

public class SimpleAdapter extends RecyclerView.Adapter<SimpleAdapter.SimpleViewHolder> {

    /**
     * Backs binding and the item count.
     */
    private List<GridOrder> orders;
    /**
     * Read only by clicks, looked up by adapter position, so it must match orders index for index
     * for a tap to toggle the order drawn in that cell.
     */
    private List<GridOrder> ordersPosition;
    public ActionMode mActionMode;
    /**
     * Order ids of the selection; these drive the highlight in binding, the title count and the
     * ids sent for transfer. Kept in step with selectedGridOrders, which holds the same orders as
     * objects for the button rules.
     */
    public ArrayList<String> selectedOrders;
    ArrayList<GridOrder> selectedGridOrders;
    /**
     * True from the first selection until the mode is destroyed; it stops a second action mode
     * from starting while one is open.
     */
    boolean actionModeVisible;
    GridActivity2 gridActivity;
    private int mCurrentItemId=0;
    /**
     * Compared with the trimmed pickup and delivery numbers of each order; it is not trimmed
     * itself.
     */
    String username;

    public SimpleAdapter(GridActivity2 gridActivity, List<GridOrder> orders, List<GridOrder> ordersPosition,String username) {
        this.gridActivity = gridActivity;
        this.orders = orders;
        selectedOrders=new ArrayList<>();
        selectedGridOrders=new ArrayList<>();
        actionModeVisible=false;
        this.ordersPosition=ordersPosition;
        this.username=username;
    }


    @Override
    public SimpleViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {

        final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item, parent, false);

        return new SimpleViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final SimpleViewHolder holder, final int position) {

        GridOrder o=orders.get(position);
        String order_id=o.getOrder_id();

        // A selected cell is always drawn highlighted with white text, whatever its status; the
        // rules below apply only to unselected cells.
        if (selectedOrders.contains(order_id)){
            holder.grid_item.setBackgroundColor(ContextCompat.getColor(gridActivity.getApplicationContext(),
                    R.color.grid_item_selector));
            holder.customer.setTextColor(ContextCompat.getColor(gridActivity.getApplicationContext(),
                    R.color.whiteBackground));
            holder.id.setTextColor(ContextCompat.getColor(gridActivity.getApplicationContext(),
                    R.color.whiteBackground));
        }
        else{
            // A queued order whose delivery number is the user's is greyed out. The null check
            // short-circuits before trim, so an order without a delivery number falls to the plain
            // style.
            if (isDeliveryGuyAssigned(o)&&o.getStatus().equals("QUEUED")&&
                    username.equals(o.getDeliveryguy_number().trim())){

                holder.grid_item.setBackgroundColor(ContextCompat.getColor(gridActivity.getApplicationContext(),
                        R.color.disableButton));
                holder.customer.setTextColor(ContextCompat.getColor(gridActivity.getApplicationContext(),
                        R.color.greyBackground));
                holder.id.setTextColor(ContextCompat.getColor(gridActivity.getApplicationContext(),
                        R.color.greyBackground));
            }
            else {

                holder.grid_item.setBackgroundColor(ContextCompat.getColor(gridActivity.getApplicationContext(),
                        R.color.whiteBackground));
                holder.customer.setTextColor(ContextCompat.getColor(gridActivity.getApplicationContext(),
                        R.color.text_secondary));
                holder.id.setTextColor(ContextCompat.getColor(gridActivity.getApplicationContext(),
                        R.color.text_secondary));
            }

            // Runs after the branch above and overrides it: when the user holds both the pickup
            // and the delivery number of a queued order, the cell goes back to plain white.
            // Example: a queued order with the user as delivery guy only stays grey; with the user
            // as both, it ends white.
            if (isDeliveryGuyAssigned(o)&&isPickUpGuyAssigned(o)&&o.getStatus().equals("QUEUED")&&
                    username.equals(o.getDeliveryguy_number().trim())&&
                    username.equals(o.getPickupguy_number().trim())){
                holder.grid_item.setBackgroundColor(ContextCompat.getColor(gridActivity.getApplicationContext(),
                        R.color.whiteBackground));
                holder.customer.setTextColor(ContextCompat.getColor(gridActivity.getApplicationContext(),
                        R.color.text_secondary));
                holder.id.setTextColor(ContextCompat.getColor(gridActivity.getApplicationContext(),
                        R.color.text_secondary));
            }
        }

        if (o.is_reported()){
            holder.reportedIcon.setVisibility(View.VISIBLE);
        }
        else{
            holder.reportedIcon.setVisibility(View.GONE);
        }

        // Spaces become non-breaking spaces, so the TextView does not wrap a name or id at a
        // space.
        holder.customer.setText(orders.get(position).getCustomer_name().replace(" ","\u00a0"));
        holder.id.setText(orders.get(position).getOrder_id().replace(" ","\u00a0"));

    }

    @Override
    public int getItemCount() {
        return orders.size();
    }

    public class SimpleViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{

        public final TextView customer;

        public final TextView id;

        LinearLayout grid_item;
        ImageView reportedIcon;

        public SimpleViewHolder(final View view) {
            super(view);

            customer= view.findViewById(R.id.customer_name);
            id= view.findViewById(R.id.order_id);

            grid_item= view.findViewById(R.id.grid_item);
            reportedIcon= view.findViewById(R.id.reported_icon);

            itemView.setOnClickListener(this);
        }


        @Override
        public void onClick(View v) {

            // getAdapterPosition returns -1 (RecyclerView.NO_POSITION) when the holder has no
            // current position, such as during a pending layout after a data change; such taps are
            // ignored.
            if (getAdapterPosition()>-1){

                GridOrder o=ordersPosition.get(getAdapterPosition());

                    // Toggles by order id, and the same order is removed from or added to
                    // selectedGridOrders so both lists stay paired.
                    if (selectedOrders.contains(o.getOrder_id())) {
                        selectedOrders.remove(o.getOrder_id());
                        selectedGridOrders.remove(o);
                    } else {
                        selectedOrders.add(o.getOrder_id());
                        selectedGridOrders.add(o);
                    }

                    // Only the first selection opens the action mode; its callback sets the title
                    // and shows the button layout.
                    if (selectedOrders.size() == 1 && actionModeVisible == false) {

                        mActionMode = gridActivity.startActionMode(new ActionBarCallBack());

                        actionModeVisible = true;

                    }
                    if (actionModeVisible)
                        mActionMode.setTitle(selectedOrders.size() + " Selected");

                    // Removing the last selection finishes the mode, and onDestroyActionMode then
                    // clears both lists and hides the buttons.
                    if (selectedOrders.size() == 0) {
                        mActionMode.finish();
                        actionModeVisible = false;

                    }

                    //Handle Cases
                    if (selectedGridOrders.size() > 0) {

                        // Every button starts shown with the short report image, and then each
                        // selected order may hide some. Nothing in the loop shows a button again,
                        // so the result is what all selected orders allow together. Example: one
                        // queued order where the user is only the delivery guy hides pickup and
                        // attempted. Adding an in-transit order where the user is the delivery guy
                        // changes nothing more, leaving only the long report button.
                        gridActivity.pickup.setVisibility(View.VISIBLE);
                        gridActivity.attempted.setVisibility(View.VISIBLE);
                        gridActivity.report.setVisibility(View.VISIBLE);
                        gridActivity.setImage(gridActivity.report, R.drawable.report_button);


                        for (int k = 0; k < selectedGridOrders.size(); k++) {

                            // Each order takes only its first matching branch; an order matching
                            // none leaves the buttons as they are.
                            GridOrder g = selectedGridOrders.get(k);

                            //selected order has both delivery guy and pickup guy assigned

                            if (isDeliveryGuyAssigned(g) && isPickUpGuyAssigned(g) && g.getStatus().equals("QUEUED") &&
                                    username.equals(g.getDeliveryguy_number().trim()) &&
                                    !username.equals(g.getPickupguy_number().trim())) {

                                // Queued with a different pickup holder: only report stays
                                // visible, and it takes the long image.
                                gridActivity.pickup.setVisibility(View.GONE);
                                gridActivity.attempted.setVisibility(View.GONE);
                                gridActivity.setImage(gridActivity.report, R.drawable.report_button_long);

                            } else if (isDeliveryGuyAssigned(g) && !isPickUpGuyAssigned(g) && g.getStatus().equals("QUEUED") &&
                                    username.equals(g.getDeliveryguy_number().trim())) {

                                // Queued with no pickup number: the same reduction as the branch
                                // above.
                                gridActivity.pickup.setVisibility(View.GONE);
                                gridActivity.attempted.setVisibility(View.GONE);
                                gridActivity.setImage(gridActivity.report, R.drawable.report_button_long);

                            } else if (isDeliveryGuyAssigned(g) && g.getStatus().equals("INTRANSIT") &&
                                    username.equals(g.getDeliveryguy_number().trim())) {

                                // In transit with the user as delivery guy: only attempted is
                                // hidden, and pickup stays unless another order hid it.
                                gridActivity.attempted.setVisibility(View.GONE);

                            } else if (isPickUpGuyAssigned(g) && g.getStatus().equals("INTRANSIT") &&
                                    username.equals(g.getPickupguy_number().trim())) {

                                // In transit with the user as pickup holder: pickup and attempted
                                // go, and report takes the long image.
                                gridActivity.pickup.setVisibility(View.GONE);
                                gridActivity.attempted.setVisibility(View.GONE);
                                gridActivity.report.setVisibility(View.VISIBLE);
                                gridActivity.setImage(gridActivity.report, R.drawable.report_button_long);

                            } else if (isDeliveryGuyAssigned(g) && g.getStatus().equals("OUTFORDELIVERY") &&
                                    username.equals(g.getDeliveryguy_number().trim())) {


                                // Out for delivery with the user as delivery guy: the same
                                // reduction as the in-transit pickup case.
                                gridActivity.pickup.setVisibility(View.GONE);
                                gridActivity.attempted.setVisibility(View.GONE);
                                gridActivity.report.setVisibility(View.VISIBLE);
                                gridActivity.setImage(gridActivity.report, R.drawable.report_button_long);


                            }


                        }
                    }

            // Rebinds every cell so the highlight colors follow the new selection.
            notifyDataSetChanged();
            }
        }
    }

    /**
     * Callback for the selection's action mode; it shares the adapter's selection lists and the
     * host activity's button layout.
     */
    class ActionBarCallBack implements ActionMode.Callback {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {

            mode.setTitle(selectedOrders.size() + " Selected");

            gridActivity.buttonLayout.setVisibility(View.VISIBLE);


            // Returning true lets the action mode start; false would cancel it.
            return true;


        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {

            // The transfer menu is inflated only when the stored is_teamlead flag is true, so
            // other users get a mode with a title and no menu items.
            if (DataManager.getInstance(gridActivity.getApplicationContext()
            ).readBoolean("is_teamlead"))
            mode.getMenuInflater().inflate(R.menu.contextual_menu, menu);


            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {


            // Sends the selected ids as the order_ids extra and starts the transfer screen for a
            // result under TRANSFER_CODE, which the grid activity receives. Returns true for this
            // item so it counts as handled; any other item returns false.
            if (item.getItemId()==R.id.action_transfer){
                if (selectedOrders.size()>0){
                    Intent intent=new Intent(gridActivity, TransferActivity.class);
                    intent.putStringArrayListExtra("order_ids",selectedOrders);
                    gridActivity.startActivityForResult(intent, GridActivity2.TRANSFER_CODE);
                }
                else{
                    String msg="please select some orders first";
                    gridActivity.showMessage(msg, BaseActivity.FAIL);
                }
                return true;
            }
            return false;
        }

        @Override
        public void onDestroyActionMode(android.view.ActionMode mode) {
            // Both lists are cleared, so the next selection's button rules see only its own orders.
            selectedOrders.clear();
            selectedGridOrders.clear();
            // Reset so the next first selection opens a new action mode.
            actionModeVisible=false;

            gridActivity.buttonLayout.setVisibility(View.GONE);

            // Redraws all cells without the selection highlight.
            notifyDataSetChanged();




        }
    }


    /**
     * Any non-null delivery number counts as assigned. The binding and button rules call this
     * before trimming the number, which keeps trim off null.
     */
    boolean isDeliveryGuyAssigned(GridOrder g){


        return (g.getDeliveryguy_number()!=null);

    }

    /**
     * The same test for the pickup number.
     */
    boolean isPickUpGuyAssigned(GridOrder g){


        return (g.getPickupguy_number()!=null);

    }
}
