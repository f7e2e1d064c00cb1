/*
 * Declares the chat server's HTTP endpoints as Retrofit methods, each keyed by the push
 * registration id. Every method returns a cold Observable: the request runs only when it is
 * subscribed, and callers choose the threads. GET endpoints send their arguments as query
 * parameters, while POST endpoints send them as form-encoded fields. Because the paths start with
 * "/", they resolve against the host root of the base URL.
 */
package cn.galrator.oldchat.network;

import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

import cn.galrator.oldchat.network.bean.BindCode;
import cn.galrator.oldchat.network.bean.SendMsgRes;
import cn.galrator.oldchat.network.bean.UserCode;
import cn.galrator.oldchat.network.bean.UserMsg;
import cn.galrator.oldchat.network.bean.UserStatus;

import rx.Observable;

public interface ChatApi {

    @GET("/users/code")
    Observable<UserCode> fetchBindCode(@Query("reg_id") String regId);

    /**
     * The form fields reg_id, device_id, device_model and nickname are posted, and the body is
     * parsed into BindCode.
     */
    @POST("/users/register")
    @FormUrlEncoded
    Observable<BindCode> registerUser(@Field("reg_id") String regId, @Field("device_id") String deviceId,
                               @Field("device_model") String deviceModel, @Field("nickname") String nickname);

    /**
     * msgId and type are sent as their decimal text in the form body.
     */
    @POST("/msg/send")
    @FormUrlEncoded
    Observable<SendMsgRes> sendMessage(@Field("reg_id") String regId, @Field("msg_id") long msgId,
                                @Field("content") String content, @Field("type") int type);

    /**
     * The int read is sent as a query parameter, and the response holds at most one message plus
     * an unread count.
     */
    @GET("/users/msg")
    Observable<UserMsg> fetchUnreadMessages(@Query("reg_id") String regId, @Query("read") int read);

    @GET("/users/status")
    Observable<UserStatus> fetchUserStatus(@Query("reg_id") String regId);
}
