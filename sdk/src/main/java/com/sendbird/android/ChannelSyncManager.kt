/*
 * Keeps the local cache of the user's group channels in step with the server, with one track per
 * list order. startSync stores a copy of the caller's query for its order and calls syncChannels.
 * Until sync is marked complete, syncChannels runs each stored query on its own single-thread
 * executor and requests changelogs for that order. After that, it requests changelogs only for the
 * order recorded as finishing first. Tokens, the completion flag and the per-order sets of synced
 * channel URLs persist in LocalCachePrefs. Methods that touch the executor list or the URL sets
 * are synchronized on this object.
 */
package com.sendbird.android

import androidx.annotation.AnyThread
import androidx.annotation.VisibleForTesting
import com.sendbird.android.handlers.ChannelChangeLogsHandler
import com.sendbird.android.handlers.TokenDataSource
import com.sendbird.android.log.Logger
import com.sendbird.android.utils.NamedExecutors
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import kotlin.math.max

internal object ChannelSyncManager {

    /**
     * Holds one query per order; startSync adds a query only when its order has none, so a later
     * query with the same order but a different limit or filter is not used.
     */
    private val queries: MutableMap<GroupChannelListQuery.Order, GroupChannelListQuery> = ConcurrentHashMap()
    /**
     * URLs of channels fetched so far, per order; updateSyncedChannels changes only orders that
     * already have a set, which startSync or loadSyncedChannelUrls creates.
     */
    @VisibleForTesting
    internal val syncedChannelUrls: MutableMap<GroupChannelListQuery.Order, MutableSet<String>> = ConcurrentHashMap()

    /**
     * A plain ArrayList, so every access to it goes through a method synchronized on this object.
     */
    private val syncChannelExecutors: MutableList<ExecutorService> = ArrayList()

    internal const val DEFAULT_CHANNEL_QUERY_LIMIT = 40
    /**
     * Floor for the page size of sync queries, since createQuery takes the larger of this and the
     * caller's limit.
     */
    @VisibleForTesting
    internal var channelQueryLimit: Int = DEFAULT_CHANNEL_QUERY_LIMIT
    internal var channelChangelogsCallback: ChannelChangelogsCallback? = null
    internal var channelSyncCallback: ChannelSyncCallback? = null
    /**
     * When true, syncChannels returns before doing anything.
     */
    @VisibleForTesting
    internal var disabled = false

    /**
     * Runs on first access to the object, so URL sets saved in LocalCachePrefs are in memory
     * before any startSync.
     */
    init {
        loadSyncedChannelUrls()
    }

    /**
     * Returns an empty set, never null, for an order that has no set.
     */
    fun getSyncedChannelUrls(order: GroupChannelListQuery.Order): Set<String> = syncedChannelUrls[order] ?: emptySet()

    /**
     * shutdownNow interrupts running syncs, while tokens and the completion flag in
     * LocalCachePrefs are kept, so a later startSync builds its query from the stored token again.
     */
    @Synchronized
    fun dispose() {
        Logger.d(">> ChannelSyncManager::dispose()")
        queries.clear()
        syncedChannelUrls.clear()
        for (e in syncChannelExecutors) {
            e.shutdownNow()
        }
        syncChannelExecutors.clear()
    }

    /**
     * syncChannels runs every stored query, not just this one, so starting a second order also
     * submits again any other order's query that is not currently loading.
     */
    @Synchronized
    fun startSync(query: GroupChannelListQuery) {
        Logger.d(">> ChannelSyncManager::startSync() order=" + query.order)
        if (!queries.containsKey(query.order)) {
            queries[query.order] = createQuery(query)
        }
        if (!syncedChannelUrls.containsKey(query.order)) {
            syncedChannelUrls[query.order] = HashSet()
        }
        syncChannels()
    }

    /**
     * Whether a sync started here still runs; each sync's executor ends with it.
     */
    @Synchronized
    fun isSyncing(): Boolean = syncChannelExecutors.any { !it.isTerminated }

