/*
 * Base for collections that turn SDK connection and channel events into a small set of protected
 * hooks, each tagged with a CollectionEventSource naming the original event. A lifecycle value,
 * read and written only under lifecycleLock, decides whether the collection is live;
 * throwIfNotLive turns the non-live states into SendBirdException codes. registerEventHandler
 * installs one connection handler and one channel handler in the shared SocketManager and
 * EventController singletons under per-instance keys, and unregisterEventHandler removes them by
 * the same keys. dispose marks the collection DISPOSED and then unregisters, so subclasses only
 * need to override the hooks they care about plus the abstract onReconnected.
 */
package com.sendbird.android;

import androidx.annotation.NonNull;
import androidx.annotation.UiThread;

import com.sendbird.android.handlers.CollectionEventSource;
import com.sendbird.android.log.Logger;

import java.util.Collections;
import java.util.List;
import java.util.Map;

abstract class BaseCollection {
    enum UpdateAction {
        ADD, DELETE, UPDATE, NONE
    }

    /**
     * Both keys embed this instance's identity hash, so collections existing at the same time
     * register under different keys in the shared managers instead of replacing each other; the
     * same strings are passed on add and remove, so unregisterEventHandler removes exactly what
     * registerEventHandler added.
     */
    private final String CONNECTION_HANDLER_ID = "COLLECTION_CONNECTION_HANDLER_ID_" + System.identityHashCode(this);
    private final String CHANNEL_HANDLER_ID = "COLLECTION_CHANNEL_HANDLER_ID_" + System.identityHashCode(this);

    /**
     * Every new collection starts in CREATED; outside this class it is reached only through the
     * synchronized getter and setter below, so reads see the latest write from any thread.
     */
    private CollectionLifecycle collectionLifecycle = CollectionLifecycle.CREATED;
    /**
     * Protected so subclasses can hold the same monitor while they check and change the lifecycle
     * together with their own state.
     */
    protected final Object lifecycleLock = new Object();

    /**
     * Only INITIALIZED counts as live; a collection in INITIALIZED_CACHE, or still in CREATED, is
     * not live and fails throwIfNotLive.
     */
    protected boolean isLive() {
        CollectionLifecycle collectionLifecycleTemp = getCollectionLifecycle();
        Logger.d("BaseCollection lifecycle: %s", collectionLifecycleTemp);
        return collectionLifecycleTemp == CollectionLifecycle.INITIALIZED;
    }

    /**
     * Maps each non-live state to an error: DISPOSED gives code 800600, CREATED or
     * INITIALIZED_CACHE give code 800100. Any other state that is not INITIALIZED reaches the
     * default branch and returns without throwing.
     */
    protected void throwIfNotLive() throws SendBirdException {
        if (!isLive()) {
            switch (getCollectionLifecycle()) {
                case DISPOSED:
                    throw new SendBirdException(
                        "Collection has been disposed.",
                        800600
                    );

                case INITIALIZED_CACHE:
                case CREATED:
                    throw new SendBirdException(
                        "Collection has not been initialized.",
                        800100
                    );
                default:
                    break;
            }
        }
    }

    /**
     * The lifecycle becomes DISPOSED before the handlers are removed, so an event delivered in
     * between sees isDisposed() return true in any hook that checks it.
     */
    public void dispose() {
        setCollectionLifecycle(CollectionLifecycle.DISPOSED);
        unregisterEventHandler();
    }

    protected boolean isDisposed() {
        return getCollectionLifecycle() == CollectionLifecycle.DISPOSED;
    }

    protected void setCollectionLifecycle(CollectionLifecycle collectionLifecycle) {
        synchronized (lifecycleLock) {
            Logger.d("setCollectionLifeCycle::lifeCycle: %s", collectionLifecycle);
            this.collectionLifecycle = collectionLifecycle;
        }
    }

    protected CollectionLifecycle getCollectionLifecycle() {
        synchronized (lifecycleLock) {
            return collectionLifecycle;
        }
    }

    /**
     * Default does nothing; the connection handler calls it when a reconnect begins, so subclasses
     * override it only if they must pause work then.
     */
    protected void onReconnectStarted() {
    }

    /**
     * Subclasses must implement this; it runs on each successful reconnect and is the point where
     * a collection can refresh whatever it missed while offline.
     */
    protected abstract void onReconnected();

