/*
 * A settings screen with three rows, all handled by this fragment's one onClick, which switches on
 * the view id. The cache row flips a switch, and nothing in this file reads its state. The count
 * row zeroes the app-wide DnsCounter and stores zero under "DnsCountTotal". The feedback row opens
 * an email Intent. The views are looked up and the click handler attached in onActivityCreated,
 * once the layout from onCreateView exists.
 */
package cn.welnonex.dns.client.self.ui.settings;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.welnonex.dns.client.R;
import cn.welnonex.dns.client.self.WelnoNexApp;
import cn.welnonex.dns.client.self.ui.DnsCounter;

public final class SettingsFragment
        extends Fragment
        implements View.OnClickListener {

    private View cacheButton;
    /**
     * This switch has no listener of its own here; it changes only when the cache row is tapped.
     */
    private SwitchCompat cacheSwitch;
    private View countButton;
    private View feedbackButton;

    public static SettingsFragment newInstance() {
        return new SettingsFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        cacheButton = getView().findViewById(R.id.setting_btn_cache);
        cacheSwitch = (SwitchCompat) getView().findViewById(R.id.setting_switch_cache);
        countButton = getView().findViewById(R.id.setting_btn_count);
        feedbackButton = getView().findViewById(R.id.setting_btn_feedback);

        cacheButton.setOnClickListener(this);
        countButton.setOnClickListener(this);
        feedbackButton.setOnClickListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_settings, container, false);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.setting_btn_cache: {
                // A tap on the row flips the switch: on becomes off, off becomes on.
                cacheSwitch.setChecked(!cacheSwitch.isChecked());
            }
            break;

            case R.id.setting_btn_count: {
                DnsCounter counter = ((WelnoNexApp) getActivity().getApplicationContext()).getDnsCounter();
                // The session count is zeroed only in memory; the total is also written to storage
                // below.
                counter.sessionCount.getAndSet(0);
                // The reset value, zero, is what gets written under "DnsCountTotal", so the home
                // counts refresh and the reset outlasts a restart.
                counter.totalCount.getAndSet(0);
                counter.editor.putInt("DnsCountTotal", 0);
                counter.editor.apply();
            }
            break;

            case R.id.setting_btn_feedback: {
                String[] addr = {"support@mail.example"};
                Intent data = new Intent(Intent.ACTION_SEND);
                // The message/rfc822 type is the usual way to ask for apps that send email; the
                // recipient, subject and body go in as standard extras.
                data.setType("message/rfc822");
                data.putExtra(Intent.EXTRA_EMAIL, addr);
                data.putExtra(Intent.EXTRA_SUBJECT, "意见反馈");
                data.putExtra(Intent.EXTRA_TEXT, "请详细描述您遇到的问题及提出的建议");
                // Throws a clear error when the host is null rather than failing on the call below.
                if (getHost() == null) {
                    throw new IllegalStateException("Fragment " + this + " not attached to Activity");
                }
                startActivity(data);
            }
            break;
        }
    }
}
