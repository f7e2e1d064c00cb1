/*
 * Fragment base class holding the BindListener that MainActivity sets before showing the fragment.
 */
package cn.galrator.oldchat.pages;

public class BaseFragment extends android.support.v4.app.Fragment {

    protected BindListener listener;

    public void setListener(BindListener listener) {
        this.listener = listener;
    }
}
