/*
 * Gson-mapped body of registerUser, holding the JSON field bind_code in bindCode.
 */
package cn.galrator.oldchat.network.bean;

import com.google.gson.annotations.SerializedName;

public class BindCode {

    @SerializedName("bind_code")
    private String bindCode;

    public String getBindCode() {
        return bindCode;
    }

    public void setBindCode(String bindCode) {
        this.bindCode = bindCode;
    }
}
