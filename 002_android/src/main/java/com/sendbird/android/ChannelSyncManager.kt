package com.sendbird.android

import androidx.annotation.AnyThread
import androidx.annotation.VisibleForTesting
import com.sendbird.android.GroupChannelListQuery.Order
import com.sendbird.android.handlers.ChannelChangeLogsHandler
import com.sendbird.android.handlers.TokenDataSource
import com.sendbird.android.log.Logger
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

internal object ChannelSyncManager {
    const val DEFAULT_CHANNEL_QUERY_LIMIT = 40

    @VisibleForTesting
    internal var channelQueryLimit = DEFAULT_CHANNEL_QUERY_LIMIT
    private val queries: MutableMap<Order, GroupChannelListQuery> = ConcurrentHashMap()

    @VisibleForTesting
    internal val syncedChannelUrls: MutableMap<Order, MutableSet<String>> = ConcurrentHashMap()
    private val syncChannelExecutors: MutableList<ExecutorService> = mutableListOf()

    internal var channelSyncCallback: ChannelSyncCallback? = null
    internal var channelChangelogsCallback: ChannelChangelogsCallback? = null

    @VisibleForTesting
    internal var disabled = false

    fun getSyncedChannelUrls(order: Order): Set<String> {
        return syncedChannelUrls[order] ?: emptySet()
    }

    fun dispose() {
        Logger.d(">> ChannelSyncManager::dispose()")
        queries.clear()
        syncedChannelUrls.clear()
        syncChannelExecutors.forEach {
            it.shutdownNow()
        }
        syncChannelExecutors.clear()
    }

    @Synchronized
    fun startSync(query: GroupChannelListQuery) {
        Logger.d(">> ChannelSyncManager::startSync() order=${query.order}")
        // An existing query for this order is kept, so its paging position and loading state
        // survive repeated calls.
        if (!queries.containsKey(query.order)) {
            queries[query.order] = createQuery(query)
        }
        // The set is created here only if loadSyncedChannelUrls() did not restore one from prefs;
        // updateSyncedChannels() ignores orders without a set.
        if (!syncedChannelUrls.containsKey(query.order)) {
            syncedChannelUrls[query.order] = HashSet()
        }

        syncChannels()
    }

    fun isSyncCompleted(): Boolean {
        return LocalCachePrefs.getBoolean("KEY_CHANNEL_SYNC_COMPLETE")
    }

    private fun setSyncCompleted(order: Order) {
        Logger.d(">> ChannelSyncManager::setSyncCompleted() order=$order")
        // After this flag is set, isSyncCompleted() makes requestChangeLogs() read and write the
        // shared token and timestamp instead of the per-order ones.
        LocalCachePrefs.putBoolean("KEY_CHANNEL_SYNC_COMPLETE", true)
        // The per-order changelogs token of the order that finished first becomes the shared token
        // used once sync is complete.
        LocalCachePrefs.putString("KEY_LAST_CHANNEL_CHANGELOGS_SYNC_TOKEN", getLastChangeLogsToken(order))
        LocalCachePrefs.putInt("KEY_FASTEST_COMPLETED_ORDER", order.value)
        LocalCachePrefs.putLong("KEY_LAST_CHANNEL_CHANGELOGS_SYNC_TS", Connection.getConnectionConfig().getLastConnectedAt())

        // reset synced channel urls
        LocalCachePrefs.remove("KEY_SYNCED_CHANNEL_URLS_BY_ALPHABETICAL")
        LocalCachePrefs.remove("KEY_SYNCED_CHANNEL_URLS_BY_LASTMESSAGE")
        LocalCachePrefs.remove("KEY_SYNCED_CHANNEL_URLS_BY_CHRONOLOGICAL")
    }

    private fun requestMyGroupChannels(query: GroupChannelListQuery): ExecutorService? {
        Logger.d(">> ChannelSyncManager::requestMyGroupChannels()")
        // A query already paging is left alone, so a repeated syncChannels() call never starts a
        // second loop over the same query; null means nothing was started.
        if (query.isLoading) {
            Logger.d("-- return (channel sync already running)")
            return null
        }

        // Each call builds a new single-thread executor; it is kept in syncChannelExecutors so
        // dispose() can shut it down with shutdownNow().
        return Executors.newSingleThreadExecutor().apply {
            submit(Runnable {
                try {
                    while (query.hasNext()) {
                        val channels = query.nextBlocking()
                        updateSyncedChannels(query.order, channels, null)
                        // The page token is stored after every page, so createQuery() can resume
                        // from the last finished page instead of from the start.
                        setLastQuerySyncedToken(query.order, query.token)
                        channelSyncCallback?.onNext(channels)
                    }
                    // Reached only when hasNext() turns false; an exception in any page skips
                    // this, and the sync is not marked complete.
                    setSyncCompleted(query.order)
                    channelSyncCallback?.onFinished()
                } catch (e: Exception) {
                    channelSyncCallback?.onError(e)
                }
            })
        }
    }

