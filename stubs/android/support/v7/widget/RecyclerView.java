// Stand-in for the support library's RecyclerView: a ListView that shows an Adapter's view holders.
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

public class RecyclerView extends ListView {
    public static final int NO_POSITION = -1;

    public RecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * This does nothing here, whereas the library uses the flag to skip full relayouts when the
     * adapter changes.
     */
    public void setHasFixedSize(boolean hasFixedSize) {
    }

    public void setLayoutManager(LayoutManager layout) {
        layout.recyclerView = this;
    }

    @Override
    public Adapter getAdapter() {
        return (Adapter) super.getAdapter();
    }

    public abstract static class ViewHolder {
        public final View itemView;

        public ViewHolder(View itemView) {
            this.itemView = itemView;
        }
    }

    public abstract static class Adapter<VH extends ViewHolder> extends BaseAdapter {
        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public abstract int getItemCount();

        @Override
        public int getCount() {
            return getItemCount();
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        @SuppressWarnings("unchecked")
        public View getView(int position, View convertView, ViewGroup parent) {
            VH holder;
            if (convertView == null) {
                // The view type here is always 0, while the library passes
                // getItemViewType(position).
                holder = onCreateViewHolder(parent, 0);
                holder.itemView.setTag(holder);
            } else {
                holder = (VH) convertView.getTag();
            }
            onBindViewHolder(holder, position);
            return holder.itemView;
        }
    }

    public abstract static class LayoutManager {
        RecyclerView recyclerView;
    }
}
