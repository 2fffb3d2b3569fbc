/*
 * Binds each Transaction in the given list to a history card showing amount, type, formatted date,
 * a colored status and a salary deduction line. The list is held by reference and read on every
 * count and bind. The fragment supplies the Context used for date formatting and colors. Status
 * matching ignores case, and any status other than the three known ones gets the same color as
 * INITIATED.
 */
package in.teltevan.deliveryguy.CODFlow;

import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import in.teltevan.deliveryguy.CODFlow.TransactionHistoryModel.Transaction;
import in.teltevan.deliveryguy.Data.DataManager;
import in.teltevan.deliveryguy.R;

import java.util.List;

public class TransactionHistoryAdapter extends RecyclerView.Adapter<TransactionHistoryAdapter.ViewHolder> {
    private static final String TAG = "TransactionHistoryAdapter";

    private static final String INITIATED="INITIATED";
    private static final String VERIFIED ="VERIFIED";
    private static final String DECLINED ="DECLINED";
    public TransactionHistoryFragment transactionHistoryFragment;
    /**
     * Held by reference, not copied, so changes made by the caller show only after the caller
     * notifies the adapter.
     */
    List<Transaction> orders_list;

    public TransactionHistoryAdapter(List<Transaction> orders_list, TransactionHistoryFragment transactionHistoryFragment) {
        this.transactionHistoryFragment = transactionHistoryFragment;
        this.orders_list = orders_list;
    }

    @Override
    public int getItemCount() {
        return orders_list.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_view_for_transaction_history, parent, false);
        ViewHolder viewHolder = new ViewHolder(view);
        return viewHolder;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        /**
         * These initializers run after super(v) returns, so itemView is already set, and the views
         * are looked up once per holder.
         */
        TextView mTransactionType = itemView.findViewById(R.id.mTransactionType);
        TextView mTime = itemView.findViewById(R.id.mTime);
        TextView mAmount = itemView.findViewById(R.id.mAmount);
        TextView mStatus = itemView.findViewById(R.id.mStatus);
        TextView mDeductedAmount = itemView.findViewById(R.id.mDeductedAmount);

        public ViewHolder(View v) {
            super(v);
        }
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Transaction transaction = orders_list.get(position);
        holder.mAmount.setText(transaction.getCod_amount() + "rs");
        holder.mTransactionType.setText(transaction.getTransaction_type());
        // A null date sets an empty string, so a recycled card never keeps the date of an earlier
        // row.
        if(transaction.getDate()!=null){
            holder.mTime.setText(DataManager.getInstance(transactionHistoryFragment.getContext()).formatDate(transaction.getDate()));
        }else{
            holder.mTime.setText("");
        }

        holder.mStatus.setText(transaction.getTransaction_status());
        // Example: "verified" matches VERIFIED and gets buttonGreen, while an unlisted status such
        // as "PENDING" falls to vendor_background.
        if(transaction.getTransaction_status().equalsIgnoreCase(INITIATED)){
            holder.mStatus.setBackgroundColor(ContextCompat.getColor(transactionHistoryFragment.getContext(),R.color.vendor_background));
        }
        else if(transaction.getTransaction_status().equalsIgnoreCase(VERIFIED)){
            holder.mStatus.setBackgroundColor(ContextCompat.getColor(transactionHistoryFragment.getContext(),R.color.buttonGreen));
        }
        else if(transaction.getTransaction_status().equalsIgnoreCase(DECLINED)){
            holder.mStatus.setBackgroundColor(ContextCompat.getColor(transactionHistoryFragment.getContext(),R.color.internetError));
        }else {
            holder.mStatus.setBackgroundColor(ContextCompat.getColor(transactionHistoryFragment.getContext(), R.color.vendor_background));
        }
        double salaryDeduction = transaction.getSalary_deduction();
        // Only positive deductions are shown: 150.0 gives "150.0rs to be deducted". The empty text
        // in the else branch clears any value left on a recycled card.
        if(salaryDeduction>0){
            holder.mDeductedAmount.setText(salaryDeduction+"rs to be deducted");
        }else{
            holder.mDeductedAmount.setText("");
        }
    }
}
