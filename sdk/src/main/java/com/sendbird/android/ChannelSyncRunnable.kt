/*
 * Pages through a group channel list query on the calling thread until hasNext is false, and
 * stores each page in the local channel data source. Each page goes to the sync callback first and
 * is then saved. The query token is recorded for its order only after the save succeeds, so a
 * later run resumes from the last stored page. Reaching the end marks that order synced and calls
 * onFinished, and any other exception goes to onError.
 */
package com.sendbird.android

import com.sendbird.android.log.Logger

internal class ChannelSyncRunnable(private val query: GroupChannelListQuery) : Runnable {
    override fun run() {
        if (ChannelSyncManager.isSyncCompleted()) {
            Logger.d("-- return (channel sync already done)")
            return
        }

        try {
            while (query.hasNext()) {
                // Kept so that a failed save can rewind the query, and the next run fetches this
                // same page again.
                val tokenBeforeQuery = query.token
                val syncedList = try {
                    query.nextBlocking()
                } catch (e: SendBirdException) {
                    // invalid token: clear the stored token and restart the sync from the beginning.
                    if (e.code == 400111) {
                        ChannelSyncManager.setLastQuerySyncedToken(query.order, "")
                        query.token = ""
                        query.hasNext = true
                        continue
                    }
                    throw e
                }

                ChannelSyncManager.channelSyncCallback?.onNext(syncedList)

                Logger.d("__ [${query.order}] sync result size=${syncedList.size}")
                // An empty page skips the save, but the loop still checks hasNext and may fetch
                // again.
                if (syncedList.isNotEmpty()) {
                    val upsertResult = ChannelDataSource.getInstance().updateChannelsBlocking(syncedList)
                    if (upsertResult) {
                        ChannelSyncManager.updateSyncedChannels(query.order, syncedList, null)
                        ChannelSyncManager.setLastQuerySyncedToken(query.order, query.token)
                    } else {
                        query.token = tokenBeforeQuery

                        // reset hasNext flag to true to try synchronization again.
                        query.hasNext = true
                        Logger.w("-- return (upsertAll failed)")
                        return
                    }
                }
            }

            ChannelSyncManager.setSyncCompleted(query.order)
            ChannelSyncManager.channelSyncCallback?.onFinished()
        } catch (e: Exception) {
            ChannelSyncManager.channelSyncCallback?.onError(e)
            Logger.e(e)
        }
    }
}
