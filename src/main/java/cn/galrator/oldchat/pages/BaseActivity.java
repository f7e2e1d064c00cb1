/*
 * Empty FragmentActivity subclass that adds no behaviour of its own.
 */
package cn.galrator.oldchat.pages;

import android.support.v4.app.FragmentActivity;

public class BaseActivity extends FragmentActivity {
}
