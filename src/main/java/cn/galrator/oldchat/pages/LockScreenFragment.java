/*
 * Shows a full-screen page over the lock screen with the clock, the latest unread chat message and
 * a hold-to-record reply button. Unread messages are fetched into currentMsg on resume, on a push
 * event and from the next button. refreshMessageView then renders that message as text, image or
 * voice, and may read it aloud while onInputTextSelectionChanged highlights the spoken part.
 * Pressing the send button starts a recording, sliding up marks it cancelled, and releasing
 * uploads the file and posts a reply tied to the current message's id. A ClockThread started in
 * onResume and interrupted in onPause refreshes the clock every second on the UI thread.
 */
package cn.galrator.oldchat.pages;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.support.v7.widget.CardView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.galrator.oldchat.App;
import cn.galrator.oldchat.R;
import cn.galrator.oldchat.lock.LockScreenService;
import cn.galrator.oldchat.network.ApiClient;
import cn.galrator.oldchat.network.bean.MsgType;
import cn.galrator.oldchat.network.bean.SendMsgRes;
import cn.galrator.oldchat.network.bean.UserMsg;
import cn.galrator.oldchat.push.PushEvent;
import cn.galrator.oldchat.util.AppUtils;
import cn.galrator.oldchat.util.AudioRecorder;
import cn.galrator.oldchat.util.FileDownloader;
import cn.galrator.oldchat.util.OssUploader;
import cn.galrator.oldchat.util.PreferencesUtil;
import cn.jpush.android.api.JPushInterface;

import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;
import com.bumptech.glide.Glide;
import com.yanzhenjie.permission.AndPermission;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import rx.android.schedulers.AndroidSchedulers;
import rx.Subscriber;
import rx.schedulers.Schedulers;

public class LockScreenFragment extends BaseFragment implements App.InputSelectionListener {
    /**
     * Indexed by Calendar.DAY_OF_WEEK minus one, so the array starts on Sunday.
     */
    private static final String[] WEEK_DAYS = new String[]{"周日", "周一", "周二", "周三", "周四", "周五", "周六"};
    private ClockThread clockThread;

    private TextView timeView;
    private TextView dateView;
    private TextView nicknameView;
    private TextView sendTimeView;
    private TextView unreadView;
    private TextView receivedTextView;
    private TextView nextButton;
    private TextView sendButton;
    private ImageView receivedImageView;
    private ImageView avatarView;
    private LinearLayout receivedAudioLayout;
    private LinearLayout receivedAudioLeftLayout;
    private TextView receivedAudioRightView;

    private CardView cardView;

    private ProgressDialog progressDialog;
    private LinearLayout maskLayout;
    private TextView recordTipsView;
    private ImageView recordLevelView;

    private MediaPlayer mediaPlayer;
    private AnimationDrawable audioAnimation;

    /**
     * Set by ACTION_MOVE of the send button and read both at release and by RecordLevelHandler to
     * switch the overlay into its cancel state.
     */
    private boolean cancelRequested = false;
    /**
     * Reset to 0 on each press so RecordLevelHandler takes the first level of the new recording as
     * its baseline.
     */
    private int baseLevel = 0;

    private RecordLevelHandler levelHandler = new RecordLevelHandler(this);
    /**
     * Latest non-empty message from the server; a fetch that returns nothing leaves it unchanged,
     * and every method needing a message returns early while it is null.
     */
    private UserMsg currentMsg;
    /**
     * Guards loadUnreadMessage against overlapping fetches; cleared only when the request errors
     * or completes.
     */
    private boolean requestPending = false;

