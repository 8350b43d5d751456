/*
 * Shows the saved BQItem profiles as a RecyclerView inside an AlertDialog, one row per item with
 * its name. The fragment passes the caller's list to BQTableAdapter and wraps the caller's
 * listener, so a row tap first dismisses the dialog and then reports that item through
 * deleteBQItem. Both values come only through the two-argument constructor and are not saved, so
 * after recreation the fragment has none and closes itself.
 */
package com.brarovex.speaker.trevolo.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brarovex.speaker.trevolo.R;
import com.brarovex.speaker.trevolo.dao.BQItem;

import java.util.List;

/**
 * Lists the saved hearing profiles so one can be picked for deletion. Tapping a row dismisses this
 * dialog first and then tells the listener, so the caller may show the same instance again.
 */
public class BQTableSelectDialogFragment extends DialogFragment {

    /**
     * Held as given, not copied; rows reflect the list as it stands when the adapter binds them.
     */
    private List<BQItem> bqItems;
    private BQTableAdapter.OnItemClickListener onItemClickListener;

    /** For the system's recreation of a shown dialog; without a listener onCreateDialog closes it. */
    public BQTableSelectDialogFragment() {
    }

    public BQTableSelectDialogFragment(List<BQItem> bqItems, BQTableAdapter.OnItemClickListener onItemClickListener) {
        this.bqItems = bqItems;
        this.onItemClickListener = onItemClickListener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A recreated fragment has lost its list and listener. Calling dismiss and returning a
        // plain Dialog still gives onCreateDialog a non-null result while the fragment goes away.
        if (onItemClickListener == null) {
            dismiss();
            return super.onCreateDialog(savedInstanceState);
        }
        // The RecyclerView is built in code and passed to setView, so the dialog body needs no
        // layout file; each row uses bq_table_select_item.
        RecyclerView recyclerView = new RecyclerView(requireContext());
        recyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));
        recyclerView.setAdapter(new BQTableAdapter(bqItems, new BQTableAdapter.OnItemClickListener() {
            @Override
            public void deleteBQItem(BQItem bqItem) {
                // The listener receives the very BQItem object from the list, not a copy.
                dismiss();
                onItemClickListener.deleteBQItem(bqItem);
            }
        }));
        return new AlertDialog.Builder(requireContext(), R.style.AlertDialogTheme)
                .setTitle(R.string.bq_table_select_title)
                .setView(recyclerView)
                .setNegativeButton(R.string.dialog_cancel_ble_disconnect, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                }).create();
    }

    /**
     * One row per item, showing its name; a tap on the row goes to the listener.
     */
    public static class BQTableAdapter extends RecyclerView.Adapter<BQTableAdapter.ViewHolder> {
        /**
         * Same list object the fragment received; getItemCount calls size() on it, so it must not
         * be null.
         */
        private List<BQItem> list;
        private OnItemClickListener onItemClickListener;

        public BQTableAdapter(List<BQItem> list, OnItemClickListener onItemClickListener) {
            this.list = list;
            this.onItemClickListener = onItemClickListener;
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.bq_table_select_item, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            // The item is read at bind time and captured by the click listener, so a recycled row
            // always reports the item it currently shows.
            BQItem bqItem = list.get(position);
            holder.textView.setText(bqItem.getName());
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onItemClickListener.deleteBQItem(bqItem);
                }
            });
        }

        @Override
        public int getItemCount() {
            return list.size();
        }

        public static class ViewHolder extends RecyclerView.ViewHolder {
            TextView textView;

            public ViewHolder(@NonNull View itemView) {
                super(itemView);
                // Looked up once per holder and reused on every bind.
                textView = itemView.findViewById(R.id.tx_bqName);
            }
        }

        /**
         * Single callback carrying the tapped item; the fragment wraps it and the adapter calls
         * it.
         */
        public interface OnItemClickListener {
            void deleteBQItem(BQItem bqItem);
        }
    }
}
