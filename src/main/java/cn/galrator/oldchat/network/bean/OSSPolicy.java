/*
 * Gson bean with four JSON fields: OSSAccessKeyId, policy, signature and timeout. Each field has a
 * plain getter and setter and no validation. If a key is absent from the JSON, the string fields
 * stay null and timeout stays 0.
 */
package cn.galrator.oldchat.network.bean;

import com.google.gson.annotations.SerializedName;

public class OSSPolicy {

    /**
     * The Java field name matches the JSON key exactly, so the annotation only pins the mapping if
     * the field is renamed.
     */
    @SerializedName("OSSAccessKeyId")
    private String OSSAccessKeyId;

    @SerializedName("policy")
    private String policy;

    @SerializedName("signature")
    private String signature;

    @SerializedName("timeout")
    private long timeout;

    public String getOSSAccessKeyId() {
        return OSSAccessKeyId;
    }

    public String getPolicy() {
        return policy;
    }

    public String getSignature() {
        return signature;
    }

    public long getTimeout() {
        return timeout;
    }

    public void setOSSAccessKeyId(String OSSAccessKeyId) {
        this.OSSAccessKeyId = OSSAccessKeyId;
    }

    public void setPolicy(String policy) {
        this.policy = policy;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public void setTimeout(long timeout) {
        this.timeout = timeout;
    }
}
