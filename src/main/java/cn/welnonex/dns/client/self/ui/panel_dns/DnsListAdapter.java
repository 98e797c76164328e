/*
 * Maps the config list onto three kinds of rows on top of ListAdapter, whose own items are the
 * configs: a default row, one editable row per config, and an add row. Each holder tags its
 * clickable views with a click kind, and its bind adds the row position and the config. The single
 * onClick reads those tags, then either changes selection or expansion itself or passes the click
 * to DnsListListener. selectedPosition places the check mark and expandedPosition chooses the one
 * open edit panel, with 0 meaning none. bind reads both, and selectPosition and expandPosition
 * rebind the old and the new rows.
 */
package cn.welnonex.dns.client.self.ui.panel_dns;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.welnonex.dns.client.R;
import cn.welnonex.dns.client.self.data.DNSConfigBean;
import cn.welnonex.dns.client.self.ui.ListAdapter;

/**
 * Row layout: row 0 is the fixed default entry (no config), rows 1..n are the configs (row r is
 * config r - 1), and the last row is "add". With 3 configs, getItemCount() is 5: default at 0, configs at 1
 * to 3, add at 4.
 */
public final class DnsListAdapter
        extends ListAdapter implements View.OnClickListener {
    /**
     * Package-private so DnsFragment can set it directly; every use checks it for null.
     */
    DnsListListener listener;

    @Override
    public Object replaceItem(Object oldData, Object newData) {
        DNSConfigBean newBean = (DNSConfigBean) newData, oldBean = (DNSConfigBean) oldData;
        oldBean.changeConfigBean(newBean.getConfigName(), newBean.getIntelDomain(),
                newBean.getIntelAddress(), newBean.isHttpsServer());
        return oldBean;
    }

    @Override
    public Object getItem(int index) {
        // Takes a row, not a list index: getItem(0) is null and getItem(1) is list item 0.
        return getConfigAt(index);
    }

    /**
     * Both hold row numbers. For expandedPosition, 0 means nothing is open, since row 0 is the
     * default row and has no edit panel.
     */
    private int selectedPosition = 0, expandedPosition = 0;
    /**
     * 第一项为默认项, 选中后配置为null
     */
    private static final int VIEW_TYPE_FIRST = 1;
    private static final int VIEW_TYPE_ADD = 2;
    private static final int VIEW_TYPE_EDIT = 3;

    public DnsListAdapter(Context context) {
        super(context);
    }

    public void selectPosition(int position) {
        // The callback fires only when the row changes. Reselecting row 2 while row 2 is selected
        // notifies no one, but still rebinds and collapses.
        if (position != selectedPosition) {
            if (listener != null)
                listener.onSelectConfig(position == 0 ? null : getConfigAt(position));
        }
        int old = selectedPosition;
        selectedPosition = position;
        // The old row loses its check mark and the new one gains it; when they are equal, the same
        // row is rebound twice.
        notifyItemChanged(old);
        notifyItemChanged(selectedPosition);
        // Any selection also closes the open edit panel.
        expandPosition(0);
    }

    /** Moves the check mark to position without calling back onSelectConfig: the choice stays. */
    void markPosition(int position) {
        // No rebind happens here; in the shown code, DnsFragment calls notifyDataSetChanged right
        // after.
        selectedPosition = position;
    }

    public void expandPosition(int position) {
        int old = expandedPosition;
        expandedPosition = position;
        notifyItemChanged(old);
        // The previous row is always rebound so its panel closes. The new row is rebound only when
        // it is a real row, since 0 means "none".
        if (position != 0) notifyItemChanged(expandedPosition);
    }


    @Override
    public int getItemCount() {
        // Two extra rows: the default row at the top and the add row at the bottom.
        return super.getItemCount() + 2;
    }

    @Override
    public ItemHolder createHolder(int viewType, View itemView) {
        switch (viewType) {
            case VIEW_TYPE_FIRST:
                return new NormalViewHolder(itemView);
            case VIEW_TYPE_ADD:
                return new AddViewHolder(itemView);
            case VIEW_TYPE_EDIT:
                return new EditViewHolder(itemView);
        }
        return null;
    }

    /**
     * 点击标签: 0 默认项, 1 选择, 2 展开/收起, 3 编辑, 4 删除, 5 添加
     */
    @Override
    public void onClick(View view) {
        // The layout tag is set once in each holder's constructor, and the position and data tags
        // are refreshed in bind. The default row never sets a data tag, so data is null for it.
        int viewType = (int) view.getTag(R.id.tag_dns_list_item_layout);
        int position = (int) view.getTag(R.id.tag_dns_list_item_position);
        DNSConfigBean data = view.getTag(R.id.tag_dns_list_item_data) != null ? (DNSConfigBean) view.getTag(R.id.tag_dns_list_item_data) : null;
        switch (viewType) {
            case 0:
                selectPosition(0);
                break;
            case 1:
                selectPosition(position);
                break;
            case 2:
                // Toggles the panel. If row 2 is open, tapping row 2's arrow closes it (0), and
                // tapping row 3's arrow opens row 3 instead.
                expandPosition(expandedPosition == position ? 0 : position);
                break;
            case 3:
                if (listener != null && data != null) listener.onEditClick(data);
                break;
            case 4:
                if (listener != null && data != null) listener.onDeleteClick(data);
                break;
            case 5:
                if (listener != null) listener.onAddClick();
                break;
            default:
                break;
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Order matters when there are no configs: getItemCount() is then 2, so row 0 is the default and row
        // 1 is "add", and no edit rows exist.
        if (position == 0) return VIEW_TYPE_FIRST;
        // Checked after row 0, so the last row is always the add row, even when it is row 1.
        if (position == getItemCount() - 1) return VIEW_TYPE_ADD;
        return VIEW_TYPE_EDIT;
    }

    /**
     * 返回视图类型对应的布局
     */
    @Override
    public int getLayoutRes(int viewType) {
        switch (viewType) {
            case VIEW_TYPE_FIRST:
                return R.layout.dns_list_item_normal;
            case VIEW_TYPE_ADD:
                return R.layout.dns_list_item_add;
            case VIEW_TYPE_EDIT:
                return R.layout.dns_list_item_edit;
        }
        return 0;
    }

    private DNSConfigBean getConfigAt(int position) {
        if (position == 0) return null;// 第一项没有对应的配置
        // Converts the row to a list index by removing the default row.
        return (DNSConfigBean) super.getItem(position - 1);
    }

    public final class EditViewHolder extends ItemHolder {
        public TextView nameView;
        public View editLayout;
        public View editPanel;
        public ImageView checkIcon;
        public ImageView editIcon;
        public TextView editButton;
        public TextView deleteButton;

        public EditViewHolder(View view) {
            super(view);
            editLayout = view.findViewById(R.id.dns_item_edit_layout);
            // Tapping anywhere on the row selects it; the arrow, edit and delete views carry their
            // own kinds.
            editLayout.setTag(R.id.tag_dns_list_item_layout, 1);

            editPanel = view.findViewById(R.id.dns_item_edit_layout_edit);
            nameView = (TextView) view.findViewById(R.id.dns_item_edit_text_name);
            checkIcon = (ImageView) view.findViewById(R.id.dns_item_edit_img_check);
            editIcon = (ImageView) view.findViewById(R.id.dns_item_edit_img_edit);
            editIcon.setTag(R.id.tag_dns_list_item_layout, 2);

            editButton = (TextView) view.findViewById(R.id.dns_item_edit_btn_edit);
            editButton.setTag(R.id.tag_dns_list_item_layout, 3);

            deleteButton = (TextView) view.findViewById(R.id.dns_item_edit_btn_delete);
            deleteButton.setTag(R.id.tag_dns_list_item_layout, 4);

            editLayout.setOnClickListener(DnsListAdapter.this);
            editIcon.setOnClickListener(DnsListAdapter.this);
            editButton.setOnClickListener(DnsListAdapter.this);
            deleteButton.setOnClickListener(DnsListAdapter.this);
        }

        @Override
        public void bind(Object item, int position) {
            DNSConfigBean data = (DNSConfigBean) item;
            // A missing config shows an empty name instead of failing.
            if (data == null)
                nameView.setText("");
            else
                nameView.setText(data.getConfigName());
            // INVISIBLE keeps the icon's space, so the name does not shift when the mark moves.
            checkIcon.setVisibility(selectedPosition == position ? View.VISIBLE : View.INVISIBLE);
            if (position == expandedPosition) {
                editIcon.setImageResource(R.drawable.ic_uparrow_grey_3x);
                editPanel.setVisibility(View.VISIBLE);
            } else {
                editIcon.setImageResource(R.drawable.ic_more_grey_3x);
                editPanel.setVisibility(View.GONE);
            }

            // Holders are reused for other rows, so the position and data tags are rewritten on
            // every bind rather than set once.
            editIcon.setTag(R.id.tag_dns_list_item_position, position);
            editButton.setTag(R.id.tag_dns_list_item_position, position);
            deleteButton.setTag(R.id.tag_dns_list_item_position, position);
            editLayout.setTag(R.id.tag_dns_list_item_position, position);

            editIcon.setTag(R.id.tag_dns_list_item_data, data);
            editButton.setTag(R.id.tag_dns_list_item_data, data);
            deleteButton.setTag(R.id.tag_dns_list_item_data, data);
            editLayout.setTag(R.id.tag_dns_list_item_data, data);
        }


    }

    public final class NormalViewHolder extends ItemHolder {
        public TextView nameView;
        public View normalLayout;
        public ImageView checkIcon;

        @Override
        public void bind(Object item, int position) {
            Log.e("imgViewCheck=====>    ", "onRefreshView() called with: data = [" + ((DNSConfigBean) item) + "], selectPosition = [" + selectedPosition + "]");
            // The default row is checked exactly when selection is at row 0, meaning no config is
            // chosen.
            checkIcon.setVisibility(selectedPosition == 0 ? View.VISIBLE : View.INVISIBLE);
            // Only the position is tagged here; onClick handles kind 0 by selecting row 0 without
            // reading it.
            normalLayout.setTag(R.id.tag_dns_list_item_position, position);
        }

        public NormalViewHolder(View view) {
            super(view);
            this.normalLayout = view.findViewById(R.id.dns_item_normal_layout);
            this.normalLayout.setTag(R.id.tag_dns_list_item_layout, 0);
            nameView = (TextView) view.findViewById(R.id.dns_item_normal_text_name);
            checkIcon = (ImageView) view.findViewById(R.id.dns_item_normal_img_check);
            this.normalLayout.setOnClickListener(DnsListAdapter.this);
        }
    }

    public final class AddViewHolder extends ItemHolder {
        public View addLayout;

        public AddViewHolder(View view) {
            super(view);
            addLayout = view.findViewById(R.id.dns_item_add_layout);
            // The add row needs no position or data; onClick kind 5 only calls onAddClick.
            addLayout.setTag(R.id.tag_dns_list_item_layout, 5);
            addLayout.setOnClickListener(DnsListAdapter.this);
        }

        @Override
        public void bind(Object item, int position) {
            addLayout.setTag(R.id.tag_dns_list_item_position, position);
        }
    }

    public interface DnsListListener {
        void onEditClick(DNSConfigBean data);

        void onDeleteClick(DNSConfigBean data);

        void onAddClick();

        void onSelectConfig(DNSConfigBean data);
    }
}
