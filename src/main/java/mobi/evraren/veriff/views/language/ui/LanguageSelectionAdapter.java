/*
 * Binds LanguageItems to a RecyclerView. Each row shows a language name, in bold when its code
 * equals the selected code given at construction, and a tap reports that row's code through the
 * Listener. Rows are inflated from language_item, and name and code are looked up by position on
 * each bind.
 */
package mobi.evraren.veriff.views.language.ui;

import android.graphics.Typeface;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import mobi.evraren.veriff.R;
import mobi.evraren.veriff.views.language.LanguageItems;

public class LanguageSelectionAdapter extends RecyclerView.Adapter<LanguageSelectionAdapter.ItemViewHolder> {

    private LanguageItems items;
    private Listener listener;
    private String selectedCode;

    public LanguageSelectionAdapter(@NonNull LanguageItems items, @NonNull String selectedCode, @NonNull Listener listener) {
        this.items = items;
        this.listener = listener;
        this.selectedCode = selectedCode;
    }

    @Override
    @NonNull
    public ItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.language_item, parent, false);
        return new ItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ItemViewHolder holder, final int position) {
        holder.label.setText(items.getValueAt(position));

        // selectedCode is the receiver, so a null code from getCodeAt simply yields false, while a
        // null selectedCode would throw.
        if (selectedCode.equals(items.getCodeAt(position))) {
            // The typeface is set in both branches because a recycled holder keeps the style from
            // its previous bind.
            holder.label.setTypeface(null, Typeface.BOLD);
        } else {
            holder.label.setTypeface(null, Typeface.NORMAL);
        }

        // A new listener is set on each bind and captures this position. The tap reads the code at
        // that position, which stays correct because the LanguageItems arrays are only assigned in
        // its constructor.
        holder.label.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                listener.onItemClicked(items.getCodeAt(position));
            }

        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Finds the label once when the holder is created, so binds reuse it without another lookup.
     */
    class ItemViewHolder extends RecyclerView.ViewHolder {

        private TextView label;

        ItemViewHolder(View view) {
            super(view);
            label = (TextView) view.findViewById(R.id.lang_label);
        }

    }

    public interface Listener {
        void onItemClicked(String code);
    }
}
