/*
 * Entry screen that chooses which page to show from the server's view of this device. It starts
 * with LoadingFragment, then waits until JPush has a registration id. It caches that id in
 * preferences and fetches the user status. The status then picks the bind, lock-screen or register
 * fragment. A failed status request retries every three seconds. When binding finishes, the status
 * lookup runs again, so the screen moves on.
 */
package cn.galrator.oldchat.pages;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;

import cn.galrator.oldchat.R;
import cn.galrator.oldchat.network.ApiClient;
import cn.galrator.oldchat.network.bean.UserStatus;
import cn.galrator.oldchat.util.PreferencesUtil;
import cn.jpush.android.api.JPushInterface;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class MainActivity extends BaseActivity implements BindListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        showFragment(new LoadingFragment());
        ensureRegistrationId();
    }

    /**
     * The listener is set before the commit, so the fragment can call back as soon as it is
     * created. The replace goes into fragment_content, and every switch adds a back-stack entry.
     * The tag is null because the fragment has not been added yet.
     */
    private void showFragment(BaseFragment fragment) {
        fragment.setListener(this);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.fragment_content, fragment, fragment.getTag());
        transaction.addToBackStack(null);
        transaction.commit();
    }


    /**
     * The cached id only decides whether to wait. If it is empty, a background thread polls JPush
     * every 50 ms until an id appears, then calls loadUserStatus from that thread. Otherwise the
     * status is loaded at once. loadUserStatus always reads the live id from JPush, not from the
     * cache.
     */
    private void ensureRegistrationId() {
        String regId = PreferencesUtil.getPreferences(this).getString("reg_id", "");
        if (TextUtils.isEmpty(regId)) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Wait until JPush has assigned a registration id
                    while (TextUtils.isEmpty(JPushInterface.getRegistrationID(MainActivity.this))) {
                        try {
                            Thread.sleep(50L);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    loadUserStatus();
                }
            }).start();
        } else {
            loadUserStatus();
        }
    }

    private void loadUserStatus() {
        // The id is stored so that later launches find a non-empty cached value and skip the
        // polling thread.
        final String reg_id = JPushInterface.getRegistrationID(this);
        PreferencesUtil.getPreferences(this)
                .edit()
                .putString("reg_id", reg_id)
                .apply();
        ApiClient.getApi().fetchUserStatus(reg_id)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<UserStatus>() {
                    @Override
                    public void onCompleted() {}

                    public void onNext(UserStatus status) {
                        onUserStatus(status);
                    }

                    @Override
                    public void onError(Throwable e) {
                        // There is no retry limit. Each failure schedules one more lookup on the
                        // main thread, 3000 ms later.
                        new Handler().postDelayed(() -> loadUserStatus(), 3000);
                    }

                    public void onUserStatus(UserStatus status) {
                        BaseFragment fragment;
                        // Status 1 leads to BindFragment and status 2 to LockScreenFragment. Any
                        // other value, including 0 or an unknown code, falls through to
                        // RegisterFragment.
                        switch (status.getUserStatus()) {
                            case 1:
                                fragment = new BindFragment();
                                break;
                            case 2:
                                fragment = new LockScreenFragment();
                                break;
                            default:
                                fragment = new RegisterFragment();
                        }
                        showFragment(fragment);
                    }
                });
    }

    @Override
    public void onBindCompleted() {
        loadUserStatus();
    }
}
