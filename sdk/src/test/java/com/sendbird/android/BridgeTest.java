/*
 * Checks the Unity bridge by reading UnityPlayer.sentMessages, each entry an array of object name,
 * method name and payload, and checks the app id and user id that IGAWInit hands its callback from
 * manifest metadata and settings. Tests clear the shared list first so message indices count from
 * zero, and wait with TestUtil.await since messages arrive from other threads.
 */
package com.sendbird.android;

import static com.sendbird.android.Peer.json;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;

import com.sendbird.android.shadow.com.google.gson.JsonArray;
import com.sendbird.android.shadow.com.google.gson.JsonElement;
import com.sendbird.android.shadow.com.google.gson.JsonObject;
import com.sendbird.android.shadow.com.google.gson.JsonParser;
import com.sendbird.android.shadow.com.igaworks.adbrixextension.AdbrixParameter;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The Unity bridge, seen through the UnityPlayer stand-in, and IGAWInit through the ad stand-in.
 */
public class BridgeTest extends ServerTestBase {
    @Test
    public void bridgesHistoryEventsAndChannelPagesToUnity() throws Exception {
        synchronized (UnityPlayer.sentMessages) {
            UnityPlayer.sentMessages.clear();
        }
        Peer bob = new Peer(server, "bob");
        // join returns the channel id that the MESG frame needs.
        long id = bob.join(lobby);
        server.systemMessage(lobby, "Welcome");
        bob.send("MESG", json("channel_id", id, "message", "Hi unity"));
        // Waiting for the MESG frame to come back means the message is on the server before alice
        // connects.
        bob.next("MESG");
        // A second channel, so a page size of 1 yields two pages.
        server.createChannel(SendBird.getAppId() + ".games", "Games");

        SendBird.setUnityResponder("Chat");
        SendBird.join(lobby);
        SendBird.connectForUnity(10);
        TestUtil.await(() -> sent(1).contains("_OnConnect"));
        awaitPresent(lobby);
        // History, the system message then bob's message, reaches Unity before _OnConnect.
        assertEquals(Arrays.asList("_OnSystemMessageReceived", "_OnMessageReceived", "_OnConnect"), sent(1));
        // The second message's payload is bob's message as JSON.
        assertEquals("Hi unity", JsonParser.parseString(sent(2).get(1)).getAsJsonObject().get("message").getAsString());

        SendBird.queryChannelListForUnity(1);
        // Paging one at a time: Lobby with more to come, Games as the last, then an empty page
        // still marked as the last.
        assertEquals("{\"has_next\":true,\"channels\":[\"Lobby\"]}", channelPage(3));
        SendBird.nextChannelListForUnity();
        assertEquals("{\"has_next\":false,\"channels\":[\"Games\"]}", channelPage(4));
        SendBird.nextChannelListForUnity();
        assertEquals("{\"has_next\":false,\"channels\":[]}", channelPage(5));
        // The sixth message is addressed to the object named by setUnityResponder.
        assertEquals("Chat", sent(0).get(5));
    }

    @Test
    public void connectForUnityConnectsWhenItsHistoryCannotBeRead() throws Exception {
        synchronized (UnityPlayer.sentMessages) {
            UnityPlayer.sentMessages.clear();
        }
        SendBird.setUnityResponder("Chat");
        // No channel of this url exists on the server.
        SendBird.join(SendBird.getAppId() + ".nowhere");
        SendBird.connectForUnity(10);
        // The channel's history fails; the connection is tried all the same, and Unity hears
        // that the join failed.
        TestUtil.await(() -> sent(1).contains("_OnError"));
        // The payload at the _OnError message's own index carries the error code.
        assertEquals("11000", sent(2).get(sent(1).indexOf("_OnError")));
    }

    @Test
    public void igawInitFallsBackToTheDeviceId() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Bundle metaData = new Bundle();
        metaData.putString("igaworks_sendbird_app_id", "IGAW-APP");
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).applicationInfo.metaData = metaData;
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        // With both ad parameters cleared, the user id must come from the device.
        AdbrixParameter.userId = null;
        AdbrixParameter.adId = null;

        final List<String> got = new ArrayList<>();
        SendBird.IGAWInit(context, (appId, userId) -> got.addAll(Arrays.asList(appId, userId)));

        StringBuilder deviceId = new StringBuilder();
        // Expected id: SHA-1 of Build.SERIAL followed by the secure Android id, each byte as two
        // uppercase hex digits, 40 characters in all.
        for (byte b : MessageDigest.getInstance("SHA-1").digest((Build.SERIAL + "a1b2c3").getBytes(StandardCharsets.UTF_8))) {
            deviceId.append(String.format("%02X", b));
        }
        assertEquals(Arrays.asList("IGAW-APP", deviceId.toString()), got);

        // A manifest with the second key alone gives its app id.
        metaData.remove("igaworks_sendbird_app_id");
        metaData.putString("igaworks_jiver_app_id", "IGAW-OLD");
        got.clear();
        SendBird.IGAWInit(context, (appId, userId) -> got.add(appId));
        assertEquals(Arrays.asList("IGAW-OLD"), got);
    }

    /**
     * One field of each message sent to Unity: 0 the object, 1 the method, 2 the payload.
     */
    private static List<String> sent(int field) {
        List<String> values = new ArrayList<>();
        synchronized (UnityPlayer.sentMessages) {
            // Copying field by field under the lock gives callers a snapshot they can read freely.
            for (String[] message : UnityPlayer.sentMessages) {
                values.add(message[field]);
            }
        }
        return values;
    }

    /**
     * The n-th message's channel page, each channel shown by its name.
     */
    private static String channelPage(final int n) throws Exception {
        // Index n exists only once more than n messages have arrived.
        TestUtil.await(() -> sent(1).size() > n);
        JsonObject page = JsonParser.parseString(sent(2).get(n)).getAsJsonObject();
        JsonObject names = new JsonObject();
        names.add("has_next", page.get("has_next"));
        JsonArray channels = new JsonArray();
        for (JsonElement channel : page.getAsJsonArray("channels")) {
            // Each channel in the page is itself a JSON string, parsed to get its name.
            channels.add(JsonParser.parseString(channel.getAsString()).getAsJsonObject().get("name"));
        }
        names.add("channels", channels);
        return names.toString();
    }
}
