/*
 * Gson body of fetchBindCode. BindFragment shows bindCode as text and gives the qrcode string to
 * Glide as the image to load.
 */
package cn.galrator.oldchat.network.bean;

import com.google.gson.annotations.SerializedName;

public class UserCode {

    @SerializedName("bind_code")
    private String bindCode;

    @SerializedName("qrcode")
    private String qrcode;

    public String getBindCode() {
        return bindCode;
    }

    public String getQrcode() {
        return qrcode;
    }

    public void setBindCode(String bindCode) {
        this.bindCode = bindCode;
    }

    public void setQrcode(String qrcode) {
        this.qrcode = qrcode;
    }
}