    /**
     * One flag shared by all orders, set by setSyncCompleted.
     */
    fun isSyncCompleted(): Boolean {
        return LocalCachePrefs.getBoolean("KEY_CHANNEL_SYNC_COMPLETE")
    }

    /**
     * Copies the finishing order's changelog token into the shared token, so changelogs continue
     * from where this order stopped, and records the order for getFastestSyncCompleteOrder and the
     * last connection time for getLastSyncedTs. The saved URL lists are removed from storage,
     * while the in-memory sets are not touched here.
     */
    internal fun setSyncCompleted(order: GroupChannelListQuery.Order) {
        Logger.d(">> ChannelSyncManager::setSyncCompleted() order=$order")
        LocalCachePrefs.putBoolean("KEY_CHANNEL_SYNC_COMPLETE", true)
        LocalCachePrefs.putString("KEY_LAST_CHANNEL_CHANGELOGS_SYNC_TOKEN", getLastChangeLogsToken(order))
        LocalCachePrefs.putInt("KEY_FASTEST_COMPLETED_ORDER", order.value)

        LocalCachePrefs.putLong("KEY_LAST_CHANNEL_CHANGELOGS_SYNC_TS", Connection.getConnectionConfig().lastConnectedAt)

        LocalCachePrefs.remove("KEY_SYNCED_CHANNEL_URLS_BY_ALPHABETICAL")
        LocalCachePrefs.remove("KEY_SYNCED_CHANNEL_URLS_BY_LASTMESSAGE")
        LocalCachePrefs.remove("KEY_SYNCED_CHANNEL_URLS_BY_CHRONOLOGICAL")
    }

    /**
     * Returns null without starting anything when the query is already loading, so only executors
     * that carry a new run reach the list that isSyncing checks.
     */
    private fun requestMyGroupChannels(query: GroupChannelListQuery): ExecutorService? {
        Logger.d(">> ChannelSyncManager::requestMyGroupChannels()")
        if (query.isLoading) {
            Logger.d("-- return (channel sync already running)")
            return null
        }
        val executor = NamedExecutors.newSingleThreadExecutor("rq_my_gc")
        executor.submit(ChannelSyncRunnable(query))
        // Its thread ends once the sync is done.
        executor.shutdown()
        return executor
    }

    @AnyThread
    @Synchronized
    internal fun syncChannels() {
        Logger.d(">> ChannelSyncManager::syncChannels()")

        // Each guard returns silently: caching off or disabled, no session key yet, or no current
        // user.
        if (!SendBird.isUsingLocalCaching() || disabled) return

        val session = APIClient.getInstance().sessionKey
        if (session.isNullOrEmpty()) {
            Logger.d("-- return (Sendbird connection must have been made once at least)")
            return
        }

        if (SendBird.getCurrentUser() == null) {
            Logger.d("-- return (A user is not exists. Connection must be made first.)")
            return
        }

        // Needs both the flag and a stored order; if the flag is set but no order was stored
        // (value -1), the full query sync runs again.
        val syncCompletedOrder = getFastestSyncCompleteOrder()
        if (isSyncCompleted() && syncCompletedOrder != null) {
            requestChangeLogs(syncCompletedOrder)
        } else {
            // For each order, the query runs on a new executor and a changelog request starts
            // alongside it.
            for (query in queries.values) {
                val executor = requestMyGroupChannels(query)
                if (executor != null) {
                    syncChannelExecutors.add(executor)
                }
                requestChangeLogs(query.order)
            }
        }
    }

    /**
     * Builds a new unfiltered pager per call; the token source and result handler are bound to the
     * order, so tokens are read and saved under that order's keys.
     */
    private fun requestChangeLogs(order: GroupChannelListQuery.Order) {
        Logger.d(">> ChannelSyncManager::requestChangeLogs()")
        val pager = ChannelChangeLogsPager(GroupChannelChangeLogsParams.createGroupChannelChangeLogsParamsWithoutFilter())
        pager.request(ChangeLogsTokenSource(order), ChangeLogsResultHandler(order))
    }

