/*
 * Gson body of fetchUnreadMessages, holding one nested msg object and an unread counter. The
 * nested MsgBean maps the server's snake_case keys, such as send_time and sender_displayname, onto
 * camelCase fields. If a key is absent, the field keeps its Java default: null for msg and the
 * strings, 0 for the numbers.
 */
package cn.galrator.oldchat.network.bean;

import com.google.gson.annotations.SerializedName;

public class UserMsg {

    /**
     * This is a single object, not a list, so one response carries at most one message.
     */
    @SerializedName("msg")
    private MsgBean msg;

    @SerializedName("unread")
    private int unread;

    public MsgBean getMsg() {
        return msg;
    }

    public int getUnread() {
        return unread;
    }

    public void setMsg(MsgBean msg) {
        this.msg = msg;
    }

    public void setUnread(int unread) {
        this.unread = unread;
    }

    /**
     * The class is static, so Gson can create it without an enclosing UserMsg instance.
     */
    public static class MsgBean {
        @SerializedName("content")
        private String content;

        @SerializedName("id")
        private long id;

        /**
         * Kept as a raw long exactly as the server sends it, with no conversion.
         */
        @SerializedName("send_time")
        private long sendTime;

        @SerializedName("sender_avatar")
        private String senderAvatar;

        @SerializedName("sender_displayname")
        private String senderDisplayname;

        /**
         * The int code of the message kind, with the same 0, 1 and 2 values that MsgType names.
         */
        @SerializedName("type")
        private int type;

        @SerializedName("gender")
        private int gender;

        public String getContent() {
            return content;
        }

        public int getGender() {
            return gender;
        }

        public long getId() {
            return id;
        }

        public long getSendTime() {
            return sendTime;
        }

        public String getSenderAvatar() {
            return senderAvatar;
        }

        public String getSenderDisplayname() {
            return senderDisplayname;
        }

        public int getType() {
            return type;
        }

        public void setContent(String content) {
            this.content = content;
        }

        public void setGender(int gender) {
            this.gender = gender;
        }

        public void setId(long id) {
            this.id = id;
        }

        public void setSendTime(long sendTime) {
            this.sendTime = sendTime;
        }

        public void setSenderAvatar(String senderAvatar) {
            this.senderAvatar = senderAvatar;
        }

        public void setSenderDisplayname(String senderDisplayname) {
            this.senderDisplayname = senderDisplayname;
        }

        public void setType(int type) {
            this.type = type;
        }
    }
}
