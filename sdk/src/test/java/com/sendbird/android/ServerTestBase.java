package com.sendbird.android;

import com.sendbird.android.model.Channel;
import com.sendbird.android.model.Member;
import com.sendbird.android.stubs.ChatServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

/**
 * Each test gets a new server with the open channel "Lobby" and a fresh SDK pointed at it, with
 * the user alice logged in (lazily) and a recording event handler.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTestBase {
    protected ChatServer server;
    protected String lobby;
    protected final Events events = new Events();

    @Before
    public void startServer() throws Exception {
        // Each test gets a new server, so channels, users and messages never carry over between
        // tests.
        server = ChatServer.start();
        // The first init in the JVM fixes the app id; InitTest expects APP1.
        SendBird.init(RuntimeEnvironment.getApplication(), "APP1");
        // The session before ends with its own hosts, so nothing of it reaches this server.
        SendBird.logout();
        SendBird.setUseLocalCaching(false);
        // Hosts are set after the logout and before the login, so everything from here on reaches
        // this server.
        pointAtServer();
        // The URL is built from the app id fixed by the init above.
        lobby = SendBird.getAppId() + ".lobby";
        server.createChannel(lobby, "Lobby");
        SendBird.login(SendBird.LoginOption.build("alice").setUserName("Alice").setGCMRegToken("token-1"));
        SendBird.setEventHandler(events.as(SendBirdEventHandler.class));
    }

    @After
    public void stopServer() throws Exception {
        // Disconnect while the server is still up.
        SendBird.disconnect();
        server.stop();
    }

    protected static File file(String content) throws IOException {
        File file = File.createTempFile("upload", ".txt");
        // The file is removed when the JVM exits, not after the test.
        file.deleteOnExit();
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    protected void pointAtServer() {
        SendBird.updateHostUrls(server.apiUrl(), server.wsUrl(), 1L);
    }

    /**
     * Joins the channel, connects, waits for onConnect and for the server to see alice there.
     */
    protected Channel connect(String url) throws Exception {
        SendBird.join(url);
        SendBird.connect();
        Channel channel = (Channel) events.await("onConnect")[0];
        // onConnect may come before the server lists alice as online; member queries made right
        // after it would miss her.
        awaitPresent(url);
        return channel;
    }

    protected void awaitPresent(final String url) throws Exception {
        TestUtil.await(() -> {
            for (Member member : members(url, true)) {
                if (member.getId().equals("alice")) return true;
            }
            return false;
        });
    }

    @SuppressWarnings("unchecked")
    protected static List<Member> members(String url, boolean onlineOnly) throws Exception {
        return (List<Member>) Events.first(MemberListQuery.MemberListQueryResult.class, "onResult",
                h -> SendBird.queryMemberList(url, onlineOnly).get(h))[0];
    }
}