    @AnyThread
    @Synchronized
    internal fun syncChannels() {
        Logger.d(">> ChannelSyncManager::syncChannels()")
        // Nothing runs while local caching is off or the manager is disabled.
        if (!SendBird.isUsingLocalCaching() || disabled) {
            return
        }
        // Without a session key the paging and changelogs requests would fail, so nothing is
        // started.
        if (APIClient.getInstance().getSessionKey().isNullOrEmpty()) {
            Logger.d("-- return (Sendbird connection must have been made once at least)")
            return
        }
        if (SendBird.getCurrentUser() == null) {
            Logger.d("-- return (A user is not exists. Connection must be made first.)")
            return
        }

        val fastestOrder = getFastestSyncCompleteOrder()
        // Both checks are needed: the flag can be set while the stored order is missing (-1), and
        // then every order is synced again.
        if (isSyncCompleted() && fastestOrder != null) {
            // Priority : fastest completed order
            requestChangeLogs(fastestOrder)
        } else {
            // Request all orders. (do query for updating order sync and request changelogs independently.)
            queries.values.forEach { query ->
                requestMyGroupChannels(query)?.let {
                    syncChannelExecutors.add(it)
                }
                // Changelogs are requested per order even while paging runs, so changes made
                // during the initial sync are not missed.
                requestChangeLogs(query.order)
            }
        }
    }

    private fun requestChangeLogs(order: Order) {
        Logger.d(">> ChannelSyncManager::requestChangeLogs()")
        ChannelChangeLogsPager(GroupChannelChangeLogsParams.createGroupChannelChangeLogsParamsWithoutFilter()).request(
            object : TokenDataSource {
                override val token: String
                    get() = if (isSyncCompleted()) lastChannelChangeLogsSyncedToken else getLastChangeLogsToken(order)

                override val defaultTimestamp: Long
                    get() {
                        val lastSyncedTs = lastSyncedTs
                        return if (isSyncCompleted() && lastSyncedTs != null) lastSyncedTs else getDefaultTimestampByOrder(order)
                    }

                override fun invalidateToken() {
                    if (isSyncCompleted()) {
                        // An empty token makes the next request fall back to defaultTimestamp.
                        lastChannelChangeLogsSyncedToken = ""
                    } else {
                        setLastChangeLogsToken(order, "")
                    }
                }
            },
            object : ChannelChangeLogsHandler {
                override fun onResult(updatedChannels: List<GroupChannel>, deletedChannelUrls: List<String>, token: String?, hasMore: Boolean) {
                    Logger.d("++ updatedChannels size=${updatedChannels.size}, deletedChannelUrls size=${deletedChannelUrls.size}, token=$token")

                    channelChangelogsCallback?.onNext(updatedChannels, deletedChannelUrls, hasMore)
                    if (updatedChannels.isNotEmpty() || deletedChannelUrls.isNotEmpty()) {
                        updateSyncedChannels(order, updatedChannels, deletedChannelUrls)
                    }

                    // A null token leaves the stored token unchanged, so the next request repeats
                    // from the same point.
                    token ?: return

                    if (isSyncCompleted()) {
                        lastChannelChangeLogsSyncedToken = token
                    } else {
                        setLastChangeLogsToken(order, token)
                    }
                }

                override fun onError(e: SendBirdException) {
                    channelChangelogsCallback?.onError(e)
                }
            }
        )
    }

    /**
     * Starts changelogs at the newest cached channel for the order, e.g. its last message time for
     * LATEST_LAST_MESSAGE, or its creation time when it has no last message.
     */
    private fun getDefaultTimestampByOrder(order: Order): Long {
        val firstConnectedAt = Connection.getChangelogBaseTs()

        val latestChannel = DB.getDB().channelDao.getLatestChannel(order)
        if (latestChannel == null) {
            Logger.d("__ changeLogs default timestamp(firstConnectedAt)=$firstConnectedAt")
            return firstConnectedAt
        }

        val ts = when (order) {
            Order.CHRONOLOGICAL -> {
                latestChannel.createdAt
            }

            Order.LATEST_LAST_MESSAGE -> {
                latestChannel.lastMessage?.createdAt ?: latestChannel.createdAt
            }

            else -> {
                // Long.MAX_VALUE is treated as an unset base, and the current time is used
                // instead.
                if (firstConnectedAt == Long.MAX_VALUE) System.currentTimeMillis() else firstConnectedAt
            }
        }
        Logger.d("__ changeLogs default timestamp=$ts")
        return ts
    }

    private fun getLastSyncedToken(order: Order): String? {
        return LocalCachePrefs.getString(order.toLastChannelSyncedTokenKey())
    }