    /**
     * Gives the changelog start when no token is stored. With no cached channel for the order, it
     * is the connection base timestamp. For CHRONOLOGICAL, it is the creation time of the channel
     * getLatestChannel returns. For LATEST_LAST_MESSAGE, it is that channel's last message time,
     * or its creation time when it has none. Other orders use the base timestamp. E.g.
     * CHANNEL_NAME_ALPHABETICAL with one cached channel and a base of Long.MAX_VALUE yields
     * System.currentTimeMillis().
     */
    internal fun getDefaultTimestampByOrder(order: GroupChannelListQuery.Order): Long {
        val firstConnectedAt = Connection.getChangelogBaseTs()

        val db = DB.getDB()
        val lastChannel = db.channelDao.getLatestChannel(order)
        if (lastChannel == null) {
            Logger.d("__ changeLogs default timestamp(firstConnectedAt)=$firstConnectedAt")
            return firstConnectedAt
        }
        val defaultTimestamp: Long = when (order) {
            GroupChannelListQuery.Order.CHRONOLOGICAL -> lastChannel.createdAt
            GroupChannelListQuery.Order.LATEST_LAST_MESSAGE -> {
                val lastMessage = lastChannel.lastMessage
                lastMessage?.createdAt ?: lastChannel.createdAt
            }
            else -> if (firstConnectedAt == Long.MAX_VALUE) System.currentTimeMillis() else firstConnectedAt
        }
        Logger.d("__ changeLogs default timestamp=$defaultTimestamp")
        return defaultTimestamp
    }

    /**
     * Token the list query resumes from, stored per order and separate from the changelog token.
     */
    private fun getLastSyncedToken(order: GroupChannelListQuery.Order): String? {
        return LocalCachePrefs.getString(order.toLastChannelSyncedTokenKey())
    }

    internal fun setLastQuerySyncedToken(order: GroupChannelListQuery.Order, token: String?) {
        LocalCachePrefs.putString(order.toLastChannelSyncedTokenKey(), token)
    }

    /**
     * Per-order changelog token, read while sync is incomplete; afterwards
     * getLastChannelChangeLogsSyncedToken is read instead.
     */
    internal fun getLastChangeLogsToken(order: GroupChannelListQuery.Order): String {
        return LocalCachePrefs.getString(order.toLastChannelChangeLogsSyncTokenKey())
    }

    internal fun setLastChangeLogsToken(order: GroupChannelListQuery.Order, token: String?) {
        LocalCachePrefs.putString(order.toLastChannelChangeLogsSyncTokenKey(), token)
    }

    /**
     * Builds a fresh unfiltered query starting at the stored token, so the caller's query object
     * is not the one sync runs. With the default floor, a caller limit of 20 becomes 40 and 100
     * stays 100. The metadata key filter is copied only for METADATA_VALUE_ALPHABETICAL.
     */
    private fun createQuery(query: GroupChannelListQuery): GroupChannelListQuery {
        val order = query.order
        val lastToken = getLastSyncedToken(order)
        val newQuery = GroupChannel.createMyGroupChannelListQueryWithoutFilter(lastToken)
        newQuery.order = query.order
        newQuery.limit = max(query.limit, channelQueryLimit)
        if (query.order == GroupChannelListQuery.Order.METADATA_VALUE_ALPHABETICAL) {
            newQuery.metaDataOrderKeyFilter = query.metaDataOrderKeyFilter
        }
        return newQuery
    }

    /**
     * -1 marks that no order was stored; Order.from maps a stored value back to its order.
     */
    private fun getFastestSyncCompleteOrder(): GroupChannelListQuery.Order? {
        val orderValue = LocalCachePrefs.getInt("KEY_FASTEST_COMPLETED_ORDER", -1)
        return if (orderValue == -1) null else GroupChannelListQuery.Order.from(orderValue)
    }

    internal fun setLastChannelChangeLogsSyncedToken(lastChangeLogsToken: String?) {
        LocalCachePrefs.putString("KEY_LAST_CHANNEL_CHANGELOGS_SYNC_TOKEN", lastChangeLogsToken)
    }

