/*
 * Shows the hosts held by the app's HostsManager in a RecyclerView, and turns adapter callbacks
 * and EditHostActivity results into changes to that store. The add button opens the editor with
 * request code 40. A row's edit action opens it with code 30 and passes the bean. onActivityResult
 * applies the returned domain and IP, saves, refreshes the adapter and collapses any expanded row.
 * Delete is applied at once, without the editor.
 */
package cn.welnonex.dns.client.self.ui.panel_host;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import cn.welnonex.dns.client.R;
import cn.welnonex.dns.client.self.WelnoNexApp;
import cn.welnonex.dns.client.self.data.HostConfigBean;
import cn.welnonex.dns.client.self.ui.HostsManager;

/**
 * Lists the stored host mappings. Every add, edit or delete updates both hostStore.hostList and
 * hostAddresses, which is keyed by domain, and then saves.
 */
public final class HostListFragment extends Fragment
        implements HostListAdapter.OnHostActionListener {

    private HostListAdapter hostAdapter;
    private RecyclerView recyclerView;

    private HostsManager hostStore;
    private ImageView addButton;

    public static HostListFragment newInstance() {
        HostListFragment fragment = new HostListFragment();
        fragment.setArguments(new Bundle());
        return fragment;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The store is fetched in onCreate, before onActivityCreated needs it; this cast requires
        // the application object to be a WelnoNexApp.
        hostStore = ((WelnoNexApp) getActivity().getApplicationContext()).getHostsManager();
    }

    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        hostAdapter = new HostListAdapter(getContext());
        // Without this, edit and delete taps in rows would not reach this fragment.
        hostAdapter.listener = this;
        // 创建一个垂直方向的LinearLayoutManager
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        // 初始化recyclerView
        recyclerView = (RecyclerView) getView().findViewById(R.id.host_content_recyclerView);
        // 为recyclerView设置适配器
        recyclerView.setAdapter(hostAdapter);
        // 为recyclerView设置布局管理器
        recyclerView.setLayoutManager(layoutManager);
        // 设置recyclerView的尺寸不会改变
        recyclerView.setHasFixedSize(true);
        // The adapter is given the store's host list to display.
        hostAdapter.setItems(hostStore.hostList);
        addButton = (ImageView) getView().findViewById(R.id.host_title_btn_add);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Request code 40 marks an add, and case 40 in onActivityResult appends the
                // result.
                startActivityForResult(new Intent(getActivity(), EditHostActivity.class), 40);
            }
        });
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_host, container, false /* attachToRoot */);
    }

    @Override
    public final void onResume() {
        super.onResume();
    }

    @Override
    public final void onAttach(final Context context) {
        super.onAttach(context);
    }

    @Override
    public final void onDetach() {
        super.onDetach();
    }

    @Override
    public final void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled editor or a missing result Intent changes nothing.
        if (resultCode == android.app.Activity.RESULT_OK && data != null) {
            HostConfigBean hostConfig = (HostConfigBean) data
                    .getSerializableExtra("intent_key_data");
            String key = data.getStringExtra("intent_key_key");
            String value = data.getStringExtra("intent_key_value");
            int index;
            switch (requestCode) {
                case 30:
                    // Finds the adapter's stored entry that matches the returned bean and edits
                    // that instance, not the returned object.
                    index = hostAdapter.indexOfItem(hostConfig);
                    hostConfig = (HostConfigBean) hostAdapter.getItem(index);
                    // the domain is the map key, so a renamed host drops its old entry
                    if (!hostConfig.getDomain().equals(key)) {
                        hostStore.hostAddresses.remove(hostConfig.getDomain());
                    }
                    hostConfig.setDomain(key);
                    hostConfig.setIntelAddress(value);
                    hostStore.hostAddresses.put(key, value);
                    hostStore.save();
                    hostAdapter.updateItem(hostConfig);
                    // Collapses the action bar after the change is applied.
                    hostAdapter.setSelectedPosition(-1);
                    break;
                case 40:
                    // The new bean is added to both the list and the domain map before saving;
                    // notifyDataSetChanged then redraws every row.
                    hostStore.hostList.add(hostConfig);
                    hostStore.hostAddresses.put(hostConfig.getDomain(), hostConfig.getIntelAddress());
                    hostStore.save();
                    hostAdapter.notifyDataSetChanged();
                    hostAdapter.setSelectedPosition(-1);
                    break;
            }
        }
    }

    @Override
    public void onEditHost(HostConfigBean data) {
        Intent intent = new Intent(getActivity(), EditHostActivity.class);
        intent.putExtra("intent_key_data", data);
        startActivityForResult(intent, 30);
    }

    @Override
    public void onDeleteHost(HostConfigBean data) {
        // Removes the entry from the list and its domain from the map, saves, then redraws and
        // collapses the selection.
        hostStore.hostList.remove(data);
        hostStore.hostAddresses.remove(data.getDomain());
        hostStore.save();
        hostAdapter.notifyDataSetChanged();
        hostAdapter.setSelectedPosition(-1);
    }
}