    /**
     * Offers to open the system permission editor for showing over the lock screen, only on
     * devices matched by AppUtils.isXiaomiDevice. The "checkLockScreen" flag is stored when the
     * dialog is cancelled or its negative button is chosen, but not by the positive button. After
     * going to settings, the dialog therefore appears again on the next onResume until one of the
     * other two paths is taken.
     */
    private void checkLockScreenSetting() {
        boolean checked = PreferencesUtil.getPreferences(getActivity()).getBoolean("checkLockScreen", false);
        if (AppUtils.isXiaomiDevice() && !checked) {
            AlertDialog dialog = new AlertDialog.Builder(getActivity())
                    .setTitle("提示")
                    .setMessage("给予App锁屏显示权限，可以替代系统锁屏，方便老人使用。")
                    .setPositiveButton("去设置", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent();
                            // Targets a vendor permission screen by action string and passes this
                            // package's name so that screen opens for this app.
                            intent.setAction("miui.intent.action.APP_PERM_EDITOR");
                            intent.addCategory("android.intent.category.DEFAULT");
                            intent.putExtra("extra_pkgname", getActivity().getPackageName());
                            getActivity().startActivity(intent);
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            PreferencesUtil.getPreferences(getActivity()).edit().putBoolean("checkLockScreen", true).apply();
                        }
                    })
                    .setNegativeButton("已设置", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            PreferencesUtil.getPreferences(getActivity()).edit().putBoolean("checkLockScreen", true).apply();
                        }
                    })
                    .create();
            dialog.show();
            // AlertDialog builds its buttons when shown, so their colours can only be applied
            // after show().
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(Color.parseColor("#1AAD19"));
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(Color.parseColor("#888888"));
        }
    }

    /**
     * Requests the microphone group at runtime. It is reached only when AudioRecorder fails to
     * start, so a denial just shows a toast, and after granting the user must press again.
     */
    private void requestRecordPermission() {
        AndPermission.with(this)
                .runtime()
                .permission(com.yanzhenjie.permission.runtime.Permission.Group.MICROPHONE)
                .onGranted(
                        data -> onPermissionGranted(data)
                ).onDenied(
                data -> onPermissionDenied(data)
        ).start();
    }

    private static void onPermissionGranted(List data) {
    }

    private void onPermissionDenied(List data) {
        Toast.makeText(getActivity(), "获取录音权限失败", Toast.LENGTH_SHORT).show();
    }

    /**
     * From API 27 the activity methods replace the older window flags. Both paths keep the page
     * visible over the keyguard, turn the screen on and ask the keyguard to dismiss itself. The
     * null callback means no notice of whether dismissal succeeded.
     */
    private void showOverLockScreen() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            getActivity().setShowWhenLocked(true);
            getActivity().setTurnScreenOn(true);
            KeyguardManager keyguardManager = (KeyguardManager) getActivity().getSystemService(Context.KEYGUARD_SERVICE);
            keyguardManager.requestDismissKeyguard(getActivity(), null);
        } else {
            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                    WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                    WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        }
    }

    /**
     * Lays the window out edge to edge with the navigation bar hidden in sticky immersive mode.
     * setSystemUiVisibility replaces the whole flag set rather than adding to it. On Lollipop and
     * above, the second call therefore leaves a stable full-screen layout with a light status bar
     * in place of the navigation-hiding flags.
     */
    private void setupWindowFlags() {
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);

        getActivity().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Transparent status bar drawn by the window from Lollipop on.
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            getActivity().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getActivity().getWindow().setStatusBarColor(Color.TRANSPARENT);
        }
    }

    /**
     * Builds a 24-hour time padded to two digits, so 9:05 shows "09:05". Calendar months start at
     * 0, hence the +1. DAY_OF_WEEK runs from 1 (Sunday) to 7, so Sunday maps to WEEK_DAYS[0].
     */
    private void updateClock() {
        Calendar calendar = Calendar.getInstance();
        String hourText = String.format("%02d", calendar.get(Calendar.HOUR_OF_DAY));
        String minuteText = String.format("%02d", calendar.get(Calendar.MINUTE));
        timeView.setText(hourText + ":" + minuteText);
        dateView.setText(calendar.get(Calendar.YEAR) + "年" + (calendar.get(Calendar.MONTH) + 1)
                + "月" + calendar.get(Calendar.DAY_OF_MONTH) + "日 " + WEEK_DAYS[calendar.get(Calendar.DAY_OF_WEEK) - 1]);
    }

    /**
     * Fetches the newest unread message for this device's push registration ID on an IO thread and
     * handles the result on the main thread. A call made while another is in flight is dropped,
     * not queued, so a push arriving during a fetch is lost until the next trigger. The read value
     * goes to the server unchanged and also decides whether the result is announced.
     */
    private void loadUnreadMessage(int read) {
        if (requestPending) {
            return;
        }
        requestPending = true;
        ApiClient.getApi()
                .fetchUnreadMessages(JPushInterface.getRegistrationID(getActivity()), read)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<UserMsg>() {
                    @Override
                    public void onNext(UserMsg data) {
                        if (data == null || data.getMsg() == null) {
                            // read is 1 only from the next button; push events and the initial
                            // load pass 0. Only an explicit request announces that nothing is new
                            // or reads the new message aloud.
                            if (read == 1) {
                                App app = (App) LockScreenFragment.this.getActivity().getApplicationContext();
                                app.speak("暂无新消息", true, "2", "-1");
                            }
                        } else {
                            // An empty result keeps the previous currentMsg, so the page goes on
                            // showing the last message instead of clearing.
                            currentMsg = data;
                        }
                        // Redraws even when nothing new arrived. Speech is requested only for an
                        // explicit next request that brought a message, so a push or a resume
                        // updates the view silently.
                        refreshMessageView(read == 1 && data != null && data.getMsg() != null);
                    }

                    @Override
                    public void onError(Throwable e) {
                        requestPending = false;
                    }

                    @Override
                    public void onCompleted() {
                        requestPending = false;
                    }
                });
    }

    /**
     * Shared by every playback started in playAudio: when the clip ends it stops the speaker
     * animation, rewinds it to frame 0 for the idle icon, and releases the player.
     */
    private MediaPlayer.OnCompletionListener onCompletionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            audioAnimation.stop();
            audioAnimation.selectDrawable(0);
            mediaPlayer.release();
        }
    };

    /**
     * Works as a toggle: if the animation runs and the player is still playing, the call stops and
     * releases it; otherwise it creates a new player for the path. MediaPlayer.create returns null
     * when the source cannot be prepared, and then nothing starts and the animation stays idle.
     */
    private void playAudio(String filePath) {
        if (audioAnimation.isRunning()
                && mediaPlayer != null && mediaPlayer.isPlaying()) {
            audioAnimation.stop();
            audioAnimation.selectDrawable(0);
            mediaPlayer.stop();
            mediaPlayer.release();
        } else {
            mediaPlayer = MediaPlayer.create(getActivity(), Uri.parse(filePath));
            if (mediaPlayer != null) {
                audioAnimation.start();
                mediaPlayer.start();
                mediaPlayer.setOnCompletionListener(onCompletionListener);
            }
        }
    }

    /**
     * Renders currentMsg into the card and returns at once when there is none. The unread count
     * decides the header text, its colour and whether the next button is enabled: 3 gives a red
     * count line and an enabled button, 0 disables it. The speak flag affects only side effects:
     * speaking text and playing or downloading voice. Setting plain content text also removes
     * highlight spans left by onInputTextSelectionChanged.
     */
    private void refreshMessageView(boolean speak) {
        if (currentMsg == null || currentMsg.getMsg() == null) {
            return;
        }
        UserMsg.MsgBean msg = currentMsg.getMsg();

        nicknameView.setText(msg.getSenderDisplayname());
        sendTimeView.setText(AppUtils.formatTime(msg.getSendTime()));
        int unread = currentMsg.getUnread();
        if (unread > 0) {
            unreadView.setText("你有 " + unread + " 条新消息");
            unreadView.setTextColor(Color.parseColor("#D84E43"));
            nextButton.setEnabled(true);
        } else {
            unreadView.setText("暂无新消息");
            unreadView.setTextColor(Color.parseColor("#888888"));
            nextButton.setEnabled(false);
        }

        // A gender value above 1 picks the girl placeholder; the same test picks the "0" voice
        // argument used for speech below.
        Glide.with(this)
                .load(msg.getSenderAvatar())
                .placeholder(msg.getGender() > 1 ? R.mipmap.ic_avatar_girl : R.mipmap.ic_avatar_boy)
                .into(avatarView);

        switch (msg.getType()) {
            case MsgType.TEXT:
                if (speak) {
                    App app = (App) getActivity().getApplicationContext();
                    // The spoken string is nickname, then "说:\n", then content.
                    // onInputTextSelectionChanged relies on exactly this layout to split speech
                    // progress between nickname and content.
                    app.speak(msg.getSenderDisplayname() + "说:\n" + msg.getContent(), true, msg.getGender() > 1 ? "0" : "1");
                }

                receivedTextView.setText(msg.getContent());

                receivedTextView.setVisibility(View.VISIBLE);
                receivedImageView.setVisibility(View.INVISIBLE);
                receivedAudioLayout.setVisibility(View.INVISIBLE);

                break;
            case MsgType.IMAGE:
                receivedTextView.setVisibility(View.INVISIBLE);
                receivedImageView.setVisibility(View.VISIBLE);
                receivedAudioLayout.setVisibility(View.INVISIBLE);

                Glide.with(this)
                        .load(msg.getContent())
                        .placeholder(R.drawable.img_bg)
                        .into(receivedImageView);
                break;
            case MsgType.VOICE:
                receivedTextView.setVisibility(View.INVISIBLE);
                receivedImageView.setVisibility(View.INVISIBLE);
                receivedAudioLayout.setVisibility(View.VISIBLE);

                // Voice files are cached in an "audio" folder under the app cache directory, named
                // by FileDownloader.getFileName of the URL. A cached copy plays at once. Otherwise
                // the download is given the same cache directory and folder, and the file at that
                // path is played on success.
                if (speak) {
                    FileDownloader downloader = FileDownloader.getInstance();
                    File cacheDir = getActivity().getCacheDir();
                    String fileName = downloader.getFileName(msg.getContent());
                    String savePath = "audio" + File.separator;
                    String audioFilePath = savePath + fileName;
                    File audioFile = new File(cacheDir, audioFilePath);
                    if (audioFile.exists()) {
                        playAudio(audioFile.getAbsolutePath());
                    } else {
                        progressDialog.setMessage("请等待...");
                        downloader.download(msg.getContent(), cacheDir, savePath, new FileDownloader.DownloadCallback() {
                            @Override
                            public void onSuccess() {
                                Log.d("LockScreenFragment", "onDownloadSuccess ");
                                playAudio(audioFile.getAbsolutePath());
                            }

                            @Override
                            public void onProgress(int progress) {
                                Log.d("LockScreenFragment", "onDownloading " + progress);
                            }

                            @Override
                            public void onFailure() {
                                Log.d("LockScreenFragment", "onDownloadFailed ");
                                progressDialog.hide();
                            }
                        });
                    }
                }

                // The audio length in milliseconds sits between two dots in the file name.
                Matcher matcher = Pattern.compile("\\.(\\d*)\\.").matcher(msg.getContent());
                if (matcher.find()) {
                    // The matched group still contains both dots, which are stripped before
                    // parsing, and the milliseconds are rounded to whole seconds. For content
                    // containing ".4500." this yields 4500, then 4.5 seconds, rounded to 5.
                    int timeLength = Math.round(Integer.valueOf(matcher.group(0).replace(".", "")) / 1000f);
                    // Splits 60 weight units between bubble and remainder, using integer division:
                    // 5 seconds gives 20 + 140/60 = 22 and 38, while 60 seconds gives 48 and 12.
                    int leftWeight = 20 + timeLength * 28 / 60;
                    AppUtils.setWeight(receivedAudioLeftLayout, leftWeight);
                    AppUtils.setWeight(receivedAudioRightView, 60 - leftWeight);
                    receivedAudioRightView.setText(timeLength + "秒");
                }
                break;
        }
    }

    /**
     * Turns on lock-screen window behaviour before inflating, binds the views, registers for push
     * events (unregistered in onDestroy) and wires the touch and click handlers.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        showOverLockScreen();
        setupWindowFlags();

        View layout = inflater.inflate(R.layout.activity_lock_screen, container, false);

        cardView = layout.findViewById(R.id.cardview);
        timeView = layout.findViewById(R.id.time);
        dateView = layout.findViewById(R.id.date);
        nicknameView = layout.findViewById(R.id.nickname);
        unreadView = layout.findViewById(R.id.text_unread);
        sendTimeView = layout.findViewById(R.id.send_time);
        receivedTextView = layout.findViewById(R.id.received_text);
        nextButton = layout.findViewById(R.id.btn_next);
        sendButton = layout.findViewById(R.id.btn_send);
        receivedImageView = layout.findViewById(R.id.received_image);
        avatarView = layout.findViewById(R.id.avatar);
        receivedAudioLayout = layout.findViewById(R.id.received_audio);
        receivedAudioLeftLayout = layout.findViewById(R.id.received_audio_left);
        receivedAudioRightView = layout.findViewById(R.id.received_audio_right);

        maskLayout = layout.findViewById(R.id.layout_mask);
        recordLevelView = layout.findViewById(R.id.record_level);
        recordTipsView = layout.findViewById(R.id.record_tips);

        // The speaker icon's background is the AnimationDrawable that playAudio and the completion
        // listener start, stop and rewind.
        audioAnimation = (AnimationDrawable) layout.findViewById(R.id.received_audio_image).getBackground();

        EventBus.getDefault().register(this);

        // Handles the hold-to-record gesture. ACTION_DOWN starts a recording, ACTION_MOVE tracks
        // whether the finger is far enough up to cancel, and ACTION_UP or ACTION_CANCEL stops the
        // recording and either discards or uploads it. startRawY and audioFilePath live on the
        // listener so they carry from press to release.
        sendButton.setOnTouchListener(new View.OnTouchListener() {
            private float startRawY;
            private String audioFilePath;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                App app = (App) v.getContext().getApplicationContext();
                // With no message there is nothing to reply to. Returning false on the down event
                // means no further events of this gesture reach the listener.
                if (currentMsg == null || currentMsg.getMsg() == null) {
                    return false;
                }
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // Redraws without speech to clear highlighting, and stops any speech in
                        // progress before recording starts.
                        refreshMessageView(false);
                        app.stop();

                        String savePath = "record" + File.separator;
                        // Each recording gets a new file named by the current time in
                        // milliseconds, under a "record" cache folder created on first use.
                        String fileName = System.currentTimeMillis() + ".pcm";
                        File saveDir = new File(getActivity().getCacheDir(), savePath);
                        if (!saveDir.exists()) {
                            saveDir.mkdirs();
                        }
                        File saveFile = new File(getActivity().getCacheDir(), savePath + fileName);
                        audioFilePath = saveFile.getAbsolutePath();
                        baseLevel = 0;
                        cancelRequested = false;
                        startRawY = event.getRawY();
                        boolean ok = AudioRecorder.getInstance().start(saveFile, levelHandler);
                        Vibrator vibrator = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
                        if (vibrator != null) {
                            vibrator.vibrate(50);
                        }
                        // A failed start is treated as a missing microphone permission. Returning
                        // false ends the gesture, so no release handling runs for a recording that
                        // never began.
                        if (!ok) {
                            requestRecordPermission();
                            return false;
                        } else {
                            recordTipsView.setBackgroundDrawable(null);
                            recordTipsView.setText("松手发送\n上滑取消");
                            recordTipsView.setTextColor(Color.parseColor("#4D4D4D"));
                            recordLevelView.setImageResource(R.drawable.audio_1);

                            maskLayout.setVisibility(View.VISIBLE);

                            sendButton.setText("松开结束");
                            sendButton.setBackgroundColor(Color.parseColor("#CC1AAD19"));
                        }
                        break;
                    case MotionEvent.ACTION_MOVE:
                        Log.d("LockScreenFragment", "onTouch: [rawY]" + event.getRawY() + " [top]" + v.getTop() +  " [height]"+ v.getHeight());
                        float deltaY = startRawY - event.getRawY();
                        // Moving up lowers rawY, so deltaY turns positive. The threshold uses
                        // integer division: a 150-pixel button needs 150/3*2 = 100, a 100-pixel
                        // one 33*2 = 66. Sliding back below it clears the flag, so only the
                        // position at release counts.
                        cancelRequested = deltaY > (v.getHeight() / 3 * 2);
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:

                        maskLayout.setVisibility(View.GONE);
                        sendButton.setText("按住说话");
                        sendButton.setBackgroundColor(Color.parseColor("#1AAD19"));

                        long length = AudioRecorder.getInstance().stop();
                        File file = new File(this.audioFilePath);
                        if (cancelRequested) {
                            Toast.makeText(app, "已取消", Toast.LENGTH_SHORT).show();
                            app.speak("已取消", true, "2", "-2");
                        } else {
                            // Recordings whose length is under 1000, or whose file is missing or
                            // empty, are not sent; the hold-to-talk instructions are spoken
                            // instead.
                            if (length < 1000 || !file.exists() || file.length() == 0) {
                                app.speak("按住说话，松开结束", true, "2", "-2");
                            } else {
                                progressDialog.setMessage("发送中...");
                                progressDialog.show();
                                // The name holds the replied message's id, the time in seconds and
                                // the recorded length. It ends in ".<length>.pcm", the
                                // dot-delimited number that refreshMessageView reads as
                                // milliseconds to size voice bubbles. For example, id 12 with
                                // length 4500 ends in "12_<seconds>.4500.pcm".
                                String audioPath = "test/bbb/aud/" + currentMsg.getMsg().getId() + "_" + System.currentTimeMillis() / 1000 + "." + length + ".pcm";
                                OssUploader.getInstance().upload(audioPath, file.getAbsolutePath(), new OSSCompletedCallback<PutObjectRequest, PutObjectResult>() {
                                    @Override
                                    public void onSuccess(PutObjectRequest request, PutObjectResult result) {
                                        // On upload success the object path, with a leading slash,
                                        // goes to sendReply, which then owns closing the progress
                                        // dialog.
                                        sendReply("/" + audioPath, MsgType.VOICE);
                                    }

                                    @Override
                                    public void onFailure(PutObjectRequest request, ClientException clientException, ServiceException serviceException) {
                                        progressDialog.dismiss();
                                        // The toast goes through runOnUiThread so it shows on the
                                        // main thread, whichever thread delivers the upload
                                        // callback.
                                        getActivity().runOnUiThread(() -> Toast.makeText(app, "发送失败，请重新按住说话", Toast.LENGTH_SHORT).show());
                                        app.speak("发送失败，请重新按住说话", true, "2", "-2");
                                    }
                                });
                            }
                        }
                        break;
                }
                // Returning true for handled events keeps MOVE and UP events coming to this
                // listener for the rest of the gesture.
                return true;
            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onNextClick(v);
            }
        });
        cardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCardClick(v);
            }
        });
        return layout;
    }

    /**
     * Posts a reply to the current message with the uploaded path and a message type. The progress
     * dialog opened at release is closed in onCompleted after success, or in onError.
     */
    private void sendReply(String audioPath, int type) {
        if (currentMsg == null || currentMsg.getMsg() == null) {
            return;
        }
        App app = (App) getActivity().getApplicationContext();
        UserMsg.MsgBean msg = currentMsg.getMsg();

        String registrationId = JPushInterface.getRegistrationID(getActivity());
        ApiClient.getApi().sendMessage(registrationId, msg.getId(), audioPath, type)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<SendMsgRes>() {
                    @Override
                    public void onNext(SendMsgRes data) {
                        app.speak("发送成功", true, "2", "-1");

                        Toast.makeText(app, "发送成功", Toast.LENGTH_LONG).show();
                    }

                    @Override
                    public void onError(Throwable e) {
                        progressDialog.dismiss();
                        Toast.makeText(app, "发送失败，请重新按住说话", Toast.LENGTH_SHORT).show();
                        app.speak("发送失败，请重新按住说话", true, "2", "-2");
                    }

                    @Override
                    public void onCompleted() {
                        progressDialog.dismiss();
                    }
                });
    }

    /**
     * Receives speech progress and maps the spoken range onto the nickname and the content. It
     * darkens the part already spoken and scrolls the text to follow it.
     */
    @Override
    public void onInputTextSelectionChanged(int start, int end, int utteranceId) {
        // A negative utteranceId, or no current message, leaves the highlight untouched.
        if (utteranceId < 0 || currentMsg == null || currentMsg.getMsg() == null) {
            return;
        }
        String content = currentMsg.getMsg().getContent();
        String nickName = currentMsg.getMsg().getSenderDisplayname();

        SpannableString stringNick = new SpannableString(nickName);
        SpannableString stringContent = new SpannableString(content);

        // nickPercent is the share of the spoken string taken by the nickname plus "说:\n", and
        // start/end is the progress. With a 3-character nickname and 14-character content,
        // nickPercent is 6/20 = 0.3. At progress 0.15 the nickname highlight ends at round(0.5*3)
        // = 2 and no content is highlighted. At 0.65 the whole nickname is highlighted, and
        // contentPercent 0.35/0.7 = 0.5 highlights 7 characters.
        float nickPercent = (float) (nickName.length() + "说:\n".length()) / (nickName.length() + "说:\n".length() + content.length());
        float valuePercent = ((float) start) / end;
        int nickNameEndIndex;
        int contentEndIndex;
        nickNameEndIndex = Math.round(Math.min(valuePercent / nickPercent, 1) * stringNick.length());

        float contentPercent = (valuePercent - nickPercent) / (1.0f - nickPercent);
        contentEndIndex = Math.round(Math.max(contentPercent, 0) * stringContent.length());

        int NORMAL_COLOR = Color.parseColor("#888888");
        int HIGHLIGHT_COLOR = Color.parseColor("#4D4D4D");

        ForegroundColorSpan foregroundColorSpanHighlight = new ForegroundColorSpan(HIGHLIGHT_COLOR);
        stringNick.setSpan(foregroundColorSpanHighlight, 0, nickNameEndIndex, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        ForegroundColorSpan foregroundColorSpanNormal = new ForegroundColorSpan(NORMAL_COLOR);
        stringNick.setSpan(foregroundColorSpanNormal, nickNameEndIndex, stringNick.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        nicknameView.setText(stringNick);

        foregroundColorSpanHighlight = new ForegroundColorSpan(HIGHLIGHT_COLOR);
        stringContent.setSpan(foregroundColorSpanHighlight, 0, contentEndIndex, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        foregroundColorSpanNormal = new ForegroundColorSpan(NORMAL_COLOR);
        stringContent.setSpan(foregroundColorSpanNormal, contentEndIndex, stringContent.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        receivedTextView.setText(stringContent);

        int lines = receivedTextView.getLayout().getLineCount();
        int scrollLines = (int) (lines * Math.max(contentPercent, 0));
        int visibleLines = receivedTextView.getLayout().getLineForVertical(receivedTextView.getHeight()) + 1;
        if (lines > visibleLines) {
            receivedTextView.scrollTo(0, receivedTextView.getLayout().getLineTop(Math.max(scrollLines - visibleLines, 0)));
        } else {
            receivedTextView.scrollTo(0, 0);
        }
    }

    /**
     * This explicit request passes read 1, so an empty result is announced and a new message is
     * read aloud.
     */
    public void onNextClick(View v) {
        loadUnreadMessage(1);
    }

    /**
     * Tapping the card replays the current message: text is spoken again, and voice is played or
     * downloaded.
     */
    public void onCardClick(View v) {
        refreshMessageView(true);
    }

    /**
     * Starts LockScreenService and registers this fragment for speech progress callbacks. It also
     * creates the non-cancelable progress dialog that the send button and sendReply use.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Intent intent = new Intent(getActivity(), LockScreenService.class);
        getActivity().startService(intent);

        App app = (App) getActivity().getApplicationContext();
        app.setSpeechListener(this);

        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setCancelable(false);
    }

    /**
     * Only push events of type 0 trigger a silent fetch, and one arriving during another fetch is
     * dropped by requestPending.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(PushEvent event) {
        if (event.getType() == 0) {
            loadUnreadMessage(0);
        }
    }

    /**
     * Each resume shows the permission prompt if it is still needed. It starts a new clock thread
     * that updates at once and then every second, and fetches unread messages silently.
     */
    @Override
    public void onResume() {
        super.onResume();

        checkLockScreenSetting();

        clockThread = new ClockThread(new ClockThread.TickListener() {
            @Override
            public void onTick() {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateClock();
                    }
                });
            }
        });
        clockThread.start();
        loadUnreadMessage(0);
    }

    /**
     * The interrupt makes the clock thread's sleep throw so its loop returns; onResume creates a
     * new thread next time.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (clockThread != null && clockThread.isAlive()) {
            clockThread.interrupt();
        }
    }

    /**
     * Pairs with the EventBus registration in onCreateView and frees any player created by
     * playAudio.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
    }

    /**
     * Calls its listener once, then again after each one-second sleep until interrupted. The
     * listener runs on this background thread, so UI work must be posted to the main thread, as
     * onResume does.
     */
    private static class ClockThread extends Thread {
        private TickListener tickListener;

        public ClockThread(TickListener listener) {
            this.tickListener = listener;
        }

        @Override
        public void run() {
            super.run();
            // If the interrupt lands while onTick runs, the pending interrupt status makes the
            // next sleep throw at once, so the loop still ends.
            for (; ; ) {
                tickListener.onTick();
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }

        public interface TickListener {
            void onTick();
        }
    }

    /**
     * Receives recording levels in msg.what from the handler passed to AudioRecorder.start, and
     * updates the recording overlay. Only a WeakReference to the fragment is held.
     */
    private static class RecordLevelHandler extends Handler {
        private WeakReference<LockScreenFragment> fragmentRef;

        public RecordLevelHandler(LockScreenFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            int level = msg.what;
            // The first level after a press becomes the baseline, so the meter shows loudness
            // relative to the opening sound.
            if (fragmentRef.get().baseLevel == 0) {
                fragmentRef.get().baseLevel = level;
            }
            boolean cancel = fragmentRef.get().cancelRequested;
            int resId;
            // percent is the rise over the baseline. A baseline of 40 and a level of 50 give 0.25,
            // which falls in the 0.2 to 0.3 band and shows record_3. Levels at or below the
            // baseline show record_1.
            double percent = (double) (level - fragmentRef.get().baseLevel) / (double) fragmentRef.get().baseLevel;
            if (percent < 0.1) {
                resId = R.mipmap.record_1;
            } else if (percent < 0.2) {
                resId = R.mipmap.record_2;
            } else if (percent < 0.3) {
                resId = R.mipmap.record_3;
            } else if (percent < 0.45) {
                resId = R.mipmap.record_4;
            } else {
                resId = R.mipmap.record_5;
            }
            // The cancel state takes priority over the level and swaps the meter for the cancel
            // icon and a highlighted prompt. Sliding back restores the normal prompt and the
            // current level image.
            if (cancel) {
                fragmentRef.get().recordTipsView.setBackgroundResource(R.drawable.record_tips_bg);
                fragmentRef.get().recordTipsView.setText("现在松手\n取消发送");
                fragmentRef.get().recordTipsView.setTextColor(Color.WHITE);
                fragmentRef.get().recordLevelView.setImageResource(R.mipmap.cancel);
            } else {
                fragmentRef.get().recordTipsView.setBackgroundDrawable(null);
                fragmentRef.get().recordTipsView.setText("松手发送\n上滑取消");
                fragmentRef.get().recordTipsView.setTextColor(Color.parseColor("#4D4D4D"));
                fragmentRef.get().recordLevelView.setImageResource(resId);
            }
        }
    }
}
