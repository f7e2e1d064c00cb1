// Stand-in for Baidu's TTS SDK: an error the engine reports to its listener.
package com.baidu.tts.client;

public class SpeechError {
    public int code;
    public String description;

    @Override
    public String toString() {
        return "(" + code + ")" + description;
    }
}
