/*
 * Edits or creates one host mapping (a domain and an IP) and hands it back to the caller as the
 * activity result. onCreate wires the two title-bar buttons and the two inputs. onStart fills the
 * inputs from a HostConfigBean passed under "intent_key_data", if there is one. Save checks the
 * trimmed inputs, then either updates that bean or builds a new one with a random UUID, and
 * returns it along with the domain and IP as separate extras. Cancel returns RESULT_CANCELED with
 * no data.
 */
package cn.welnonex.dns.client.self.ui.panel_host;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.welnonex.dns.client.R;
import cn.welnonex.dns.client.self.data.HostConfigBean;
import cn.welnonex.dns.client.self.util.IpAddressUtils;

import java.util.UUID;

public class EditHostActivity extends android.support.v7.app.AppCompatActivity implements View.OnClickListener {

    /**
     * Null until onStart loads a passed bean or save creates one; whether it is null at save time
     * decides between creating a new entry and editing the existing one.
     */
    private HostConfigBean hostConfig;

    private TextView cancelButton;
    private TextView saveButton;

    private EditText urlInput;
    private EditText ipInput;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_edit_host);

        cancelButton = (TextView) findViewById(R.id.include_title_bar_btn_cancel);
        cancelButton.setOnClickListener(this);
        saveButton = (TextView) findViewById(R.id.include_title_bar_btn_save);
        saveButton.setOnClickListener(this);

        urlInput = (EditText) findViewById(R.id.edit_input_url);
        ipInput = (EditText) findViewById(R.id.edit_input_ip);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Once the bean is loaded the field is non-null, so a later onStart (after onStop) does
        // not overwrite text the user has typed with the original values.
        if (hostConfig == null && getIntent().hasExtra("intent_key_data")) {
            hostConfig = (HostConfigBean) getIntent().getSerializableExtra("intent_key_data");
            urlInput.setText(hostConfig.getDomain());
            ipInput.setText(hostConfig.getIntelAddress());
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.include_title_bar_btn_cancel:
                setResult(RESULT_CANCELED);
                finish();
                break;
            case R.id.include_title_bar_btn_save:
                // Trimming makes input of only spaces count as empty in the checks below.
                String domain = urlInput.getText().toString().trim();
                String ip = ipInput.getText().toString().trim();
                // The checks run in order: empty domain, then empty IP, then IP format. The first
                // failure shows its toast and returns, and the screen stays open.
                if (TextUtils.isEmpty(domain)) {
                    Toast.makeText(this, R.string.toast_edit_url, Toast.LENGTH_SHORT).show();
                    return;
                }
                if (TextUtils.isEmpty(ip)) {
                    Toast.makeText(this, R.string.toast_edit_ip, Toast.LENGTH_SHORT).show();
                    return;
                }
                if (!IpAddressUtils.isValidIp(ip)) {
                    Toast.makeText(this, R.string.toast_edit_real_ip, Toast.LENGTH_SHORT).show();
                    return;
                }
                if (hostConfig == null) {
                    hostConfig = new HostConfigBean(UUID.randomUUID().toString(), domain, ip);
                } else {
                    // Editing keeps the bean received from the intent, so its existing id travels
                    // back with the new domain and IP.
                    hostConfig.changeConfig(domain, ip);
                }
                Intent result = new Intent();
                result.putExtra("intent_key_data", hostConfig);
                // Domain and IP also go back as plain strings; the host list reads these to update
                // its own stored entry and its domain-keyed map.
                result.putExtra("intent_key_key", domain);
                result.putExtra("intent_key_value", ip);
                setResult(RESULT_OK, result);
                finish();
                break;
        }
    }
}
