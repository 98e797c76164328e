/*
 * Shows the chosen DNS config's name, two counters and a status line, and passes the on/off switch
 * to the hosting activity. onCreate takes the shared DnsDataManager from the application object.
 * onActivityCreated looks up the views, wires the switch, and fills in the saved total count and
 * the config name. The host calls showStatus, refreshDnsName, updateCounts and setSwitchChecked
 * from outside; the first three return early until the views exist. The host must implement
 * HomeEventListener, or onAttach throws.
 */
package cn.welnonex.dns.client.self.ui.home;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.welnonex.dns.client.R;
import cn.welnonex.dns.client.self.WelnoNexApp;
import cn.welnonex.dns.client.self.data.DNSConfigBean;
import cn.welnonex.dns.client.self.ui.DnsCounter;
import cn.welnonex.dns.client.self.ui.DnsDataManager;

public final class HomeFragment
        extends Fragment {
    /**
     * Public so the host can reach it. It is assigned only in onActivityCreated, and
     * setSwitchChecked dereferences it without a check, so that method must not run earlier.
     */
    public SwitchCompat homeSwitch;
    private HomeEventListener eventListener;
    private DnsDataManager dataManager;
    private TextView dnsNameView, dnsTotalView, dnsNowView, dnsStatusView;
    private ImageView statusImage;

    public static HomeFragment newInstance() {
        return new HomeFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The application context is cast to WelnoNexApp. refreshDnsName reads the chosen config
        // from this same manager.
        dataManager = ((WelnoNexApp) getActivity().getApplicationContext()).getDnsDataManager();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // getView() is non-null here because onCreateView has already returned the inflated
        // layout.
        homeSwitch = (SwitchCompat) getView().findViewById(R.id.home_switch_btn);
        homeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // eventListener is set in onAttach and cleared in onDetach. While it is null, switch
                // changes are not forwarded and the status image is left unchanged.
                if (null != eventListener) {
                    eventListener.onHomeSwitchChanged(isChecked);
                    statusImage.setEnabled(isChecked);
                }
            }
        });

        this.dnsNameView = (TextView) getView().findViewById(R.id.home_text_dns_name);
        this.dnsTotalView = (TextView) getView().findViewById(R.id.home_text_dns_total);
        this.dnsNowView = (TextView) getView().findViewById(R.id.home_text_dns_now);
        this.dnsStatusView = (TextView) getView().findViewById(R.id.home_text_dns_status);
        statusImage = (ImageView) getView().findViewById(R.id.home_img_status);

        // 设置旧数值
        updateCounts(DnsCounter.getInstance(getContext().getApplicationContext()).totalCount.get(), 0);
        // 更新名称
        refreshDnsName();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_home, container, false);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement the listener fails at attach time, with a message naming
        // the context, rather than later on a switch change.
        if (!(context instanceof HomeEventListener))
            throw new RuntimeException(context.toString()
                    + " must implement HomeEventListener");
        eventListener = (HomeEventListener) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing the reference makes the switch listener stop forwarding once the fragment has
        // left its host.
        eventListener = null;
    }


    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {//由隐藏变为可见的时候
            // Only the name is refreshed on becoming visible; the counts change only through
            // updateCounts.
            refreshDnsName();
        }
    }

    public void showStatus(int statusID, int toastID) {
        // The views are looked up only in onActivityCreated. Calls made before that do nothing.
        if (this.dnsStatusView == null) return;
        // -1 stands for "no specific status". For example, showStatus(-1, -1) shows status_default
        // and no toast, while showStatus(id, toast) shows id and toasts toast.
        this.dnsStatusView.setText(statusID == -1 ? R.string.status_default : statusID);
        if (toastID != -1)
            Toast.makeText(getContext(), toastID, Toast.LENGTH_SHORT).show();
    }

    public void refreshDnsName() {
        if (this.dnsNameView == null) return;
        // getConfigName is called on the result directly, so getNowDns must return a config
        // whenever this runs.
        DNSConfigBean dnsConfigBean = dataManager.getNowDns();
        this.dnsNameView.setText(dnsConfigBean.getConfigName());
    }

    public void updateCounts(int total, int today) {
        // Both views are assigned together in onActivityCreated, so before that both are null and
        // the method returns.
        if (this.dnsTotalView == null && this.dnsNowView == null) return;
        this.dnsTotalView.setText(String.valueOf(total));
        this.dnsNowView.setText(String.valueOf(today));
    }

    public void setSwitchChecked(boolean checked) {
        // setChecked runs only on a real change. That change fires the listener in
        // onActivityCreated, which forwards to the host, so an unchanged value triggers no
        // callback.
        if (checked != homeSwitch.isChecked()) homeSwitch.setChecked(checked);
    }

    public interface HomeEventListener {
        /**
         * The switch listener ignores the returned boolean.
         */
        boolean onHomeSwitchChanged(boolean isChecked);
    }


}
