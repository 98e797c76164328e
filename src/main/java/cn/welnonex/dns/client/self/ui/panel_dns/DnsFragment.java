/*
 * Lists the stored DNS configs through DnsListAdapter and acts as its listener, turning select,
 * delete, add and edit clicks into changes on the shared DnsDataManager. Those changes touch its
 * dnsList, its nowDns field and its editor. Add and edit open EditDNSActivity with
 * startActivityForResult. onActivityResult then appends or merges the returned config and saves
 * the list. A new selection is written under "NowDns" and announced through DnsConfigListener,
 * which the host must implement. The adapter is built in onActivityCreated, and onResume moves its
 * selection to the current config's row.
 */
package cn.welnonex.dns.client.self.ui.panel_dns;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.welnonex.dns.client.R;
import cn.welnonex.dns.client.self.WelnoNexApp;
import cn.welnonex.dns.client.self.data.DNSConfigBean;
import cn.welnonex.dns.client.self.ui.DnsDataManager;
import cn.welnonex.dns.client.self.util.JsonUtils;

public final class DnsFragment
        extends Fragment
        implements DnsListAdapter.DnsListListener {
    /**
     * The request codes let onActivityResult tell an edited config from a new one.
     */
    private static final int REQUEST_EDIT = 10;
    private static final int REQUEST_ADD = 20;

    private RecyclerView recyclerView;
    private DnsListAdapter listAdapter;
    private DnsDataManager dataManager;
    private DnsConfigListener listener;

    public static DnsFragment newInstance() {
        return new DnsFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        dataManager = ((WelnoNexApp) getActivity().getApplicationContext()).getDnsDataManager();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Log.e("DNSFragment====>", "onActivityCreated() called with: savedInstanceState = [" + savedInstanceState + "]");
        super.onActivityCreated(savedInstanceState);
        listAdapter = new DnsListAdapter(getContext());
        // The listener is set before onResume calls selectPosition, so that selection change
        // already reaches onSelectConfig.
        listAdapter.listener = this;
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView = (RecyclerView) getView().findViewById(R.id.dns_content_recyclerView);
        recyclerView.setAdapter(listAdapter);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);
        listAdapter.setItems(dataManager.dnsList);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_dns, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();
    }


    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();
        DNSConfigBean nowDns = dataManager.getNowDns();
        if (nowDns != null) {
            // A list index becomes a row by adding 1, because row 0 is the default entry. For
            // example, a config at index 2 is row 3. The adapter starts at row 0, so a different
            // row calls onSelectConfig, which stores the same config again and notifies the host.
            listAdapter.selectPosition(listAdapter.indexOfItem(nowDns) + 1);
        } else {
            listAdapter.selectPosition(0);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onEditClick(DNSConfigBean data) {
        Intent intent = new Intent(getActivity(), EditDNSActivity.class);
        // EditDNSActivity reads this extra in onStart and fills its fields from it.
        intent.putExtra("intent_key_data", data);
        startActivityForResult(intent, REQUEST_EDIT);
    }

    @Override
    public void onDeleteClick(DNSConfigBean data) {
        // 要删除的 == 正在选的
        if (data != null && data.equals(dataManager.getNowDns())) {
            // 清除数据
            dataManager.clearNowDns();
            listAdapter.selectPosition(0);
        }
        // List.remove matches by DNSConfigBean.equals, as the comparison with getNowDns above
        // does.
        dataManager.dnsList.remove(data);
        dataManager.saveDnsList();
        // the chosen config's row may have moved up
        listAdapter.markPosition(listAdapter.indexOfItem(dataManager.getNowDns()) + 1);
        listAdapter.notifyDataSetChanged();
        // Rows may have shifted, so any open edit panel is collapsed rather than left on another
        // config.
        listAdapter.expandPosition(0);
    }

    @Override
    public void onSelectConfig(DNSConfigBean data) {
        if (data == null) {
            dataManager.clearNowDns();
        } else {
            dataManager.nowDns = data;
            // The chosen config is serialized to JSON under "NowDns" through the manager's editor.
            // apply() writes it without blocking.
            dataManager.editor.putString("NowDns", data == null ? null : JsonUtils.toJson(dataManager.nowDns));
            dataManager.editor.apply();
        }
        // Requires the fragment to be attached. listener is set in onAttach and cleared in onDetach.
        listener.onDnsConfigChanged();
    }

    @Override
    public void onAddClick() {
        Intent intent = new Intent(getActivity(), EditDNSActivity.class);
        startActivityForResult(intent, REQUEST_ADD);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled editor, or one that returned no Intent, changes nothing.
        if (resultCode == Activity.RESULT_OK && data != null) {
            switch (requestCode) {
                case REQUEST_ADD:
                    // A new config is appended, so it appears as the last config row, just above
                    // the add row.
                    dataManager.dnsList.add((DNSConfigBean) data.getSerializableExtra("intent_key_data"));
                    dataManager.saveDnsList();
                    listAdapter.notifyDataSetChanged();
                    listAdapter.expandPosition(0);
                    break;
                case REQUEST_EDIT:
                    DNSConfigBean item = (DNSConfigBean) data.getSerializableExtra("intent_key_data");
                    listAdapter.updateItem(item);
                    dataManager.saveDnsList();
                    // The edited config comes back through the Intent as a separate object, so
                    // equals, not identity, decides whether it is the chosen one.
                    if (item.equals(dataManager.nowDns)) {
                        // the chosen config was edited: its stored copy follows
                        dataManager.nowDns = item;
                        dataManager.editor.putString("NowDns", JsonUtils.toJson(item));
                        dataManager.editor.apply();
                    }
                    listAdapter.expandPosition(0);
                    break;
                default:
                    break;
            }

        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Same host check as HomeFragment: a host without DnsConfigListener fails at attach time.
        if (!(context instanceof DnsConfigListener))
            throw new RuntimeException(context.toString()
                    + " must implement DnsConfigListener");
        listener = (DnsConfigListener) context;
    }

    public interface DnsConfigListener {
        void onDnsConfigChanged();
    }


}
