/*
 * Lets callers speak and stop without depending on the synthesizer. SpeechService is the
 * implementation shown.
 */
package cn.galrator.oldchat.tts;

/**
 * What the app asks of speech. speak(text) uses the utterance id last set; speak(text, id) its own.
 */
public interface SpeechController {

    void speak(String text);

    void speak(String text, String utteranceId);

    void setUtteranceId(String utteranceId);

    void stop();
}
