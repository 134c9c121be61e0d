/*
 * startRecognize sets listening and starts a turn. Each result, and each no-match or
 * speech-timeout error, starts the next turn for as long as listening is true. stopRecognize and
 * exitRecognize clear the flag first, so later callbacks do not restart listening. exitRecognize
 * also destroys the recognizer.
 */
package com.jaldano.sdrone.utils;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Listens through the platform speech recognizer and hands each result to the CommandListener,
 * then listens again until stopped.
 */
public class RecognizerUtil implements RecognitionListener {
    /** Words checked in this order; the index into DIRECTIONS is flyTo's direction. */
    private static final String TAKE_OFF = "take off";
    private static final String LAND = "land";
    private static final String[] DIRECTIONS = {"left", "right", "forward", "back"};

    private final SpeechRecognizer recognizer;
    private final Intent intent;
    private CommandListener commandListener;
    private boolean listening;

    public RecognizerUtil(Context context) {
        recognizer = SpeechRecognizer.createSpeechRecognizer(context);
        recognizer.setRecognitionListener(this);
        intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        // Asks for free-form English recognition, matching the English command words.
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.ENGLISH.toString());
    }

    public void setCommandListener(CommandListener listener) {
        commandListener = listener;
    }

    public void startRecognize() {
        listening = true;
        recognizer.startListening(intent);
    }

    public void stopRecognize() {
        listening = false;
        recognizer.stopListening();
    }

    public void exitRecognize() {
        listening = false;
        recognizer.destroy();
    }

    private void dispatch(String text) {
        // Lowercasing with an English locale keeps matching independent of the device locale.
        // Listeners still get the original text.
        String words = text.toLowerCase(Locale.ENGLISH);
        // The first match wins: "take off", then "land", then the directions in array order. So
        // "land left" lands, and "left and right" goes left. These are substring tests, so
        // "island" also counts as land.
        if (words.contains(TAKE_OFF)) {
            commandListener.flyUp(text);
            return;
        }
        if (words.contains(LAND)) {
            commandListener.flyDown(text);
            return;
        }
        for (int i = 0; i < DIRECTIONS.length; i++) {
            if (words.contains(DIRECTIONS[i])) {
                commandListener.flyTo(i, text);
                return;
            }
        }
        // Reached only when no command word appears.
        commandListener.onMessage(text);
    }

    private void listenAgain() {
        if (listening) {
            recognizer.startListening(intent);
        }
    }

    @Override
    public void onResults(Bundle results) {
        // Only the first candidate is used.
        ArrayList<String> texts = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
        // With no listener set, the result is dropped but listening still continues.
        if (texts != null && !texts.isEmpty() && commandListener != null) {
            dispatch(texts.get(0));
        }
        // Restarts even when nothing was dispatched, as long as listening is true.
        listenAgain();
    }

    @Override
    public void onError(int error) {
        // Silence and unmatched speech end a turn without results; other errors stop listening.
        if (error == SpeechRecognizer.ERROR_NO_MATCH || error == SpeechRecognizer.ERROR_SPEECH_TIMEOUT) {
            listenAgain();
        }
    }

    /**
     * RecognitionListener requires the callbacks from here down; none of them needs any action
     * here.
     */
    @Override
    public void onReadyForSpeech(Bundle params) {
    }

    @Override
    public void onBeginningOfSpeech() {
    }

    @Override
    public void onRmsChanged(float rmsdB) {
    }

    @Override
    public void onBufferReceived(byte[] buffer) {
    }

    @Override
    public void onEndOfSpeech() {
    }

    @Override
    public void onPartialResults(Bundle partialResults) {
    }

    @Override
    public void onEvent(int eventType, Bundle params) {
    }
}
