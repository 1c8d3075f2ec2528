package com.sendbird.android

import com.sendbird.android.shadow.com.google.gson.JsonObject
import java.util.concurrent.ConcurrentHashMap

/**
 * Hands the newer layer's socket events to the registered handlers, on the UI thread. Those
 * frames carry channel_url, channel_type and the channel under "channel" (the older layer's do
 * not, and are left to it): MESG and FILE (a new message, whose "message_events" say whether it
 * changes its channel; with a req_id, the ack of one's own), MEDI (updated), DELM (deleted:
 * msg_id), CHEV ("event": "deleted" or a change), MRCT, THRD, POLL and VOTE.
 */
internal class EventController private constructor() {
    /**
     * Keyed by id, so adding with an id already in use replaces the earlier handler.
     */
    private val channelHandlers = ConcurrentHashMap<String, SendBird.ChannelHandler>()
    private val lifecycleHandlers = ConcurrentHashMap<String, MessageLifecycleEventHandler>()

    fun addInternalChannelHandler(id: String, handler: SendBird.ChannelHandler) {
        channelHandlers[id] = handler
    }

    fun removeInternalChannelHandler(id: String) {
        channelHandlers.remove(id)
    }

    fun addMessageLifecycleHandler(id: String, handler: MessageLifecycleEventHandler) {
        lifecycleHandlers[id] = handler
    }

    fun removeMessageLifecycleHandler(id: String) {
        lifecycleHandlers.remove(id)
    }

    fun onCommandReceived(command: Command) {
        // Non-object bodies and frames without "channel" are ignored, so the older layer's frames
        // pass through untouched.
        val obj = command.jsonElement.takeIf { it.isJsonObject }?.asJsonObject ?: return
        val channelJson = obj["channel"] ?: return
        // Deletion is checked before the upsert below, so a deleted channel is never written back
        // into the cache.
        if (command.command == "CHEV" && obj["event"]?.asString == "deleted") {
            val url = obj["channel_url"].asString
            // The channel leaves the local cache too, so no later load from it brings it back.
            ChannelDataSource.getInstance().delete(url)
            // A deletion is always reported as a group channel.
            channels { it.onChannelDeleted(url, BaseChannel.ChannelType.GROUP) }
            return
        }

        // The cached channel, if any, takes the new state.
        val channel = ChannelDataSource.getInstance().upsert(BaseChannel.ChannelType.GROUP, channelJson, false)
        // A req_id marks the ack of one's own send, which goes to lifecycle handlers instead of
        // channel handlers.
        val ack = obj.has("req_id")
        when (command.command) {
            "MESG", "FILE", "MEDI" -> {
                // A body that cannot become a message drops the event, though the channel upsert
                // above has already happened.
                val message = BaseMessage.createMessage(obj, channel.url, channel.channelType) ?: return
                when {
                    // MEDI is tested before the plain ack case, so an acked MEDI gives onUpdated,
                    // never onSent.
                    command.command == "MEDI" && ack -> lifecycle { it.onUpdated(channel, message) }
                    command.command == "MEDI" -> channels { it.onMessageUpdated(channel, message) }
                    ack -> lifecycle { it.onSent(channel, message) }
                    else -> {
                        // A message that changes its channel (last message, unread count) is a
                        // channel change too.
                        val changed = MessageEvents(obj.getAsJsonObjectOrNull("message_events") ?: JsonObject()).hasChangesInChannel()
                        channels {
                            it.onMessageReceived(channel, message)
                            if (changed) it.onChannelChanged(channel)
                        }
                    }
                }
            }
            "DELM" -> obj["msg_id"].asLong.let { id -> channels { it.onMessageDeleted(channel, id) } }
            "CHEV" -> channels { it.onChannelChanged(channel) }
            "MRCT" -> ReactionEvent(obj).let { e -> channels { it.onReactionUpdated(channel, e) } }
            "THRD" -> ThreadInfoUpdateEvent(obj).let { e -> channels { it.onThreadInfoUpdated(channel, e) } }
            "POLL" -> PollUpdateEvent(obj).let { e -> PollDataSource.put(e.poll); channels { it.onPollUpdated(e) } }
            "VOTE" -> PollVoteEvent(obj).let { e -> channels { it.onPollVoted(e) } }
        }
    }

    private fun channels(call: (SendBird.ChannelHandler) -> Unit) {
        // Calls are posted to the UI thread, and the map is read there, so a handler added after
        // the event but before the post runs also gets it.
        SendBird.runOnUIThread { channelHandlers.values.forEach(call) }
    }

    private fun lifecycle(call: (MessageLifecycleEventHandler) -> Unit) {
        SendBird.runOnUIThread { lifecycleHandlers.values.forEach(call) }
    }

    companion object {
        private val instance = EventController()

        @JvmStatic
        fun getInstance(): EventController = instance
    }
}