    internal fun getLastChannelChangeLogsSyncedToken(): String {
        return LocalCachePrefs.getString("KEY_LAST_CHANNEL_CHANGELOGS_SYNC_TOKEN")
    }

    /**
     * -1 marks no stored time and is returned as null, so ChangeLogsTokenSource falls back to
     * getDefaultTimestampByOrder.
     */
    internal fun getLastSyncedTs(): Long? {
        val lastConnectedAt = LocalCachePrefs.getLong("KEY_LAST_CHANNEL_CHANGELOGS_SYNC_TS", -1)
        return if (lastConnectedAt == -1L) null else lastConnectedAt
    }

    /**
     * Adds are applied before removals, so a URL in both lists ends up removed; the whole set is
     * then rewritten as CSV under the order's key.
     */
    @Synchronized
    internal fun updateSyncedChannels(
        order: GroupChannelListQuery.Order,
        addedChannelList: List<GroupChannel>,
        deletedChannelUrlList: List<String>?
    ) {
        Logger.d("order : $order, added : ${addedChannelList.size}, deleted : ${deletedChannelUrlList?.size ?: -1}")
        syncedChannelUrls[order]?.let { urls ->
            for (channel in addedChannelList) {
                urls.add(channel.url)
            }
            if (!deletedChannelUrlList.isNullOrEmpty()) {
                urls.removeAll(deletedChannelUrlList)
            }
            LocalCachePrefs.putString(order.toSyncedChannelUrlsKey(), CollectionUtils.toCSV(urls))
        }
    }

    /**
     * Reads three saved CSV lists into sets; an empty string leaves that order without a set, so
     * updateSyncedChannels ignores it until startSync creates one.
     */
    private fun loadSyncedChannelUrls() {
        var csv = LocalCachePrefs.getString("KEY_SYNCED_CHANNEL_URLS_BY_LASTMESSAGE")
        if (csv.isNotEmpty()) {
            val lastMessageUrls = csv.split(",")
            Logger.d("last message : " + lastMessageUrls.joinToString(prefix = "[", postfix = "]"))
            syncedChannelUrls[GroupChannelListQuery.Order.LATEST_LAST_MESSAGE] = lastMessageUrls.toHashSet()
        }

        csv = LocalCachePrefs.getString("KEY_SYNCED_CHANNEL_URLS_BY_CHRONOLOGICAL")
        if (csv.isNotEmpty()) {
            val chronologicalUrls = csv.split(",")
            Logger.d("chronological : " + chronologicalUrls.joinToString(prefix = "[", postfix = "]"))
            syncedChannelUrls[GroupChannelListQuery.Order.CHRONOLOGICAL] = chronologicalUrls.toHashSet()
        }

        csv = LocalCachePrefs.getString("KEY_SYNCED_CHANNEL_URLS_BY_ALPHABETICAL")
        if (csv.isNotEmpty()) {
            val alphabeticalUrls = csv.split(",")
            Logger.d("alpha: " + alphabeticalUrls.joinToString(prefix = "[", postfix = "]"))
            syncedChannelUrls[GroupChannelListQuery.Order.CHANNEL_NAME_ALPHABETICAL] = alphabeticalUrls.toHashSet()
        }
    }

    /**
     * Before sync completes, each order keeps its own changelog token and starts from its newest
     * cached channel; afterwards the shared token and the time sync completed are used.
     */
    private class ChangeLogsTokenSource(private val order: GroupChannelListQuery.Order) : TokenDataSource {
        override fun getToken(): String =
            if (isSyncCompleted()) getLastChannelChangeLogsSyncedToken() else getLastChangeLogsToken(order)

        override fun getDefaultTimestamp(): Long {
            val lastSyncedTs = getLastSyncedTs()
            return if (isSyncCompleted() && lastSyncedTs != null) lastSyncedTs else getDefaultTimestampByOrder(order)
        }

