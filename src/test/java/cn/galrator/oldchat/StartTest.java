/*
 * Starts MainActivity through Host for each status the server can hold for this phone: unknown,
 * registered or bound. Host.start is given the screen that status should lead to. When the status
 * request fails, the loading screen stays and the app asks again after a pause. The last test
 * swaps Host's shared server for a new, empty one, so the phone is unknown again when the retry
 * succeeds.
 */
package cn.galrator.oldchat;

import static cn.galrator.oldchat.Host.register;
import static cn.galrator.oldchat.Host.runDue;
import static cn.galrator.oldchat.Host.screen;
import static cn.galrator.oldchat.Host.server;
import static cn.galrator.oldchat.Host.start;
import static cn.galrator.oldchat.Host.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.galrator.oldchat.pages.BindFragment;
import cn.galrator.oldchat.pages.LoadingFragment;
import cn.galrator.oldchat.pages.LockScreenFragment;
import cn.galrator.oldchat.pages.MainActivity;
import cn.galrator.oldchat.pages.RegisterFragment;
import cn.galrator.oldchat.util.PreferencesUtil;
import cn.jpush.android.api.JPushInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import standin.ChatServer;

/** The start shows the screen for the server's status of this phone. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void unknownPhoneIsAskedToRegisterAndItsRegistrationIdIsSaved() throws Exception {
        MainActivity activity = start(RegisterFragment.class);
        // The registration id JPush gave this phone must be stored in preferences under reg_id.
        assertEquals(JPushInterface.getRegistrationID(activity),
                PreferencesUtil.getPreferences(activity).getString("reg_id", null));
    }

    @Test
    public void registeredPhoneIsAskedToBind() throws Exception {
        register("奶奶");
        start(BindFragment.class);
    }

    @Test
    public void boundPhoneShowsTheLockScreen() throws Exception {
        // Binding uses the code that register returned, turning the phone's status to bound.
        server().bind(register("奶奶"));
        start(LockScreenFragment.class);
    }

    @Test
    public void failedStatusCheckIsAskedAgainAfterAPause() throws Exception {
        server().stop();
        MainActivity activity;
        try {
            activity = start(LoadingFragment.class);
            runDue(500);
        } finally {
            // The new server starts empty and replaces Host's static field in finally, so later
            // tests get a working server even if start fails.
            ReflectionHelpers.setStaticField(Host.class, "server", ChatServer.start(17002));
        }
        runDue(500);
        // After a further 500 ms the app is still loading. Once its retry reaches the empty
        // server, the unknown phone is sent to registration.
        assertTrue(screen(activity) instanceof LoadingFragment);
        waitFor(() -> screen(activity) instanceof RegisterFragment);
    }
}
