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

/**
 * List of DNS configs: choose the active one, add, edit or delete. The host context must implement
 * DnsConfigListener.
 */
public final class DnsFragment
        extends Fragment
        implements DnsListAdapter.DnsListListener {
    /**
     * These distinguish add and edit results in the result handler below.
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
    public void b(Bundle savedInstanceState) {
        super.b(savedInstanceState);
        dataManager = ((WelnoNexApp) e().getApplicationContext()).getDnsDataManager();
    }

    @Override
    public void d(Bundle savedInstanceState) {
        Log.e("DNSFragment====>", "onActivityCreated() called with: savedInstanceState = [" + savedInstanceState + "]");
        super.d(savedInstanceState);
        listAdapter = new DnsListAdapter(f());
        listAdapter.listener = this;
        LinearLayoutManager layoutManager = new LinearLayoutManager();
        layoutManager.a(LinearLayoutManager.VERTICAL);
        recyclerView = (RecyclerView) J.findViewById(R.id.dns_content_recyclerView);
        recyclerView.setAdapter(listAdapter);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);
        listAdapter.setData(dataManager.configs);
    }

    @Override
    public View a(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_dns, container, false);
    }

    @Override
    public void l() {
        super.l();
    }


    @Override
    public void m() {
        super.m();
    }

    @Override
    public void o() {
        super.o();
    }

    @Override
    public void n() {
        super.n();
    }

    @Override
    public void k() {
        super.k();
        DNSConfigBean nowDns = dataManager.getNowDns();
        if (nowDns != null) {
            // Row 0 of the adapter is the default entry with no config, so config index i is row i
            // + 1. A null active config selects row 0. selectPosition calls back onSelectConfig
            // only if the row changed.
            listAdapter.selectPosition(listAdapter.indexOf(nowDns) + 1);
        } else {
            listAdapter.selectPosition(0);
        }
    }

    @Override
    public void q() {
        super.q();
        listener = null;
    }

    @Override
    public void onEditClick(DNSConfigBean data) {
        Intent intent = new Intent(e(), EditDNSActivity.class);
        intent.putExtra("intent_key_data", data);
        a(intent, REQUEST_EDIT);
    }

    @Override
    public void onDeleteClick(DNSConfigBean data) {
        // 要删除的 == 正在选的
        if (data != null && data.equals(dataManager.getNowDns())) {
            // 清除数据
            dataManager.clearNowDns();
            // Selecting row 0 collapses any expanded row. It may call back onSelectConfig(null).
            listAdapter.selectPosition(0);
        } else {
            dataManager.configs.remove(data);
            dataManager.saveConfigs();
        }
        listAdapter.a.a();
        listAdapter.expandPosition(0);
    }

    @Override
    public void onSelectConfig(DNSConfigBean data) {
        // null means the default row, so the active config is cleared. Otherwise the config is
        // kept in memory and saved as JSON under "NowDns".
        if (data == null) {
            dataManager.clearNowDns();
        } else {
            dataManager.nowDns = data;
            dataManager.editor.putString("NowDns", data == null ? null : JsonUtils.toJson(dataManager.nowDns));
            dataManager.editor.apply();
        }
        // Requires the fragment to be attached. listener is set in a(Context) and cleared in q().
        listener.onDnsConfigChanged();
    }

    @Override
    public void onAddClick() {
        Intent intent = new Intent(e(), EditDNSActivity.class);
        a(intent, REQUEST_ADD);
    }

    @Override
    public void a(int requestCode, int resultCode, Intent data) {
        super.a(requestCode, resultCode, data);
        // Cancelled results and results without data are ignored.
        if (resultCode == Activity.RESULT_OK && data != null) {
            switch (requestCode) {
                case REQUEST_ADD:
                    // The new config is appended and saved but not selected.
                    dataManager.configs.add((DNSConfigBean) data.getSerializableExtra("intent_key_data"));
                    dataManager.saveConfigs();
                    listAdapter.a.a();
                    listAdapter.expandPosition(0);
                    break;
                case REQUEST_EDIT:
                    DNSConfigBean item = (DNSConfigBean) data.getSerializableExtra("intent_key_data");
                    // The adapter merges the edited fields into the matching existing item rather
                    // than adding a new entry.
                    listAdapter.updateData(item);
                    listAdapter.expandPosition(0);
                    break;
                default:
                    break;
            }

        }
    }

    @Override
    public void a(Context context) {
        super.a(context);
        // Fails at attach time rather than on the first selection.
        if (!(context instanceof DnsConfigListener))
            throw new RuntimeException(context.toString()
                    + " must implement OnDnsConfigSelectListener");
        listener = (DnsConfigListener) context;
    }

    public interface DnsConfigListener {
        void onDnsConfigChanged();
    }


}
