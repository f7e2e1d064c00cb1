/*
 * Callback a fragment uses to tell its host that binding has finished.
 */
package cn.galrator.oldchat.pages;

public interface BindListener {

    void onBindCompleted();
}
