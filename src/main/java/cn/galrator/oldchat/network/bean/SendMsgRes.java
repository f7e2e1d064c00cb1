package cn.galrator.oldchat.network.bean;

import com.google.gson.annotations.SerializedName;

public class SendMsgRes {

    @SerializedName("msg_id")
    private long msgId;
}
