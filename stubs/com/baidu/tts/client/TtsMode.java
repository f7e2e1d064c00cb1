// Stand-in for Baidu's TTS SDK: the engine's modes (the stand-in engine speaks the same in both).
package com.baidu.tts.client;

public enum TtsMode {
    ONLINE, MIX
}
