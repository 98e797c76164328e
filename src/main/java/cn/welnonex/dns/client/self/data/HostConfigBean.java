/*
 * Serializable host-override entry mapping one domain to one address, tagged with a signature that
 * alone decides equality and hashing.
 */
package cn.welnonex.dns.client.self.data;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.Objects;

public class HostConfigBean implements Serializable {

    private String sig;         //数据签名
    private String domain;
    private String intelAddress;

    /**
     * Rejects a null or empty domain or address with NullPointerException, since TextUtils.isEmpty
     * is true for both; sig is not checked and may be null.
     */
    public HostConfigBean(String sig, String domain, String intelAddress) {
        if(TextUtils.isEmpty(domain)||TextUtils.isEmpty(intelAddress)) throw new NullPointerException();
        this.sig = sig;
        this.domain = domain;
        this.intelAddress = intelAddress;
    }

    public void changeConfig(String domain, String intelAddress) {
        if(TextUtils.isEmpty(domain)||TextUtils.isEmpty(intelAddress)) throw new NullPointerException();
        this.domain = domain;
        this.intelAddress = intelAddress;
    }

    public String getSig() {
        return sig;
    }

    public void setSig(String sig) {
        this.sig = sig;
    }

    public String getDomain() {
        return domain;
    }

    /**
     * Unlike the constructor and changeConfig, the setters accept null or empty values.
     */
    public void setDomain(String domain) {
        this.domain = domain;
    }

    public String getIntelAddress() {
        return intelAddress;
    }

    public void setIntelAddress(String intelAddress) {
        this.intelAddress = intelAddress;
    }

    @Override
    public boolean equals(Object  obj) {
        if(this==obj) return true;
        if(obj==null || getClass()!=obj.getClass()) return false;
        HostConfigBean o = (HostConfigBean)obj;
        // Only sig is compared, so an entry whose domain or address changed still equals its
        // earlier self.
        return java.util.Objects.equals(sig,o.sig);
    }

    @Override
    public int hashCode() {
        return Objects.hash(sig);
    }
}
