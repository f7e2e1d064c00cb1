/*
 * Gson target that holds the integer read from the JSON field "status".
 */
package cn.galrator.oldchat.network.bean;

import com.google.gson.annotations.SerializedName;

public class UserStatus {

    @SerializedName("status")
    private int userStatus;

    public int getUserStatus() {
        return userStatus;
    }
}
