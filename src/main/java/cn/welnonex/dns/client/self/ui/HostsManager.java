/*
 * Loads the host-override list from the "HostsSp" preferences as JSON and indexes it into a
 * domain-to-address map that lookup reads. The map is filled only in the constructor; save writes
 * hostList back but leaves the map as it is, so lookup reflects later list edits only if
 * hostAddresses is updated as well.
 */
package cn.welnonex.dns.client.self.ui;

import android.content.Context;
import android.content.SharedPreferences;

import cn.welnonex.dns.client.self.data.HostConfigBean;
import cn.welnonex.dns.client.self.util.JsonUtils;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

public class HostsManager {

    private static volatile HostsManager instance;

    private SharedPreferences prefs;
    private SharedPreferences.Editor editor;

    public ArrayList<HostConfigBean> hostList;
    public ConcurrentHashMap<String,String> hostAddresses=new ConcurrentHashMap<>();     //数据从 hostList 中获取并封装

    public static HostsManager getInstance(Context context) {
        if (instance == null) {
            synchronized (HostsManager.class) {
                if (instance == null) {
                    instance = new HostsManager(context);
                }
            }
        }
        return instance;
    }

    private HostsManager(Context context) {
        prefs =context.getSharedPreferences("HostsSp", Context.MODE_PRIVATE);
        editor=prefs.edit();
        hostList=JsonUtils.parseList(HostConfigBean.class, prefs.getString("DnsHostList", "[]"));
        for(HostConfigBean HostConfigBean:hostList){
            // With duplicate domains, a later entry overwrites the earlier address.
            hostAddresses.put(HostConfigBean.getDomain(),HostConfigBean.getIntelAddress());
        }
    }

    public final void save() {
        editor.putString("DnsHostList", JsonUtils.toJson(hostList));
        editor.apply();
    }

    public final String lookup(String domain){
        // Exact-key match; a domain with no entry gives null.
        return hostAddresses.get(domain);
    }
}
