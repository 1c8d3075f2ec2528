/*
 * Checks the open channel query objects against the test server, each through Events.first, which
 * starts the query with a recording handler and returns the arguments of its first onResult call.
 * Peers set up members who are online or offline; the server creates channels and system messages
 * directly. Small helpers cast those results and map them to names, ids or texts for comparison
 * with expected lists.
 */
package com.sendbird.android;

import static com.sendbird.android.Peer.json;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sendbird.android.model.Channel;
import com.sendbird.android.model.Member;
import com.sendbird.android.model.MessageModel;
import com.sendbird.android.model.SystemMessage;
import com.sendbird.android.model.User;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * The open channel queries: channels, members, counts, users, metadata, counters, messages.
 */
public class QueryTest extends ServerTestBase {
    @Test
    public void pagesAndSearchesChannels() throws Exception {
        // Channel urls carry the app id as prefix; Lobby, from the base class, already exists and
        // is expected first.
        server.createChannel(SendBird.getAppId() + ".games", "Games");
        server.createChannel(SendBird.getAppId() + ".garden", "Gardening");
        // Before connecting: the channel list needs no session.

        ChannelListQuery query = SendBird.queryChannelList();
        // With a limit of 2 the three channels come in two pages: Lobby and Games, then Gardening
        // alone, after which hasNext turns false.
        query.setLimit(2);
        assertEquals(Arrays.asList("Lobby", "Games"), names(page(query)));
        assertTrue(query.hasNext());
        assertEquals(Collections.singletonList("Gardening"), names(page(query)));
        assertFalse(query.hasNext());
        // The filter "ga" is expected to return Games and Gardening and leave Lobby out.
        assertEquals(Arrays.asList("Games", "Gardening"), names(page(SendBird.queryChannelList("ga"))));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void listsAndCountsMembersAndUsers() throws Exception {
        // Bob joins by API and socket, so he is online; carol joins by API only and closes her
        // socket, so she is a member but offline.
        new Peer(server, "bob").join(lobby);
        Peer carol = new Peer(server, "carol");
        carol.post("/channelJoin", json("channel_url", lobby));
        carol.close();
        // Before alice connects the lobby holds only bob and carol, which also shows the member
        // list needs no session of alice's.
        assertEquals(Arrays.asList("bob", "carol"), ids(members(lobby, false)));
        connect(lobby);

        // Alice is expected to be listed after the members who joined earlier; the online filter
        // drops carol.
        assertEquals(Arrays.asList("bob", "carol", "alice"), ids(members(lobby, false)));
        assertEquals(Arrays.asList("bob", "alice"), ids(members(lobby, true)));
        // Index 1 is carol in the full list, and she must show as offline.
        assertFalse(members(lobby, false).get(1).isOnline());
        // Three members in all, two of them (bob and alice) online.
        assertEquals(3, Events.first(MemberCountQuery.MemberCountQueryResult.class, "onResult",
                h -> SendBird.queryMemberCount(lobby).get(h))[0]);
        assertEquals(2, Events.first(OnlineMemberCountQuery.OnlineMemberCountQueryResult.class, "onResult",
                h -> SendBird.queryOnlineMemberCount(lobby).get(h))[0]);

        UserListQuery users = SendBird.queryUserList();
        List<String> guestIds = new ArrayList<>();
        for (User user : (List<User>) Events.first(UserListQuery.UserListQueryResult.class, "onResult", users::next)[0]) {
            guestIds.add(user.getGuestId());
        }
        // The user list order is not asserted, so the guest ids are compared as sets; one page
        // holds all three.
        assertEquals(new HashSet<>(Arrays.asList("alice", "bob", "carol")), new HashSet<>(guestIds));
        assertFalse(users.hasNext());
    }

    @Test
    public void setsGetsAndDeletesMetaDataAndCounters() throws Exception {
        ChannelMetaDataQuery data = SendBird.queryChannelMetaData(lobby);
        Map<String, String> both = new HashMap<>();
        both.put("topic", "chat");
        both.put("lang", "en");
        // set returns the pairs it stored, get returns only the requested key, and delete returns
        // what is left: removing topic leaves lang.
        assertEquals(both, result(ChannelMetaDataQuery.ChannelMetaDataQueryResult.class, h -> data.set(both, h)));
        assertEquals(Collections.singletonMap("topic", "chat"),
                result(ChannelMetaDataQuery.ChannelMetaDataQueryResult.class, h -> data.get(Collections.singletonList("topic"), h)));
        assertEquals(Collections.singletonMap("lang", "en"),
                result(ChannelMetaDataQuery.ChannelMetaDataQueryResult.class, h -> data.delete(Collections.singletonList("topic"), h)));

        ChannelMetaCounterQuery counters = SendBird.queryChannelMetaCounter(lobby);
        // The counter goes 5, then +2 to 7, then -3 to 4; get reads 4 back and delete leaves an
        // empty map.
        assertEquals(Collections.singletonMap("visits", 5), counter(h -> counters.set(Collections.singletonMap("visits", 5), h)));
        assertEquals(Collections.singletonMap("visits", 7), counter(h -> counters.increase(Collections.singletonMap("visits", 2), h)));
        assertEquals(Collections.singletonMap("visits", 4), counter(h -> counters.decrease(Collections.singletonMap("visits", 3), h)));
        assertEquals(Collections.singletonMap("visits", 4), counter(h -> counters.get(Collections.singletonList("visits"), h)));
        assertEquals(Collections.emptyMap(), counter(h -> counters.delete(Collections.singletonList("visits"), h)));
    }

    @Test
    public void pagesMessagesBeforeAfterAndBetweenTimestamps() throws Exception {
        for (String text : new String[]{"one", "two", "three"}) {
            server.systemMessage(lobby, text);
        }
        MessageListQuery query = SendBird.queryMessageList(lobby);
        // Before Long.MAX_VALUE with a limit of 2 gives the two latest messages, newest first:
        // three, two.
        List<MessageModel> latest = messages(h -> query.prev(Long.MAX_VALUE, 2, h));
        assertEquals(Arrays.asList("three", "two"), texts(latest));

        long two = latest.get(1).getTimestamp();
        // next from two's timestamp returns only the later message, three, so the boundary is
        // excluded here even with a limit of 5.
        assertEquals(Collections.singletonList("three"), texts(messages(h -> query.next(two, 5, h))));
        // load from 0 to two's timestamp is expected oldest first and includes two at the
        // boundary.
        assertEquals(Arrays.asList("one", "two"), texts(messages(h -> query.load(0, two, h))));
    }

    @SuppressWarnings("unchecked")
    private static Collection<Channel> page(ChannelListQuery query) throws Exception {
        return (Collection<Channel>) Events.first(ChannelListQuery.ChannelListQueryResult.class, "onResult", query::next)[0];
    }

    private static List<String> names(Collection<Channel> channels) {
        List<String> names = new ArrayList<>();
        for (Channel channel : channels) {
            names.add(channel.getName());
        }
        return names;
    }

    private static List<String> ids(List<Member> members) {
        List<String> ids = new ArrayList<>();
        for (Member member : members) {
            ids.add(member.getId());
        }
        return ids;
    }

    /**
     * Binds the result to onResult and hands back its first argument, leaving the cast to the
     * caller.
     */
    private static <T> Object result(Class<T> type, Events.Start<T> start) throws Exception {
        return Events.first(type, "onResult", start)[0];
    }

    private static Object counter(Events.Start<ChannelMetaCounterQuery.ChannelMetaCounterQueryResult> start) throws Exception {
        return result(ChannelMetaCounterQuery.ChannelMetaCounterQueryResult.class, start);
    }

    @SuppressWarnings("unchecked")
    private static List<MessageModel> messages(Events.Start<MessageListQuery.MessageListQueryResult> start) throws Exception {
        return (List<MessageModel>) result(MessageListQuery.MessageListQueryResult.class, start);
    }

    private static List<String> texts(List<MessageModel> messages) {
        List<String> texts = new ArrayList<>();
        for (MessageModel message : messages) {
            // The cast holds because every message in these tests comes from server.systemMessage;
            // any other message type would throw ClassCastException.
            texts.add(((SystemMessage) message).getMessage());
        }
        return texts;
    }
}