    /**
     * Each event hook is an empty default, so a collection that tracks only messages or only
     * channels overrides just the relevant ones and the rest of the routed events are dropped.
     */
    @UiThread
    protected void onMessageAdded(@NonNull CollectionEventSource collectionEventSource, @NonNull GroupChannel channel, @NonNull BaseMessage message) {

    }

    @UiThread
    protected void onMessagesUpdated(@NonNull CollectionEventSource collectionEventSource, @NonNull GroupChannel channel, @NonNull List<BaseMessage> messages) {

    }

    @UiThread
    protected void onMessageDeleted(@NonNull CollectionEventSource collectionEventSource, @NonNull GroupChannel channel, long msgId) {

    }

    @UiThread
    protected void onChannelUpdated(@NonNull CollectionEventSource collectionEventSource, @NonNull GroupChannel channel) {

    }

    @UiThread
    protected void onChannelsUpdated(@NonNull CollectionEventSource collectionEventSource, @NonNull List<GroupChannel> channels) {

    }

    /**
     * Called from onLeaveChannel when the current user has left, been banned or declined an
     * invitation, so the channel is removed from this user's view rather than updated.
     */
    @UiThread
    protected void onChannelDeleted(@NonNull CollectionEventSource collectionEventSource, @NonNull GroupChannel channel) {

    }

    /**
     * Used when only the URL is known, as for the channel-deleted event, where no channel object
     * is passed.
     */
    @UiThread
    protected void onChannelDeleted(@NonNull CollectionEventSource collectionEventSource, @NonNull String channelUrl) {

    }

