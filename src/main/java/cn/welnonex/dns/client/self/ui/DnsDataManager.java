/*
 * Holds the DNS server list and the currently chosen server, loading both from the "DnsSp"
 * preferences as JSON when the singleton is first built and writing them back through the shared
 * editor. Callers change nowDns or dnsList directly; saveDnsList persists the list, while
 * clearNowDns drops the choice so getNowDns falls back to the built-in entry.
 */
package cn.welnonex.dns.client.self.ui;

import android.arch.lifecycle.ViewModel;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import cn.welnonex.dns.client.R;
import cn.welnonex.dns.client.self.WelnoNexApp;
import cn.welnonex.dns.client.self.data.DNSConfigBean;
import cn.welnonex.dns.client.self.util.JsonUtils;

import java.util.ArrayList;

public class DnsDataManager extends ViewModel {

    private static volatile DnsDataManager instance;

    private SharedPreferences prefs;
    public SharedPreferences.Editor editor;

    public DNSConfigBean nowDns;        //当前使用的DNS

    public ArrayList<DNSConfigBean> dnsList = new ArrayList<>();        //DNS列表

    /**
     * A missing or empty NowDns string leaves nowDns null, and a missing DnsList string keeps the
     * empty list, so a first run starts with no saved choice and no servers.
     */
    private DnsDataManager(Context context) {
        prefs = context.getSharedPreferences("DnsSp", Context.MODE_PRIVATE);
        editor = prefs.edit();

        //读取nowDns
        if (TextUtils.isEmpty(prefs.getString("NowDns", null))) {
            nowDns = null;
        } else {
            nowDns = JsonUtils.fromJson(DNSConfigBean.class, prefs.getString("NowDns", ""));
        }
        //读取dnsList
        if (!TextUtils.isEmpty(prefs.getString("DnsList", null))) {
            //读取当前DNS列表
            dnsList = JsonUtils.parseList(DNSConfigBean.class, prefs.getString("DnsList", "[]"));
        }
    }

    /**
     * Double-checked locking on a volatile field builds one instance; the context passed on later
     * calls is ignored.
     */
    public static DnsDataManager getInstance(Context context) {
        if (instance == null) {
            synchronized (DnsDataManager.class) {
                if (instance == null) {
                    instance = new DnsDataManager(context);
                }
            }
        }
        return instance;
    }

    /**
     * Never returns null. With no saved choice, a new built-in HTTPS entry with sig "welnonex" is
     * built on each call, so compare results with equals, not ==.
     */
    public final DNSConfigBean getNowDns(){
        if(nowDns==null) {              //默认使用内置的DNS
            return new DNSConfigBean("welnonex", WelnoNexApp.getInstance().getText(R.string.dns_list_item_name_def).toString()
                    , "https://dns.example/test-dns-query", null,true);
        }
        return nowDns;
    }

    public final void clearNowDns(){
        nowDns=null;
        // Storing null removes the key, so the next construction also finds no saved choice.
        editor.putString("NowDns", null);
        editor.apply();
    }

    public final void saveDnsList(){
        editor.putString("DnsList", JsonUtils.toJson(dnsList));
        editor.apply();
    }
}
