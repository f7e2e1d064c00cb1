package cn.galrator.oldchat.network;

import c.c.c_2;
import c.c.e;
import c.c.f;
import c.c.o;
import c.c.t;

import cn.galrator.oldchat.network.bean.BindCode;
import cn.galrator.oldchat.network.bean.SendMsgRes;
import cn.galrator.oldchat.network.bean.UserCode;
import cn.galrator.oldchat.network.bean.UserMsg;
import cn.galrator.oldchat.network.bean.UserStatus;

import rx.d_2;

public interface ChatApi {

    @f(a = "/users/code")
    d_2<UserCode> fetchBindCode(@t(a = "reg_id") String regId);

    @o(a = "/users/register")
    @e
    d_2<BindCode> registerUser(@c_2(a = "reg_id") String regId, @c_2(a = "device_id") String deviceId,
                               @c_2(a = "device_model") String deviceModel, @c_2(a = "nickname") String nickname);

    @o(a = "/msg/send")
    @e
    d_2<SendMsgRes> sendMessage(@c_2(a = "reg_id") String regId, @c_2(a = "msg_id") long msgId,
                                @c_2(a = "content") String content, @c_2(a = "type") int type);

    @f(a = "/users/msg")
    d_2<UserMsg> fetchUnreadMessages(@t(a = "reg_id") String regId, @t(a = "read") int read);

    @f(a = "/users/status")
    d_2<UserStatus> fetchUserStatus(@t(a = "reg_id") String regId);
}
