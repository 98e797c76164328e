/*
 * A form that creates or edits one DNS config: a name, a URL and an address, plus a radio choice.
 * The dos button sets the config's HTTPS flag and the udp button clears it. When the launching
 * Intent carries a config, onStart loads it into the fields once. Save checks the inputs, builds
 * or changes the config and returns it under "intent_key_data" with RESULT_OK; cancel returns
 * RESULT_CANCELED. The caller handles the result.
 */
package cn.welnonex.dns.client.self.ui.panel_dns;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import cn.welnonex.dns.client.R;
import cn.welnonex.dns.client.self.data.DNSConfigBean;

import java.util.UUID;

public class EditDNSActivity extends android.support.v7.app.AppCompatActivity implements View.OnClickListener {
    private TextView cancelButton;
    private TextView saveButton;
    private TextView urlTitleView;
    private TextView ipTitleView;
    private EditText nameInput;
    private EditText urlInput;
    private EditText ipInput;
    private RadioGroup radioGroup;
    /**
     * Null while adding a new config; otherwise it is the config loaded from the Intent, changed
     * in place on save.
     */
    private DNSConfigBean config;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_dns);
        cancelButton = (TextView) findViewById(R.id.include_title_bar_btn_cancel);
        cancelButton.setOnClickListener(this);
        saveButton = (TextView) findViewById(R.id.include_title_bar_btn_save);
        saveButton.setOnClickListener(this);
        urlTitleView = (TextView) findViewById(R.id.text_input_url_title);
        ipTitleView = (TextView) findViewById(R.id.text_input_ip_title);
        nameInput = (EditText) findViewById(R.id.edit_input_name);
        urlInput = (EditText) findViewById(R.id.edit_input_url);
        ipInput = (EditText) findViewById(R.id.edit_input_ip);
        radioGroup = (RadioGroup) findViewById(R.id.edit_input_radio_group);
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                // In UDP mode the URL is cleared and hidden, and the address title switches from
                // the optional text to the plain one, matching the save checks: an address is
                // required only for udp and a URL only for dos.
                if (checkedId == R.id.edit_input_radio_btn_udp) {
                    urlInput.setText("");
                    urlInput.setEnabled(false);
                    urlInput.setVisibility(View.GONE);
                    urlTitleView.setVisibility(View.GONE);
                    ipTitleView.setText(R.string.edit_title_ip);
                } else {
                    urlInput.setEnabled(true);
                    urlInput.setVisibility(View.VISIBLE);
                    urlTitleView.setVisibility(View.VISIBLE);
                    ipTitleView.setText(R.string.edit_title_ip_optional);
                }
            }
        });
        urlInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // 当第一次输入并且输入框为空时
                if (start == 0 && count != 0) {
                    // 如果不是以https开头, 则补上https://
                    if (!s.toString().toLowerCase().startsWith("https://")) {
                        // The watcher is removed while setText runs, so the replaced text does not
                        // fire it again; it is added back afterwards.
                        urlInput.removeTextChangedListener(this);
                        String remark = "https://" + s;
                        urlInput.setText(remark);
                        // setText moves the cursor, so it is placed at the end to let typing
                        // continue after the inserted text.
                        urlInput.setSelection(urlInput.getText().length());
                        urlInput.addTextChangedListener(this);
                    }

                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        // onStart runs every time the activity becomes visible again. Once config is set, the
        // fields are not reloaded, so the user's unsaved edits survive.
        if (config == null && getIntent().hasExtra("intent_key_data")) {
            config = (DNSConfigBean) getIntent().getSerializableExtra("intent_key_data");
            nameInput.setText(config.getConfigName());
            urlInput.setText(config.getIntelDomain());
            ipInput.setText(config.getIntelAddress());
            // check() fires the radio listener. For a UDP config, that clears the URL field that
            // was just filled.
            radioGroup.check(config.isHttpsServer() ? R.id.edit_input_radio_btn_dos : R.id.edit_input_radio_btn_udp);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.include_title_bar_btn_cancel:
                setResult(RESULT_CANCELED);
                finish();
                break;
            case R.id.include_title_bar_btn_save:
                // Trimmed, so input made only of spaces counts as empty.
                String name = nameInput.getText().toString().trim();
                String url = urlInput.getText().toString().trim();
                String ip = ipInput.getText().toString().trim();
                if (TextUtils.isEmpty(name)) {
                    Toast.makeText(this, R.string.toast_edit_name, Toast.LENGTH_SHORT).show();
                    return;
                }
                // Checks run in order: name, then URL for dos, then address for udp. The first
                // failure shows a toast and keeps the form open. If no radio button is checked,
                // only the name is required.
                if (radioGroup.getCheckedRadioButtonId() == R.id.edit_input_radio_btn_dos
                        && TextUtils.isEmpty(url)) {
                    Toast.makeText(this, R.string.toast_edit_url, Toast.LENGTH_SHORT).show();
                    return;
                }
                if (radioGroup.getCheckedRadioButtonId() == R.id.edit_input_radio_btn_udp
                        && TextUtils.isEmpty(ip)) {
                    Toast.makeText(this, R.string.toast_edit_ip, Toast.LENGTH_SHORT).show();
                    return;
                }
                if (config == null) {
                    // A new config gets a random UUID string as its id.
                    config = new DNSConfigBean(UUID.randomUUID().toString(), name, url, ip, radioGroup.getCheckedRadioButtonId() == R.id.edit_input_radio_btn_dos);
                } else {
                    // The loaded object is changed and sent back whole; DnsFragment matches it to
                    // its stored copy with equals.
                    config.changeConfigBean(name, url, ip, radioGroup.getCheckedRadioButtonId() == R.id.edit_input_radio_btn_dos);
                }
                Intent intent = new Intent();
                intent.putExtra("intent_key_data", config);
                setResult(RESULT_OK, intent);
                finish();
                break;

        }
    }
}
