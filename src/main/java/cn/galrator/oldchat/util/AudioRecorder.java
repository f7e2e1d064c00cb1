/*
 * Records microphone audio as raw 16-bit mono PCM at 24000 Hz into a file through one shared
 * instance. start opens the file and the AudioRecord, then a background thread runs recordTask.
 * That thread appends each read buffer to the stream and posts a rough loudness value to the
 * optional volume handler. stop clears the volatile recording flag, joins the thread and then
 * releases the recorder and stream. Calling start while recording first stops the current
 * recording.
 */
package cn.galrator.oldchat.util;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class AudioRecorder {
    private static AudioRecorder instance;
    private AudioRecord audioRecord;
    private int bufferSize;
    private FileOutputStream outputStream;
    /**
     * volatile so the record thread sees the write from stop and leaves its loop.
     */
    private volatile boolean recording = false;
    private Thread recordThread;
    private Handler volumeHandler;
    /**
     * Set by the record thread when it begins; stop subtracts it from its own time to give the
     * duration.
     */
    private long startTime = 0;
    private Runnable recordTask = new Runnable() {
        @Override
        public void run() {
            startTime = System.currentTimeMillis();
            byte[] pcmBuffer = new byte[bufferSize];
            while (recording) {
                int result = audioRecord.read(pcmBuffer, 0, bufferSize);
                // Zero or negative results from read are skipped, and the loop reads again.
                if (result <= 0) {
                    // 数据不合法，舍弃
                    continue;
                }
                if (outputStream != null) {
                    try {
                        outputStream.write(pcmBuffer, 0, result);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    // 计算音量
                    int volume = 0;
                    for (int i = 0; i < result; i++) {
                        volume += pcmBuffer[i] * pcmBuffer[i]; // 平方求和
                    }
                    if (volumeHandler != null) {
                        // The message's what is the mean square per byte divided by 100. Example:
                        // four bytes of value 10 sum to 400, and 400/4/100 gives 1. Receivers read
                        // the level from msg.what.
                        volumeHandler.sendEmptyMessage((int) (((float) volume / result) / 100));
                    }
                }
            }
            // Closes the stream when the loop ends. stop waits for this before it releases the
            // recorder and closes the stream too.
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    };

    private AudioRecorder() {

    }

    /**
     * Creates the shared instance on the first call; later calls return the same object.
     */
    public static AudioRecorder getInstance() {
        if (instance == null) {
            instance = new AudioRecorder();
        }
        return instance;
    }

    public boolean start(File file, Handler volumeHandler) {
        if (recording) {
            stop();
        }
        try {
            outputStream = new FileOutputStream(file);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return false;
        }
        int samplingRate = 24000;
        // The minimum buffer size for these settings sizes both the recorder and each read in
        // recordTask.
        bufferSize = AudioRecord.getMinBufferSize(samplingRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        try {
            audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, samplingRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
            audioRecord.startRecording();
            recording = true;
            this.volumeHandler = volumeHandler;
            recordThread = new Thread(recordTask);
            recordThread.start();
        } catch (Exception e) {
            recording = false;
            e.printStackTrace();
        }
        return recording;
    }

    /**
     * Returns milliseconds since the record thread started. startTime stays 0 until a thread has
     * run. Clearing recording ends the loop in the record thread, and stop waits for it to end.
     */
    public long stop() {
        long stopTime = System.currentTimeMillis();
        recording = false;
        if (recordThread != null) {
            try {
                // Joining before release means the loop has ended, so read is never called on a
                // released recorder.
                recordThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        if (audioRecord != null) {
            audioRecord.stop();
            audioRecord.release();
            audioRecord = null;
        }
        if (outputStream != null) {
            try {
                outputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            outputStream = null;
        }
        if (recordThread != null) {
            recordThread.interrupt();
            recordThread = null;
        }
        volumeHandler = null;
        // Example: a thread that started at time t, with stop called at t+3000, returns 3000 ms.
        return stopTime - startTime;
    }
}
