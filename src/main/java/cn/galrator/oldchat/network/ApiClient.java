package cn.galrator.oldchat.network;

import c.a.a.i;
import c.s;

public class ApiClient {

    private static s retrofit = new s.a_2()
            .a("http://203.0.113.10:7002/")
            .a(c.b.a.a_2.a())
            .a(i.a())
            .a();

    public static ChatApi getApi() {
        return retrofit.a(ChatApi.class);
    }
}
