/*
 * Binds TransactionItem rows into a RecyclerView, with one inflated row per holder; the holder
 * caches its five text views so binding only sets text. Rows are shown in list order, and a day
 * heading appears whenever an item's date string differs from the one before, so the list should
 * be ordered by day.
 */
package com.galsavik.secureid.e;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galsavik.secureid.R;
import com.galsavik.secureid.api.TransactionItem;

import java.util.List;

/**
 * Rows of the transaction history. The list is the caller's, so items it adds show after
 * notifyDataSetChanged. The date line is shown only on the first row of each day.
 */
public class TransactionAdapter extends RecyclerView.Adapter<TransactionAdapter.ViewHolder> {

    private final List<TransactionItem> transactions;

    public TransactionAdapter(List<TransactionItem> transactions) {
        this.transactions = transactions;
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView dateView, rpNameView, typeView, statusView, timeView;

        ViewHolder(View view) {
            super(view);
            dateView = view.findViewById(R.id.txn_date);
            rpNameView = view.findViewById(R.id.txn_rp_name);
            typeView = view.findViewById(R.id.txn_type);
            statusView = view.findViewById(R.id.txn_status);
            timeView = view.findViewById(R.id.txn_time);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_transaction_history, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        TransactionItem item = transactions.get(position);
        // Compares only with the row above, not the whole list: for dates 03/01, 03/01, 03/02,
        // only rows 0 and 2 show the heading.
        boolean newDay = position == 0 || !item.getDate().equals(transactions.get(position - 1).getDate());
        holder.dateView.setVisibility(newDay ? View.VISIBLE : View.GONE);
        // The text is set even when the heading is hidden, so a recycled row never keeps another
        // item's date.
        holder.dateView.setText(item.getDate());
        holder.rpNameView.setText(item.getRpName());
        holder.typeView.setText(item.getRequestType());
        // Status and result code share one view; for example, status OK with code 0 shows as "OK
        // (0)".
        holder.statusView.setText(item.getTxnStatus() + " (" + item.getResultCode() + ")");
        holder.timeView.setText(item.getTimestamp());
    }

    @Override
    public int getItemCount() {
        return transactions.size();
    }
}
