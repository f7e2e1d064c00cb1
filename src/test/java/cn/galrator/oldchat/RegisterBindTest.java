/*
 * Follows the path from first launch to a bound phone. The register screen sends the phone's
 * details. The bind screen shows the code and QR image and checks the binding on a tap or on a
 * type 1 push. A failed code fetch is retried after a delay. Server state is prepared through Host
 * before launch, so each test starts on the screen that state leads to.
 */
package cn.galrator.oldchat;

import static cn.galrator.oldchat.Host.regId;
import static cn.galrator.oldchat.Host.register;
import static cn.galrator.oldchat.Host.runDue;
import static cn.galrator.oldchat.Host.screen;
import static cn.galrator.oldchat.Host.server;
import static cn.galrator.oldchat.Host.start;
import static cn.galrator.oldchat.Host.waitFor;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.os.Build;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.galrator.oldchat.pages.BindFragment;
import cn.galrator.oldchat.pages.LockScreenFragment;
import cn.galrator.oldchat.pages.MainActivity;
import cn.galrator.oldchat.pages.RegisterFragment;
import cn.jpush.android.api.JPushInterface;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Register and bind. */
@RunWith(RobolectricTestRunner.class)
public class RegisterBindTest {

    @Test
    public void registeringTellsTheServerAboutThePhoneAndShowsTheBindScreen() throws Exception {
        MainActivity activity = start(RegisterFragment.class);
        // The Android ID is set after launch but before the tap, because RegisterFragment reads it
        // at tap time.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2");
        ((EditText) activity.findViewById(R.id.nickname_edit)).setText("王奶奶");
        activity.findViewById(R.id.register_button).performClick();
        waitFor(() -> screen(activity) instanceof BindFragment);
        // The server's record for this registration id holds what the app sent.
        Map<String, Object> phone = server().phone(regId());
        assertEquals("王奶奶", phone.get("nickname"));
        assertEquals("a1b2", phone.get("device_id"));
        assertEquals(Build.MODEL, phone.get("device_model"));
    }

    @Test
    public void bindScreenShowsTheCodeAndFinishesOnceTheServerHasBoundIt() throws Exception {
        String code = register("奶奶");
        MainActivity activity = start(BindFragment.class);
        TextView codeView = activity.findViewById(R.id.bind_code);
        ImageView qrcode = activity.findViewById(R.id.qrcode);
        // Both the code text and the QR image must be present before continuing, since each
        // arrives asynchronously.
        waitFor(() -> code.contentEquals(codeView.getText()) && qrcode.getDrawable() != null);

        // Before the server has bound the code, a tap on finish only shows a toast and the screen
        // stays.
        activity.findViewById(R.id.finish).performClick();
        waitFor(() -> "请加机器人微信，发送绑定码".equals(ShadowToast.getTextOfLatestToast()));

        server().bind(code);
        activity.findViewById(R.id.finish).performClick();
        waitFor(() -> screen(activity) instanceof LockScreenFragment);
        assertEquals("绑定成功", ShadowToast.getTextOfLatestToast());

        activity.onBackPressed();
        waitFor(() -> screen(activity) instanceof BindFragment);
    }

    @Test
    public void boundPushChecksTheBinding() throws Exception {
        server().bind(register("奶奶"));
        // Bound while the bind screen was coming up: the push of type 1 finishes it.
        MainActivity activity = start(LockScreenFragment.class);
        // The bind screen is swapped in by hand, with the activity as its listener, so that the
        // phone is already bound while the bind screen is showing.
        activity.getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_content, bindFragment(activity)).commitNow();
        activity.sendBroadcast(new Intent(JPushInterface.ACTION_MESSAGE_RECEIVED)
                .addCategory(activity.getPackageName()).putExtra(JPushInterface.EXTRA_MESSAGE, "1"));
        waitFor(() -> screen(activity) instanceof LockScreenFragment && "绑定成功".equals(ShadowToast.getTextOfLatestToast()));
    }

    private static BindFragment bindFragment(MainActivity activity) {
        BindFragment fragment = new BindFragment();
        fragment.setListener(activity);
        return fragment;
    }

    @Test
    public void failedCodeFetchToastsAndRetries() throws Exception {
        register("奶奶");
        MainActivity activity = start(BindFragment.class);
        // The phone gets a registration id that the server doesn't know: the code can't be had.
        activity.getSharedPreferences("jpush", 0).edit().putString("registration_id", "unknown" + regId()).commit();
        // onResume is called directly so the bind screen fetches again with the changed id.
        screen(activity).onResume();
        waitFor(() -> "获取绑定码失败".equals(ShadowToast.getTextOfLatestToast()));
        // It asks again only after a pause.
        runDue(500);
        // Half a second of due work brings no second failure toast, so no retry ran in that time.
        assertEquals(1, ShadowToast.shownToastCount());
        // Registering again lets a later retry obtain a code, which waitFor then sees on screen.
        String code = register("奶奶");
        TextView codeView = activity.findViewById(R.id.bind_code);
        waitFor(() -> code.contentEquals(codeView.getText()));
    }
}
