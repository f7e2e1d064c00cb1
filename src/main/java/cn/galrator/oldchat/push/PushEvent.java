/*
 * Immutable carrier of the numeric push type that PushReceiver posts on the EventBus.
 */
package cn.galrator.oldchat.push;

/**
 * A push: type 0 is a new message, 1 that the phone is bound.
 */
public class PushEvent {

    private int type;

    public PushEvent(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }
}
