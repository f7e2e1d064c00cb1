/*
 * Integer codes for message kinds: text 0, image 1, voice 2.
 */
package cn.galrator.oldchat.network.bean;

public interface MsgType {

    int TEXT = 0;
    int IMAGE = 1;
    int VOICE = 2;
}
