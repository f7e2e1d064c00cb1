package cn.galrator.oldchat.network.bean;

/**
 * The answer to a sent reply; the app reads nothing from it.
 */
public class SendMsgRes {
}
