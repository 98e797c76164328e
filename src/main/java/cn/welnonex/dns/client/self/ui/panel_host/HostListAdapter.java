/*
 * RecyclerView adapter for host entries that shows each domain and IP, with an action bar that
 * opens for one selected row at a time. Each holder tags its arrow image and its edit and delete
 * buttons with a node type, and bind adds the row position and the bean. A single onClick reads
 * these tags to toggle the selection or to pass edit and delete on to the listener.
 * selectedPosition is the state shared by onClick, setSelectedPosition and bind, and it decides
 * which row bind expands. replaceItem merges one bean into another.
 */
package cn.welnonex.dns.client.self.ui.panel_host;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.welnonex.dns.client.R;
import cn.welnonex.dns.client.self.data.HostConfigBean;
import cn.welnonex.dns.client.self.ui.ListAdapter;

public final class HostListAdapter extends ListAdapter
        implements View.OnClickListener {

    /**
     * -1 means no row is expanded.
     */
    private int selectedPosition = -1;

    /**
     * Package-private and set by the host list; while it is null, edit and delete clicks are
     * ignored.
     */
    OnHostActionListener listener;

    @Override
    public final Object replaceItem(Object dst, Object src) {
        HostConfigBean dstData = (HostConfigBean) dst;
        HostConfigBean srcData = (HostConfigBean) src;
        dstData.changeConfig(srcData.getDomain(), srcData.getIntelAddress());
        return dstData;
    }

    public HostListAdapter(Context context) {
        super(context);
    }

    /**
     * The old position goes to notifyItemChanged even when it is -1; the new one only when it is not -1. For
     * example, moving from row 1 to row 3 calls notifyItemChanged(1) and then notifyItemChanged(3).
     */
    public final void setSelectedPosition(int selectedPosition) {
        int preSelectIndex = this.selectedPosition;
        this.selectedPosition = selectedPosition;
        notifyItemChanged(preSelectIndex);
        if (selectedPosition != -1) {
            notifyItemChanged(this.selectedPosition);
        }
    }

    @Override
    public final ItemHolder createHolder(int viewType, View v) {
        return new HostViewHolder(v);
    }

    public interface OnHostActionListener {

        void onEditHost(HostConfigBean data);

        void onDeleteHost(HostConfigBean data);
    }

    @Override
    public final void onClick(View v) {
        // The type tag is set in the holder constructor; the position and data tags are set in
        // bind.
        int type = (int) v.getTag(R.id.tag_host_list_item_layout);
        int position = (int) v.getTag(R.id.tag_host_list_item_position);
        HostConfigBean hostConfig = null;
        if (v.getTag(R.id.tag_host_list_item_data) != null) {
            hostConfig = (HostConfigBean) v.getTag(R.id.tag_host_list_item_data);
        }
        switch (type) {
            case NODE_HOST_EDIT:
                // Tapping the expanded row's arrow collapses it, and any other row becomes
                // selected. For example, with 2 selected, tapping 2 gives -1 and tapping 5 gives
                // 5.
                setSelectedPosition(selectedPosition == position ? -1 : position);
                break;
            case NODE_HOST_EDIT_BTN_EDIT:
                if (listener != null && hostConfig != null) {
                    listener.onEditHost(hostConfig);
                }
                break;
            case NODE_HOST_EDIT_BTN_DELETE:
                if (listener != null && hostConfig != null) {
                    listener.onDeleteHost(hostConfig);
                }
                break;
        }
    }

    /**
     * Node types stored under tag_host_list_item_layout so onClick can tell which view of a row
     * was tapped.
     */
    private static final int NODE_HOST_EDIT = 0x02;
    private static final int NODE_HOST_EDIT_BTN_EDIT = 0x03;
    private static final int NODE_HOST_EDIT_BTN_DELETE = 0x04;

    @Override
    public final int getItemViewType(int position) {
        // Every row reports the same view type, and getLayoutRes returns the same layout whatever
        // type it is given.
        return 3;
    }

    @Override
    public final int getLayoutRes(int viewType) {
        return R.layout.host_list_item_edit;
    }

    /**
     * Holds the views of one row, and registers the adapter as the click listener for the arrow
     * image and both buttons.
     */
    public final class HostViewHolder extends ItemHolder {

        public View editLayout;
        public TextView domainText;
        public TextView ipText;
        public ImageView editImage;
        public TextView editButton;
        public TextView deleteButton;

        public HostViewHolder(View v) {
            super(v);
            this.editLayout = v.findViewById(
                    R.id.host_item_edit_layout_edit);
            this.domainText = (TextView) v.findViewById(
                    R.id.host_item_edit_text_name);
            this.ipText = (TextView) v.findViewById(
                    R.id.host_item_edit_text_ip);
            this.editImage = (ImageView) v.findViewById(
                    R.id.host_item_edit_img_host);
            // Type tags are set once because they do not change when a holder is recycled.
            // Position and data change with each row, so bind sets them.
            this.editImage.setTag(R.id.tag_host_list_item_layout, NODE_HOST_EDIT);
            this.editButton = (TextView) v.findViewById(
                    R.id.host_item_edit_btn_edit);
            this.editButton.setTag(R.id.tag_host_list_item_layout, NODE_HOST_EDIT_BTN_EDIT);
            this.deleteButton = (TextView) v.findViewById(
                    R.id.host_item_edit_btn_delete);
            this.deleteButton.setTag(R.id.tag_host_list_item_layout, NODE_HOST_EDIT_BTN_DELETE);
            this.editImage.setOnClickListener(HostListAdapter.this);
            this.editButton.setOnClickListener(HostListAdapter.this);
            this.deleteButton.setOnClickListener(HostListAdapter.this);
        }

        @Override
        public final void bind(Object data, int position) {
            HostConfigBean hostConfig = (HostConfigBean) data;
            // A null item clears both texts, so a recycled row does not keep showing the previous
            // entry.
            if (hostConfig == null) {
                this.domainText.setText("");
                this.ipText.setText("");
            } else {
                this.domainText.setText(hostConfig.getDomain());
                this.ipText.setText(hostConfig.getIntelAddress());
            }

            // Only the selected row shows the up arrow and the visible edit layout; every other
            // row gets the "more" icon with its layout gone.
            if (position == selectedPosition) {
                this.editImage.setImageResource(R.drawable.ic_uparrow_grey_3x);
                this.editLayout.setVisibility(View.VISIBLE);
            } else {
                this.editImage.setImageResource(R.drawable.ic_more_grey_3x);
                this.editLayout.setVisibility(View.GONE);
            }

            this.editImage.setTag(R.id.tag_host_list_item_position, position);
            this.editButton.setTag(R.id.tag_host_list_item_position, position);
            this.deleteButton.setTag(R.id.tag_host_list_item_position, position);

            // The bean tag may be null, in which case onClick skips the edit and delete callbacks.
            this.editImage.setTag(R.id.tag_host_list_item_data, hostConfig);
            this.editButton.setTag(R.id.tag_host_list_item_data, hostConfig);
            this.deleteButton.setTag(R.id.tag_host_list_item_data, hostConfig);
        }
    }
}
