/*
 * Serializable description of one DNS server choice: a display name, a domain string, an address
 * string and a flag saying whether the server is reached over HTTPS. Identity rests only on sig,
 * because equals and hashCode ignore every other field, so list lookups such as indexOf match
 * entries by signature even after their contents change.
 */
package cn.welnonex.dns.client.self.data;

import java.io.Serializable;
import java.util.Objects;

public class DNSConfigBean implements Serializable {
    private String sig;

    private String configName;
    private String intelDomain;
    private String intelAddress;
    private boolean isHttpsServer;//是否是https服务器

    public DNSConfigBean(String sig, String configName, String intelDomain, String intelAddress,boolean isHttpsServer) {
        this.sig = sig;
        this.configName = configName;
        this.intelDomain = intelDomain;
        this.intelAddress = intelAddress;
        this.isHttpsServer=isHttpsServer;
    }

    /**
     * Rewrites every field except sig, so the bean stays equal to its earlier self and can still
     * be found and replaced in a list by signature.
     */
    public void changeConfigBean(String configName, String intelDomain, String intelAddress,boolean isHttpsServer) {
        this.configName = configName;
        this.intelDomain = intelDomain;
        this.intelAddress = intelAddress;
        this.isHttpsServer=isHttpsServer;
    }

    public String getSig() {
        return sig;
    }

    public void setSig(String sig) {
        this.sig = sig;
    }

    public String getConfigName() {
        return configName;
    }

    public void setConfigName(String configName) {
        this.configName = configName;
    }

    public String getIntelDomain() {
        return intelDomain;
    }

    public void setIntelDomain(String intelDomain) {
        this.intelDomain = intelDomain;
    }

    public String getIntelAddress() {
        return intelAddress;
    }

    public void setIntelAddress(String intelAddress) {
        this.intelAddress = intelAddress;
    }
    public boolean isHttpsServer() {
        return isHttpsServer;
    }

    public void setHttpsServer(boolean httpsServer) {
        isHttpsServer = httpsServer;
    }

    @Override
    public boolean equals(Object  obj) {
        if(this==obj) return true;
        if(obj==null || getClass()!=obj.getClass()) return false;
        DNSConfigBean o = (DNSConfigBean)obj;
        // Example: two beans with sig "a" but different names are equal, and two beans whose sig
        // is null are also equal, since Objects.equals treats two nulls as equal.
        return java.util.Objects.equals(sig,o.sig);
    }

    @Override
    public int hashCode() {
        return Objects.hash(sig);
    }
}