    private fun setLastQuerySyncedToken(order: Order, token: String) {
        LocalCachePrefs.putString(order.toLastChannelSyncedTokenKey(), token)
    }

    private fun getLastChangeLogsToken(order: Order): String {
        return LocalCachePrefs.getString(order.toLastChannelChangeLogsSyncTokenKey())
    }

    private fun setLastChangeLogsToken(order: Order, token: String) {
        LocalCachePrefs.putString(order.toLastChannelChangeLogsSyncTokenKey(), token)
    }

    private fun createQuery(query: GroupChannelListQuery): GroupChannelListQuery {
        val token = getLastSyncedToken(query.order)

        return GroupChannel.createMyGroupChannelListQueryWithoutFilter(token).apply {
            this.order = query.order
            // The limit is never below channelQueryLimit: a caller limit of 20 with the default
            // gives 40 per page.
            this.limit = Math.max(query.limit, channelQueryLimit)
            // The metadata key filter is copied only for this order; other orders ignore it.
            if (query.order == Order.METADATA_VALUE_ALPHABETICAL) {
                this.metaDataOrderKeyFilter = query.metaDataOrderKeyFilter
            }
        }
    }

    private fun getFastestSyncCompleteOrder(): Order? {
        // -1 is the marker for no completed order.
        val order = LocalCachePrefs.getInt("KEY_FASTEST_COMPLETED_ORDER", -1)
        return if (order != -1) Order.from(order) else null
    }

    private var lastChannelChangeLogsSyncedToken: String
        get() = LocalCachePrefs.getString("KEY_LAST_CHANNEL_CHANGELOGS_SYNC_TOKEN")
        set(token) = LocalCachePrefs.putString("KEY_LAST_CHANNEL_CHANGELOGS_SYNC_TOKEN", token)

    private val lastSyncedTs: Long?
        get() {
            val ts = LocalCachePrefs.getLong("KEY_LAST_CHANNEL_CHANGELOGS_SYNC_TS", -1L)
            return if (ts != -1L) ts else null
        }

    @Synchronized
    private fun updateSyncedChannels(order: Order, addedChannelList: List<GroupChannel>, deletedChannelUrlList: List<String>?) {
        Logger.d("order : $order, added : ${addedChannelList.size}, deleted : ${deletedChannelUrlList?.size ?: -1}")
        syncedChannelUrls[order]?.let {
            addedChannelList.forEach { channel ->
                it.add(channel.url)
            }
            // Deletions are applied after additions, so a URL in both lists ends up removed.
            if (!deletedChannelUrlList.isNullOrEmpty()) {
                it.removeAll(deletedChannelUrlList)
            }

            // The whole set is rewritten as CSV on every update so it can be reloaded at startup.
            LocalCachePrefs.putString(order.toSyncedChannelUrlsKey(), CollectionUtils.toCSV(it))
        }
    }

    private fun loadSyncedChannelUrls() {
        LocalCachePrefs.getString("KEY_SYNCED_CHANNEL_URLS_BY_LASTMESSAGE").also {
            if (it.isNotEmpty()) {
                // Splitting on commas assumes no channel URL contains a comma, to match the CSV
                // written in updateSyncedChannels().
                val urls = it.split(",")
                Logger.d("last message : ${urls.joinToString(prefix = "[", postfix = "]")}")
                syncedChannelUrls[Order.LATEST_LAST_MESSAGE] = urls.toHashSet()
            }
        }

        LocalCachePrefs.getString("KEY_SYNCED_CHANNEL_URLS_BY_CHRONOLOGICAL").also {
            if (it.isNotEmpty()) {
                val urls = it.split(",")
                Logger.d("chronological : ${urls.joinToString(prefix = "[", postfix = "]")}")
                syncedChannelUrls[Order.CHRONOLOGICAL] = urls.toHashSet()
            }
        }

        LocalCachePrefs.getString("KEY_SYNCED_CHANNEL_URLS_BY_ALPHABETICAL").also {
            if (it.isNotEmpty()) {
                val urls = it.split(",")
                Logger.d("alpha: ${urls.joinToString(prefix = "[", postfix = "]")}")
                // The alphabetical key is restored only for CHANNEL_NAME_ALPHABETICAL; other
                // orders have no stored set here.
                syncedChannelUrls[Order.CHANNEL_NAME_ALPHABETICAL] = urls.toHashSet()
            }
        }
    }

    interface ChannelSyncCallback {
        fun onNext(channels: List<GroupChannel>)
        fun onFinished()
        fun onError(exception: Exception)
    }

    interface ChannelChangelogsCallback {
        fun onNext(updated: List<GroupChannel>, deleted: List<String>, hasMore: Boolean)
        fun onError(exception: Exception)
    }

    /**
     * Restores persisted URL sets on first access, before startSync() would create empty ones.
     */
    init {
        loadSyncedChannelUrls()
    }
}
