/*
 * Generic RecyclerView adapter base that keeps a list of items and leaves layouts, holder creation
 * and item replacement to subclasses. The view type passed to onCreateViewHolder is used as the
 * layout resource id, and binding hands each holder that is an ItemHolder its model and position.
 * Every data change, including updateItem, triggers a full notifyDataSetChanged rather than a
 * per-item notice.
 */
package cn.welnonex.dns.client.self.ui;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

/**
 * 继承它以处理数据
 */
public abstract class ListAdapter<T> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    protected ArrayList<T> items;

    protected Context context;
    protected LayoutInflater inflater;
    protected ViewGroup parent;

    public ListAdapter(Context context) {
        this.context = context;
        inflater = LayoutInflater.from(context);
    }

    public final void setItems(ArrayList<T> _list) {
        // The list is kept by reference, so later edits to the caller's list show up after the
        // next notify.
        items = _list;
        // notify the adapter's observers that the data changed
        notifyDataSetChanged();
    }

    public final int indexOfItem(T item) {
        if (items != null) {
            return items.indexOf(item);
        }
        return -1;
    }

    public final void updateItem(T itemNew) {
        // The old item is found with equals, so for the config beans a new object with the same
        // sig locates the old one; replaceItem's return value is ignored.
        T itemOld = indexOfItem(itemNew) < 0 ? null : items.get(indexOfItem(itemNew));
        if (itemOld != null) {
            replaceItem(itemOld, itemNew);
        }

        notifyDataSetChanged();
    }

    public T getItem(int position) {
        // Out-of-range positions and a missing list give null instead of throwing, and
        // onBindViewHolder passes that null on to bind.
        if (items == null || items.size() <= position || position < 0) {
            return null;
        }
        return items.get(position);
    }

    /**
     * 使用itemViewType作为layoutId.
     *
     * @param viewType
     * @return
     */
    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent_, int viewType) {
        if (parent == null) {
            // Only the first parent seen is kept.
            parent = parent_;
        }
        return createHolder(viewType, inflater.inflate(getLayoutRes(viewType), parent_, false));
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder_, int position) {
        T model = getItem(position);
        if (holder_ instanceof ItemHolder) {
            ItemHolder itemHolder = (ItemHolder) holder_;
            itemHolder.bind(model,position);
        }
    }

    @Override
    public int getItemCount() {
        if (items != null) return items.size();
        return 0;
    }

    @Override
    public final long getItemId(int position) {
        // Ids are positions, so an item's id changes when items move.
        return position;
    }

    /**
     * 返回 ItemView 使用的 LayoutRes, 可以通过 viewType 来区分
     *
     * @param viewType
     * @return
     */
    public abstract int getLayoutRes(int viewType);

    public abstract ItemHolder createHolder(int viewType, View layoutView);

    public abstract T replaceItem(T oldModel, T newModel);


    /**
     * 针对泛型做的一些配置
     *
     * @param <Data>
     */
    public static abstract class ItemHolder<Data> extends RecyclerView.ViewHolder {

        public ItemHolder(View itemView) {
            super(itemView);
        }

        public abstract void bind(Data model,int pos);
    }

}
