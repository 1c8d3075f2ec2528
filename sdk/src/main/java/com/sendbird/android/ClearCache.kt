/*
 * Choices for which cache to clear: none, database, memory, or both.
 */
package com.sendbird.android

import androidx.annotation.VisibleForTesting

internal enum class ClearCache {
    NONE, DB_ONLY, @VisibleForTesting MEMORY_ONLY, DB_AND_MEMORY
}
