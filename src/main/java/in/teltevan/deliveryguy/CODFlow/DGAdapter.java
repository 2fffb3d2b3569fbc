/*
 * Shows one card per delivery person with their name and COD amount, read directly from the
 * DGSummaryData list it was given.
 */
package in.teltevan.deliveryguy.CODFlow;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import in.teltevan.deliveryguy.CODFlow.DGSummaryModel.DGSummaryData;
import in.teltevan.deliveryguy.R;

import java.util.List;

public class DGAdapter extends RecyclerView.Adapter<DGAdapter.ViewHolder> {
    private static final String TAG = "DGAdapter";

    /**
     * Held by reference, so whoever owns the list must notify this adapter after changing it.
     */
    List<DGSummaryData> dg_list;

    public DGAdapter(List<DGSummaryData> dg_list) {
        this.dg_list = dg_list;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        TextView mName, mAmount;

        public ViewHolder(View v) {
            super(v);
            mName = itemView.findViewById(R.id.mName);
            mAmount = itemView.findViewById(R.id.mAmount);
        }
    }

    @Override
    public DGAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.card_view_for_dg_summary, parent, false);
        ViewHolder vh = new ViewHolder(v);
        return vh;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Binds the item at this position straight from the list, with no filtering or sorting.
        DGSummaryData dg_data = dg_list.get(position);

        holder.mName.setText(dg_data.getDg_name());
        // The amount gets an "rs" suffix; no rounding or formatting is applied here.
        holder.mAmount.setText(dg_data.getCod_amount()+"rs");
    }

    @Override
    public int getItemCount() {
        return dg_list.size();
    }
}
