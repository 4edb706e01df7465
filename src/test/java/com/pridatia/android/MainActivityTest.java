/*
 * Robolectric tests that start MainActivity, open the Cordova bridge through a first gap_init
 * prompt as cordova.js would, call plugin actions through exec and drain the queued answers with
 * messages. UsbPiano supplies a USB device whose plug events go through the activity's receiver
 * and whose endpoint data is read and written through the shadow connection. Calling plugIn before
 * start lets the onCreate scan find the piano; calling it afterwards makes the attach broadcast
 * open it. Answers use Cordova's encoding: the length, S or F, a keep-callback digit, the status,
 * the callback id and the typed payload.
 */
package com.pridatia.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;
import android.webkit.JsPromptResult;
import android.webkit.WebView;

import org.apache.cordova.CordovaWebView;
import org.apache.cordova.ExposedJsApi;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import piano.UsbPiano;

/**
 * Drives the app as the launcher and the page do: the page's calls go through the web view's
 * _cordovaNative interface, and its answers are read as cordova.js reads them.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Cordova service names that exec addresses.
     */
    private static final String ZWWY = "plugin_external_zwwy";
    private static final String KEYS = "plugin_listen_midikey";
    private static final String STATUS = "plugin_listen_midistatus";

    private final UsbPiano piano = new UsbPiano();
    private MainActivity activity;
    private CordovaWebView appView;
    private WebView webView;
    private ExposedJsApi bridge;
    /**
     * Returned by the gap_init prompt; every exec and retrieveJsMessages call must pass it.
     */
    private int secret;

    private void start() {
        this.activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        this.appView = ReflectionHelpers.getField(this.activity, "appView");
        this.webView = (WebView) this.appView.getEngine().getView();
        // The page's first prompt, from cordova.js, opens the bridge and gets its secret
        JsPromptResult result = new JsPromptResult(r -> { });
        shadowOf(this.webView).getWebChromeClient().onJsPrompt(this.webView, "file:///android_asset/www/index.html", "", "gap_init:0", result);
        // The prompt's result string is the bridge secret as a number.
        this.secret = Integer.parseInt(result.getStringResult());
        this.bridge = (ExposedJsApi) shadowOf(this.webView).getJavascriptInterface("_cordovaNative");
    }

    // The answers that wait for the page after the call, as "length message" each
    private String exec(String service, String action, String args) throws Exception {
        // Every call uses callback id "cb", which appears in each answer.
        return this.bridge.exec(this.secret, service, action, "cb", args);
    }

    private String messages() throws Exception {
        // Idling the main looper runs posted broadcasts and plugin callbacks before the queue is
        // drained; null means nothing is waiting.
        shadowOf(Looper.getMainLooper()).idle();
        return this.bridge.retrieveJsMessages(this.secret, false);
    }

    // Presses keys on the piano and waits for the app's reader thread to broadcast them
    private void press(int... packets) throws Exception {
        int sent = shadowOf(this.activity.getApplication()).getBroadcastIntents().size();
        this.piano.send(this.activity, packets);
        // Waits up to 100 times 50 ms for one broadcast per four-byte packet, since the reader
        // thread broadcasts asynchronously.
        for (int i = 0; i < 100 && shadowOf(this.activity.getApplication()).getBroadcastIntents().size() < sent + packets.length / 4; i++) {
            Thread.sleep(50);
        }
    }

    @Test
    public void startLoadsThePageAndItsPlugins() {
        this.piano.plugIn();
        start();
        assertEquals("file:///android_asset/www/index.html", shadowOf(this.webView).getLastLoadedUrl());
        for (String name : new String[] {ZWWY, KEYS, STATUS}) {
            assertNotNull(name, this.appView.getPluginManager().getPlugin(name));
        }
    }

    @Test
    public void pianoStatusFollowsThePiano() throws Exception {
        start();
        // "S01 cb f" is success, no kept callback, status 1, payload boolean false.
        assertEquals("8 S01 cb f", exec(ZWWY, "get_piano_status", "[]"));
        this.piano.plugIn();
        assertEquals("8 S01 cb t", exec(ZWWY, "get_piano_status", "[]"));
        assertEquals("8 S01 cb t", exec(STATUS, "get_status", "[]"));
    }

    @Test
    public void noteReachesThePianoWithItsLight() throws Exception {
        start();
        // Arguments are note on, note 60, velocity 100, light on, left hand; with no piano the
        // send answers false.
        assertEquals("8 S01 cb f", exec(ZWWY, "send_midi_note", "[1,60,100,1,1]"));
        this.piano.plugIn();
        assertEquals("8 S01 cb t", exec(ZWWY, "send_midi_note", "[1,60,100,1,1]"));
        // Note on for note 60 on channel 0, then again on the left hand's light channel 2
        assertArrayEquals(new byte[] {0x09, (byte) 0x90, 60, 100, 0x09, (byte) 0x92, 60, 100}, this.piano.written(this.activity));
    }

    @Test
    public void lightsReachThePianoAsPackets() throws Exception {
        this.piano.plugIn();
        start();
        // Two messages give two packets, with code index 9 for 0x91 and 8 for 0x80.
        assertEquals("8 S01 cb t", exec(ZWWY, "send_midi_light", "[\"913C7F803C00\"]"));
        assertArrayEquals(new byte[] {0x09, (byte) 0x91, 0x3C, 0x7F, 0x08, (byte) 0x80, 0x3C, 0x00}, this.piano.written(this.activity));
        // Five hex characters fail the length check.
        assertEquals("8 S01 cb f", exec(ZWWY, "send_midi_light", "[\"913C7\"]"));
        assertEquals("8 S01 cb f", exec(ZWWY, "send_midi_light", "[\"91ZZ7F\"]"));
        // The refused calls wrote nothing after the previous read drained the stream.
        assertArrayEquals(new byte[0], this.piano.written(this.activity));
    }

    @Test
    public void keyTestReachesTheKeyListener() throws Exception {
        start();
        exec(KEYS, "start", "[]");
        assertEquals("8 S01 cb t", exec(ZWWY, "send_midi_test", "[0,\"\"]"));
        // The keep-callback digit is 1 so the listener can answer again later.
        assertEquals("92 S11 cb {\"command\":\"NOTE_ON\",\"device_id\":0,\"cable\":0,\"channel\":0,\"note_id\":68,\"velocity\":127}", messages());
    }

    @Test
    public void pianoKeysReachThePageUntilStop() throws Exception {
        this.piano.plugIn();
        start();
        exec(KEYS, "start", "[]");
        // Cable 1, channel 1: note 60 on, then off as a note on with velocity 0
        press(0x19, 0x91, 60, 90, 0x19, 0x91, 60, 0);
        String keys = messages();
        // The JSON escapes each slash in the device path.
        String device = "\"device_id\":" + this.piano.device.getDeviceId() + ",\"device_name\":\"\\/dev\\/bus\\/usb\\/001\\/002\"";
        assertTrue(keys, keys.contains("{\"command\":\"NOTE_ON\"," + device + ",\"cable\":1,\"channel\":1,\"note_id\":60,\"velocity\":90}"));
        assertTrue(keys, keys.contains("{\"command\":\"NOTE_OFF\"," + device + ",\"cable\":1,\"channel\":1,\"note_id\":60,\"velocity\":0}"));
        exec(KEYS, "stop", "[]");
        // After stop the key is still broadcast, but the page receives no answer.
        press(0x09, 0x90, 62, 90);
        assertNull(messages());
    }

    @Test
    public void deviceEventsReachTheStatusListener() throws Exception {
        start();
        exec(STATUS, "start", "[]");
        this.piano.plugIn();
        // Plugged in after start, so the attach broadcast opens the piano.
        assertTrue(messages().contains("{\"command\":\"ATTACHED\",\"device_id\":" + this.piano.device.getDeviceId()));
        this.piano.unplug();
        assertTrue(messages().contains("{\"command\":\"DETACHED\",\"device_id\":" + this.piano.device.getDeviceId()));
        // The detach closed the connection, so the status is false again.
        assertEquals("8 S01 cb f", exec(STATUS, "get_status", "[]"));
    }

    @Test
    public void newPageStopsTheListeners() throws Exception {
        start();
        exec(KEYS, "start", "[]");
        exec(STATUS, "start", "[]");
        // What Cordova does when a page starts loading
        this.appView.getPluginManager().onReset();
        // Neither this key test nor the following attach event reaches the page after the reset.
        exec(ZWWY, "send_midi_test", "[0,\"\"]");
        this.piano.plugIn();
        assertNull(messages());
        // The new page can start them again
        exec(KEYS, "start", "[]");
        exec(STATUS, "start", "[]");
        // The piano opened by the attach above is now unplugged to produce DETACHED.
        this.piano.unplug();
        assertTrue(messages().contains("{\"command\":\"DETACHED\""));
        exec(ZWWY, "send_midi_test", "[0,\"\"]");
        assertTrue(messages().contains("{\"command\":\"NOTE_ON\""));
    }

    @Test
    public void pluginsAnswerErrors() throws Exception {
        start();
        // Status 7 with a string payload for an unknown action.
        assertEquals("22 F07 cb sInvalid action", exec(ZWWY, "play", "[]"));
        // Too few arguments give status 8.
        assertEquals("18 F08 cb sJSON error", exec(ZWWY, "send_midi_note", "[1,60]"));
        // A second start is refused to its own caller; the running listener keeps its callback
        exec(KEYS, "start", "[]");
        exec(STATUS, "start", "[]");
        // The refusal goes to callback cb2 with status 9, leaving the first listener's cb in
        // place.
        assertEquals("23 F09 cb2 s琴键事件监听已在运行中...", this.bridge.exec(this.secret, KEYS, "start", "cb2", "[]"));
        assertEquals("25 F09 cb2 s钢琴连接事件监听已在运行中...", this.bridge.exec(this.secret, STATUS, "start", "cb2", "[]"));
    }

    @Test
    public void waitingMessagesRunThePageScriptOnce() throws Exception {
        start();
        SharedPreferences preferences = this.activity.getSharedPreferences("NotificationClient", 0);
        // A stored count of 2 makes register run the page script.
        preferences.edit().putInt("Message", 2).commit();
        clientNotificationCenter client = (clientNotificationCenter) shadowOf(this.webView).getJavascriptInterface("NotificationClient");
        client.register("u", "13800000000", "onMessage()");
        // The J answer asks the page to evaluate the given script once.
        assertEquals("12 JonMessage()", messages());
        assertEquals(0, preferences.getInt("Message", -1));
        client.checkMessage();
        // With the count back at 0, checkMessage queues nothing.
        assertNull(messages());
    }
}