        /**
         * Clears whichever token getToken currently reads.
         */
        override fun invalidateToken() {
            if (isSyncCompleted()) {
                // An empty token makes the next request fall back to the default timestamp.
                setLastChannelChangeLogsSyncedToken("")
            } else {
                setLastChangeLogsToken(order, "")
            }
        }
    }

    /**
     * Forwards every page to channelChangelogsCallback, even an empty one, and updates the URL
     * sets only when something changed. It saves a non-null token to the slot getToken reads, so
     * the next request continues from it; a null token leaves the stored one unchanged.
     */
    private class ChangeLogsResultHandler(private val order: GroupChannelListQuery.Order) : ChannelChangeLogsHandler {
        override fun onResult(updatedChannels: List<GroupChannel>, deletedChannelUrls: List<String>, token: String?, hasMore: Boolean) {
            Logger.d("++ updatedChannels size=${updatedChannels.size}, deletedChannelUrls size=${deletedChannelUrls.size}, token=$token")

            channelChangelogsCallback?.onNext(updatedChannels, deletedChannelUrls, hasMore)
            if (updatedChannels.isNotEmpty() || deletedChannelUrls.isNotEmpty()) {
                updateSyncedChannels(order, updatedChannels, deletedChannelUrls)
            }

            token ?: return

            if (isSyncCompleted()) {
                setLastChannelChangeLogsSyncedToken(token)
            } else {
                setLastChangeLogsToken(order, token)
            }
        }

        /**
         * Only forwards the error; no token or URL set changes.
         */
        override fun onError(e: SendBirdException) {
            channelChangelogsCallback?.onError(e)
        }
    }

    interface ChannelChangelogsCallback {
        fun onNext(updated: List<GroupChannel>, deleted: List<String>, hasMore: Boolean)
        fun onError(exception: Exception)
    }

    interface ChannelSyncCallback {
        fun onNext(channels: List<GroupChannel>)
        fun onFinished()
        fun onError(exception: Exception)
    }
}

/**
 * CHRONOLOGICAL and every order not named, such as METADATA_VALUE_ALPHABETICAL, share the
 * chronological key, here and in the two mappings below.
 */
internal fun GroupChannelListQuery.Order.toLastChannelSyncedTokenKey(): String {
    return when(this) {
        GroupChannelListQuery.Order.LATEST_LAST_MESSAGE -> "KEY_LAST_CHANNEL_SYNCED_TOKEN_FROM_LASTMESSAGE"
        GroupChannelListQuery.Order.CHANNEL_NAME_ALPHABETICAL -> "KEY_LAST_CHANNEL_SYNCED_TOKEN_FROM_ALPHABETICAL"
        else -> "KEY_LAST_CHANNEL_SYNCED_TOKEN_FROM_CHRONOLOGICAL"
    }
}

internal fun GroupChannelListQuery.Order.toLastChannelChangeLogsSyncTokenKey(): String {
    return when(this) {
        GroupChannelListQuery.Order.LATEST_LAST_MESSAGE -> "KEY_LAST_CHANNEL_CHANGELOGS_SYNC_TOKEN_BY_LASTMESSAGE"
        GroupChannelListQuery.Order.CHANNEL_NAME_ALPHABETICAL -> "KEY_LAST_CHANNEL_CHANGELOGS_SYNC_TOKEN_BY_ALPHABETICAL"
        else -> "KEY_LAST_CHANNEL_CHANGELOGS_SYNC_TOKEN_BY_CHRONOLOGICAL"
    }
}

internal fun GroupChannelListQuery.Order.toSyncedChannelUrlsKey(): String {
    return when(this) {
        GroupChannelListQuery.Order.LATEST_LAST_MESSAGE -> "KEY_SYNCED_CHANNEL_URLS_BY_LASTMESSAGE"
        GroupChannelListQuery.Order.CHANNEL_NAME_ALPHABETICAL -> "KEY_SYNCED_CHANNEL_URLS_BY_ALPHABETICAL"
        else -> "KEY_SYNCED_CHANNEL_URLS_BY_CHRONOLOGICAL"
    }
}
