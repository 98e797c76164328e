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

/**
 * Settings screen. All clicks go through onClick, which dispatches on the view id.
 */
public final class SettingsFragment
        extends Fragment
        implements View.OnClickListener {

    private View cacheButton;
    private SwitchCompat cacheSwitch;
    private View countButton;
    private View feedbackButton;

    public static SettingsFragment newInstance() {
        return new SettingsFragment();
    }

    @Override
    public void b(Bundle savedInstanceState) {
        super.b(savedInstanceState);
    }

    @Override
    public void d(Bundle savedInstanceState) {
        super.d(savedInstanceState);
        cacheButton = J.findViewById(R.id.setting_btn_cache);
        cacheSwitch = (SwitchCompat) J.findViewById(R.id.setting_switch_cache);
        countButton = J.findViewById(R.id.setting_btn_count);
        feedbackButton = J.findViewById(R.id.setting_btn_feedback);

        // The cache switch gets no click listener of its own. Its row button flips it.
        cacheButton.setOnClickListener(this);
        countButton.setOnClickListener(this);
        feedbackButton.setOnClickListener(this);
    }

    @Override
    public View a(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_settings, container, false);
    }

    @Override
    public void a(Context context) {
        super.a(context);
    }

    @Override
    public void q() {
        super.q();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.setting_btn_cache: {
                // The row and the switch act as one control: tapping the row flips the switch.
                cacheSwitch.setChecked(!cacheSwitch.isChecked());
            }
            break;

            case R.id.setting_btn_count: {
                DnsCounter counter = ((WelnoNexApp) e().getApplicationContext()).getDnsCounter();
                // getAndSet both reads and clears, so a concurrent increment is either counted
                // before the reset or kept after it.
                counter.nowCount.getAndSet(0);
                // total holds the count from before the reset, and that value is what gets written
                // under "DnsCountTotal".
                int total = counter.totalCount.getAndSet(0);
                counter.editor.putInt("DnsCountTotal", total);
                counter.editor.apply();
            }
            break;

            case R.id.setting_btn_feedback: {
                String[] addr = {"support@mail.example"};
                Intent data = new Intent(Intent.ACTION_SEND);
                // message/rfc822 asks for apps that handle email messages.
                data.setType("message/rfc822");
                data.putExtra(Intent.EXTRA_EMAIL, addr);
                data.putExtra(Intent.EXTRA_SUBJECT, "意见反馈");
                data.putExtra(Intent.EXTRA_TEXT, "请详细描述您遇到的问题及提出的建议");
                // Throws a clear error when t is null rather than failing on the call below.
                if (t == null) {
                    throw new IllegalStateException("Fragment " + this + " not attached to Activity");
                }
                t.a(this, data, -1);
            }
            break;
        }
    }
}
