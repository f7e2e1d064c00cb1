/*
 * Collects a nickname and, when the button is tapped, sends it to the server together with the
 * push registration id, the Android ID and the device model. The request runs on the IO scheduler
 * and its result arrives on the main thread. Success hands control to the listener inherited from
 * BaseFragment, and failure shows a short toast. Every input is read at tap time, not when the
 * view is created.
 */
package cn.galrator.oldchat.pages;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import cn.galrator.oldchat.R;
import cn.galrator.oldchat.network.ApiClient;
import cn.galrator.oldchat.network.bean.BindCode;
import cn.jpush.android.api.JPushInterface;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Registers this phone under the nickname typed in, then lets the listener show the bind screen.
 */
public class RegisterFragment extends BaseFragment {

    private EditText nicknameView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_register, container, false);
        nicknameView = view.findViewById(R.id.nickname_edit);
        view.findViewById(R.id.register_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                register();
            }
        });
        return view;
    }

    private void register() {
        // Captured as final so the toast in onError can use it. getActivity() is read once, when
        // the tap happens.
        final Activity activity = getActivity();
        String reg_id = JPushInterface.getRegistrationID(activity);
        String deviceId = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
        ApiClient.getApi().registerUser(reg_id, deviceId, Build.MODEL, nicknameView.getText().toString())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<BindCode>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onNext(BindCode bindCode) {
                        // The listener is optional. Without one, a successful registration leaves
                        // this screen showing. The returned BindCode is not read here.
                        if (listener != null) {
                            listener.onBindCompleted();
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        Toast.makeText(activity, "注册失败", Toast.LENGTH_SHORT).show();
                    }
                });
    }
}
