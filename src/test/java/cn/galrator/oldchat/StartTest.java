package cn.galrator.oldchat;

import static cn.galrator.oldchat.ServerRule.server;
import static cn.galrator.oldchat.ServerRule.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.support.v4.app.Fragment;

import cn.galrator.oldchat.network.ApiClient;
import cn.galrator.oldchat.pages.BindFragment;
import cn.galrator.oldchat.pages.LockScreenFragment;
import cn.galrator.oldchat.pages.MainActivity;
import cn.galrator.oldchat.pages.RegisterFragment;
import cn.galrator.oldchat.util.PreferencesUtil;
import cn.jpush.android.api.JPushInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J1: the start shows the screen for the server's status of this phone. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    static MainActivity start(Class<? extends Fragment> screen) throws Exception {
        // The phone is locked, as when the lock screen comes up.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(KeyguardManager.class)).setKeyguardLocked(true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> screen.isInstance(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_content)));
        return activity;
    }

    static String register(String nickname) throws Exception {
        String regId = JPushInterface.getRegistrationID(RuntimeEnvironment.getApplication());
        return ApiClient.getApi().registerUser(regId, "device", "model", nickname).toBlocking().first().getBindCode();
    }

    @Test
    public void unknownPhoneIsAskedToRegisterAndItsRegistrationIdIsSaved() throws Exception {
        server();
        MainActivity activity = start(RegisterFragment.class);
        assertEquals(JPushInterface.getRegistrationID(activity),
                PreferencesUtil.getPreferences(activity).getString("reg_id", null));
    }

    @Test
    public void registeredPhoneIsAskedToBind() throws Exception {
        server();
        register("奶奶");
        start(BindFragment.class);
    }

    @Test
    public void boundPhoneShowsTheLockScreen() throws Exception {
        server().bind(register("奶奶"));
        start(LockScreenFragment.class);
    }
}
