/*
 * Inflates a fixed loading layout and does nothing else. attachToRoot is false because the
 * fragment manager adds the returned view to the container itself.
 */
package cn.galrator.oldchat.pages;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.galrator.oldchat.R;

/**
 * Shown while the registration id and the user's status are awaited.
 */
public class LoadingFragment extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_loading, container, false);
    }
}