    /**
     * Must be called before the collection can receive events; dispose undoes it through
     * unregisterEventHandler.
     */
    void registerEventHandler() {
        SocketManager.getInstance().addInternalConnectionHandler(CONNECTION_HANDLER_ID, new SendBird.ConnectionHandler() {
            public void onReconnectStarted() {
                BaseCollection.this.onReconnectStarted();
            }

            public void onReconnectSucceeded() {
                BaseCollection.this.onReconnected();
            }

            // A failed reconnect is ignored here; the collection keeps its current state and
            // reacts again on the next successful reconnect.
            public void onReconnectFailed() {
            }
        });

        EventController.getInstance().addInternalChannelHandler(CHANNEL_HANDLER_ID, new SendBird.ChannelHandler() {
            @UiThread
            public void onMessageReceived(BaseChannel channel, BaseMessage message) {
                // Events for channels that are not GroupChannel are dropped, since every hook
                // takes a GroupChannel; the same check guards each BaseChannel callback below.
                if (channel instanceof GroupChannel) {
                    BaseCollection.this.onMessageAdded(CollectionEventSource.EVENT_MESSAGE_RECEIVED, (GroupChannel) channel, message);
                }

            }

            @UiThread
            public void onMessageDeleted(BaseChannel channel, long msgId) {
                if (channel instanceof GroupChannel) {
                    BaseCollection.this.onMessageDeleted(CollectionEventSource.EVENT_MESSAGE_DELETED, (GroupChannel) channel, msgId);
                }
            }

            @UiThread
            public void onMessageUpdated(BaseChannel channel, BaseMessage message) {
                if (channel instanceof GroupChannel) {
                    // A single updated message is wrapped with Collections.singletonList so it
                    // goes through the list-based onMessagesUpdated hook.
                    BaseCollection.this.onMessagesUpdated(CollectionEventSource.EVENT_MESSAGE_UPDATED, (GroupChannel) channel, Collections.singletonList(message));
                }
            }

            @UiThread
            public void onChannelChanged(BaseChannel channel) {
                if (channel instanceof GroupChannel) {
                    BaseCollection.this.onChannelUpdated(CollectionEventSource.EVENT_CHANNEL_CHANGED, (GroupChannel) channel);
                }
            }

            // Invitations, receipts, typing, mute, freeze, metadata and similar events all fold
            // into onChannelUpdated; only the CollectionEventSource value tells them apart.
            @UiThread
            public void onUserReceivedInvitation(GroupChannel channel, User inviter, List<User> invitees) {
                BaseCollection.this.onChannelUpdated(CollectionEventSource.EVENT_USER_RECEIVED_INVITATION, channel);
            }

            @UiThread
            public void onDeliveryReceiptUpdated(GroupChannel channel) {
                BaseCollection.this.onChannelUpdated(CollectionEventSource.EVENT_DELIVERY_RECEIPT_UPDATED, channel);
            }

            @UiThread
            public void onReadReceiptUpdated(GroupChannel channel) {
                BaseCollection.this.onChannelUpdated(CollectionEventSource.EVENT_READ_RECEIPT_UPDATED, channel);
            }

            @UiThread
            @Override
            public void onChannelMemberCountChanged(List<GroupChannel> channels) {
                // Batch member-count changes are forwarded as one list to onChannelsUpdated,
                // unlike the single-channel events around it.
                BaseCollection.this.onChannelsUpdated(CollectionEventSource.EVENT_CHANNEL_MEMBER_COUNT_CHANGED, channels);
            }

            @UiThread
            @Override
            public void onUserMuted(BaseChannel channel, User user) {
                if (channel instanceof GroupChannel) {
                    BaseCollection.this.onChannelUpdated(CollectionEventSource.EVENT_USER_MUTED, (GroupChannel) channel);
                }
            }

            @UiThread
            @Override
            public void onUserUnmuted(BaseChannel channel, User user) {
                if (channel instanceof GroupChannel) {
                    BaseCollection.this.onChannelUpdated(CollectionEventSource.EVENT_USER_UNMUTED, (GroupChannel) channel);
                }
            }

            @UiThread
            @Override
            public void onChannelFrozen(BaseChannel channel) {
                if (channel instanceof GroupChannel) {
                    BaseCollection.this.onChannelUpdated(CollectionEventSource.EVENT_CHANNEL_FROZEN, (GroupChannel) channel);
                }
            }

            @UiThread
            @Override
            public void onChannelUnfrozen(BaseChannel channel) {
                if (channel instanceof GroupChannel) {
                    BaseCollection.this.onChannelUpdated(CollectionEventSource.EVENT_CHANNEL_UNFROZEN, (GroupChannel) channel);
                }
            }

            @UiThread
            @Override
            public void onChannelHidden(GroupChannel channel) {
                BaseCollection.this.onChannelUpdated(CollectionEventSource.EVENT_CHANNEL_HIDDEN, channel);
            }

            @UiThread
            @Override
            public void onOperatorUpdated(BaseChannel channel) {
                if (channel instanceof GroupChannel) {
                    BaseCollection.this.onChannelUpdated(CollectionEventSource.EVENT_OPERATOR_UPDATED, (GroupChannel) channel);
                }
            }

            @UiThread
            @Override
            public void onTypingStatusUpdated(GroupChannel channel) {
                BaseCollection.this.onChannelUpdated(CollectionEventSource.EVENT_TYPING_STATUS_UPDATED, channel);
            }

            @UiThread
            @Override
            public void onUserLeft(GroupChannel channel, User user) {
                // A left event with no user is ignored, since onLeaveChannel compares the user id
                // and needs a non-null user.
                if (user == null) {
                    return;
                }

                // onLeaveChannel decides whether this is an update or a removal, depending on who
                // left.
                BaseCollection.this.onLeaveChannel(CollectionEventSource.EVENT_USER_LEFT, channel, user);
            }

            @UiThread
            @Override
            public void onUserBanned(BaseChannel channel, User user) {
                // Same null guard as onUserLeft; a ban is treated as the user leaving the channel.
                if (user == null) {
                    return;
                }
                
                if (channel instanceof GroupChannel) {
                    BaseCollection.this.onLeaveChannel(CollectionEventSource.EVENT_USER_BANNED, (GroupChannel) channel, user);
                }
            }

            @UiThread
            @Override
            public void onUserUnbanned(BaseChannel channel, User user) {
                if (channel instanceof GroupChannel) {
                    BaseCollection.this.onChannelUpdated(CollectionEventSource.EVENT_USER_UNBANNED, (GroupChannel) channel);
                }
            }

            @UiThread
            @Override
            public void onUserDeclinedInvitation(GroupChannel channel, User inviter, User invitee) {
                // Only the invitee's id matters here: declining means the invitee leaves, so
                // onLeaveChannel receives the invitee, not the inviter.
                if (invitee == null) {
                    return;
                }

                BaseCollection.this.onLeaveChannel(CollectionEventSource.EVENT_USER_DECLINED_INVITATION, channel, invitee);
            }

            @UiThread
            @Override
            public void onUserJoined(GroupChannel channel, User user) {
                // A join never removes the channel, so it is always reported as an update, unlike
                // the leave, ban and decline events.
                BaseCollection.this.onChannelUpdated(CollectionEventSource.EVENT_USER_JOINED, channel);
            }

            @UiThread
            @Override
            public void onChannelDeleted(String channelUrl, BaseChannel.ChannelType channelType) {
                // Deleted channels of any other type are ignored; only group channels reach the
                // URL-based onChannelDeleted hook.
                if (channelType == BaseChannel.ChannelType.GROUP) {
                    BaseCollection.this.onChannelDeleted(CollectionEventSource.EVENT_CHANNEL_DELETED, channelUrl);
                }
            }

            @UiThread
            @Override
            public void onMentionReceived(BaseChannel channel, BaseMessage message) {
                if (channel instanceof GroupChannel) {
                    BaseCollection.this.onChannelUpdated(CollectionEventSource.EVENT_MENTION, (GroupChannel) channel);
                }
            }

            @Override
            public void onMetaDataCreated(BaseChannel channel, Map<String, String> metaDataMap) {
                if (channel instanceof GroupChannel) {
                    BaseCollection.this.onChannelUpdated(CollectionEventSource.EVENT_CHANNEL_METADATA_CREATED, (GroupChannel) channel);
                }
            }

            @Override
            public void onMetaDataUpdated(BaseChannel channel, Map<String, String> metaDataMap) {
                if (channel instanceof GroupChannel) {
                    BaseCollection.this.onChannelUpdated(CollectionEventSource.EVENT_CHANNEL_METADATA_UPDATED, (GroupChannel) channel);
                }
            }

            @Override
            public void onMetaDataDeleted(BaseChannel channel, List<String> keys) {
                if (channel instanceof GroupChannel) {
                    BaseCollection.this.onChannelUpdated(CollectionEventSource.EVENT_CHANNEL_METADATA_DELETED, (GroupChannel) channel);
                }
            }

            @Override
            public void onMetaCountersCreated(BaseChannel channel, Map<String, Integer> metaCounterMap) {
                if (channel instanceof GroupChannel) {
                    BaseCollection.this.onChannelUpdated(CollectionEventSource.EVENT_CHANNEL_METACOUNTER_CREATED, (GroupChannel) channel);
                }
            }

            @Override
            public void onMetaCountersUpdated(BaseChannel channel, Map<String, Integer> metaCounterMap) {
                if (channel instanceof GroupChannel) {
                    BaseCollection.this.onChannelUpdated(CollectionEventSource.EVENT_CHANNEL_METACOUNTER_UPDATED, (GroupChannel) channel);
                }
            }

            @Override
            public void onMetaCountersDeleted(BaseChannel channel, List<String> keys) {
                if (channel instanceof GroupChannel) {
                    BaseCollection.this.onChannelUpdated(CollectionEventSource.EVENT_CHANNEL_METACOUNTER_DELETED, (GroupChannel) channel);
                }
            }
        });
    }

    /**
     * Removes both handlers by the keys used in registerEventHandler; after this the collection
     * gets no further events or reconnect callbacks.
     */
    void unregisterEventHandler() {
        SocketManager.getInstance().removeInternalConnectionHandler(CONNECTION_HANDLER_ID);
        EventController.getInstance().removeInternalChannelHandler(CHANNEL_HANDLER_ID);
    }

    /**
     * Splits leave-like events by whose membership changed. Example: current user id "a" and
     * leftUser id "b" gives onChannelUpdated, because only someone else left; leftUser id "a"
     * gives onChannelDeleted(source, channel), because the channel no longer belongs to this user.
     * With no current user, the event is treated as someone else leaving and reported as an
     * update.
     */
    private void onLeaveChannel(@NonNull CollectionEventSource source, @NonNull GroupChannel channel, @NonNull User leftUser) {
        Logger.d("onLeaveChannel() source: %s, channel: %s, user: %s", source, channel.getUrl(), leftUser.getUserId());
        User currentUser = SendBird.getCurrentUser();
        if (currentUser == null || !currentUser.getUserId().equals(leftUser.getUserId())) {
            onChannelUpdated(source, channel);
            return;
        }

        onChannelDeleted(source, channel);
    }
}
