/*
 * Shows the bind code and QR image that the server issues for this device, then checks whether the
 * binding went through. The bind code is fetched again on every resume, and a failed fetch retries
 * every three seconds. A status check runs either when the finish button is tapped or when a
 * PushEvent of type 1 arrives on the EventBus. When the server reports status 2, the fragment
 * tells its BindListener, and MainActivity then swaps the screen. EventBus registration is tied to
 * the view's lifetime: it happens in onCreateView and is undone in onDestroyView.
 */
package cn.galrator.oldchat.pages;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.galrator.oldchat.R;
import cn.galrator.oldchat.network.ApiClient;
import cn.galrator.oldchat.network.bean.UserCode;
import cn.galrator.oldchat.network.bean.UserStatus;
import cn.galrator.oldchat.push.PushEvent;
import cn.jpush.android.api.JPushInterface;

import com.bumptech.glide.Glide;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class BindFragment extends BaseFragment {

    /**
     * These views are set in onCreateView and are null before it runs.
     */
    private TextView bindCodeView;
    private ImageView qrcodeView;
    private TextView finishButton;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_bind, container, false);
        qrcodeView = view.findViewById(R.id.qrcode);
        bindCodeView = view.findViewById(R.id.bind_code);
        finishButton = view.findViewById(R.id.finish);
        finishButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                bindAccount();
            }
        });
        // This is paired with the unregister in onDestroyView. Together they keep events flowing
        // only while the view exists, and they stop a second registration from happening when the
        // view is rebuilt.
        EventBus.getDefault().register(this);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        EventBus.getDefault().unregister(this);
    }

    /**
     * MAIN delivery puts this on the UI thread, so bindAccount's toasts and listener call are safe
     * here. Only events of type 1 trigger a check.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(PushEvent event) {
        if (event.getType() == 1) {
            bindAccount();
        }
    }

    /**
     * Asks the server for this device's status, using the JPush registration id. The request runs
     * on an io thread, and the result arrives on the main thread. The activity is captured up
     * front so the toast can still use it later. onError is empty, so a failed request changes
     * nothing on screen.
     */
    private void bindAccount() {
        final Activity activity = getActivity();
        String reg_id = JPushInterface.getRegistrationID(activity);
        ApiClient.getApi().fetchUserStatus(reg_id)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<UserStatus>() {
                    @Override
                    public void onCompleted() {

                    }

                    public void onNext(UserStatus status) {
                        onUserStatus(status);
                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    public void onUserStatus(UserStatus status) {
                        // Status 2 is the same value that MainActivity routes to
                        // LockScreenFragment. Any other value keeps the user on this screen and
                        // shows a prompt toast.
                        if (status.getUserStatus() == 2) {
                            Toast.makeText(activity, "绑定成功", Toast.LENGTH_SHORT).show();
                            // The listener exists only if setListener was called, which
                            // MainActivity.showFragment always does before committing.
                            if (listener != null) {
                                listener.onBindCompleted();
                            }
                        } else {
                            Toast.makeText(activity, "请加机器人微信，发送绑定码", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }

    /**
     * The code is requested again on every resume, so coming back to the fragment refreshes the
     * bind code and QR image.
     */
    @Override
    public void onResume() {
        super.onResume();
        final Context context = getActivity();
        String reg_id = JPushInterface.getRegistrationID(context);
        ApiClient.getApi().fetchBindCode(reg_id)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<UserCode>() {
                    @Override
                    public void onCompleted() {
                    }

                    public void onNext(UserCode code) {
                        onBindCode(code);
                    }

                    @Override
                    public void onError(Throwable e) {
                        Toast.makeText(context, "获取绑定码失败", Toast.LENGTH_SHORT).show();
                        // On failure, the Handler queues a retry on the main looper, because the
                        // errors arrive there through observeOn. The retry reruns onResume after
                        // 3000 ms. Each failure schedules exactly one more attempt, so retries go
                        // on until a fetch succeeds.
                        new Handler().postDelayed(() -> BindFragment.this.onResume(), 3000);
                    }

                    public void onBindCode(UserCode code) {
                        bindCodeView.setText(code.getBindCode());
                        // Glide loads the qrcode string as its image source, using the activity
                        // context captured earlier.
                        Glide.with(context)
                                .load(code.getQrcode())
                                .into(qrcodeView);
                    }
                });
    }

}
