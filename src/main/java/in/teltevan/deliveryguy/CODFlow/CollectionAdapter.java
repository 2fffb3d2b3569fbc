/*
 * Binds cash-collection entries from CollectionFragment's list into read-only cards. The adapter
 * reads orders_list by reference, so the rows update only when the fragment clears and refills
 * that list and then calls notifyDataSetChanged. The fragment is used here only as a source of a
 * Context for date formatting.
 */
package in.teltevan.deliveryguy.CODFlow;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;

import in.teltevan.deliveryguy.Data.DataManager;
import in.teltevan.deliveryguy.R;

import java.util.List;

public class CollectionAdapter extends RecyclerView.Adapter<CollectionAdapter.ViewHolder> {
    private static final String TAG = "CollectionAdapter";

    /**
     * The same list instance the fragment fills; the constructor stores the reference and does not
     * copy it.
     */
    List<CODModelSelectOrder> orders_list;
    public CollectionFragment collectionFragment;

    public CollectionAdapter(List<CODModelSelectOrder> orders_list, CollectionFragment collectionFragment) {
        this.collectionFragment = collectionFragment;
        this.orders_list = orders_list;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        TextView mFrom, mVendor, mTime, mAmount, mId;
        CheckBox mCheckbox;
        View mView;

        /**
         * Each view is looked up on itemView, the view passed to super; mFrom is bound to the
         * mTransactionType id.
         */
        public ViewHolder(View v) {
            super(v);
            mFrom = itemView.findViewById(R.id.mTransactionType);
            mVendor= itemView.findViewById(R.id.mVendor);
            mTime= itemView.findViewById(R.id.mTime);
            mAmount = itemView.findViewById(R.id.mAmount);

            mId = itemView.findViewById(R.id.mId);
            mCheckbox = itemView.findViewById( R.id.mCheckbox);
            mView = itemView.findViewById(R.id.mView);
        }
    }

    @Override
    public CollectionAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.cod_card_view_for_order, parent, false);
        ViewHolder vh = new ViewHolder(v);
        return vh;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        CODModelSelectOrder collection_data = orders_list.get(position);

        // The amount's string form gets an "rs" suffix.
        holder.mAmount.setText(collection_data.getAmount()+"rs");
        holder.mFrom.setText(collection_data.getFrom().trim());

        // A row with no time gets an empty string, so a recycled row does not keep an earlier
        // date.
        if(collection_data.getTime() != null) {
            holder.mTime.setText(DataManager.getInstance(collectionFragment.getContext()).formatDate(collection_data.getTime()));
        } else {
            holder.mTime.setText("");
        }

        // Vendor and id are shown or hidden together, and only a row with a vendor shows them.
        if (collection_data.getVendor() != null) {
            holder.mVendor.setVisibility(View.VISIBLE);
            holder.mId.setVisibility(View.VISIBLE);

            holder.mVendor.setText(collection_data.getVendor());
            holder.mId.setText(collection_data.getId());
            holder.mTime.setPadding(0,0,0,0);
        } else {
            holder.mVendor.setVisibility(View.GONE);
            holder.mId.setVisibility(View.GONE);

            // Padding is set in both branches, so a recycled row that later gets a vendor loses
            // this padding.
            holder.mTime.setPadding(10,0,0,10);
        }

        // The card layout has a checkbox, but this list offers no selection, so the checkbox is
        // hidden on every bind and the card gets a left inset instead.
        holder.mCheckbox.setVisibility(View.GONE);
        holder.mView.setPadding(10,0,0,0);
    }

    @Override
    public int getItemCount() {
        return orders_list.size();
    }
}
