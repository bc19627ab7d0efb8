/*
 * Tracks one DownloadManager download by querying its row over and over. Each pass turns the
 * bytes-so-far and total-size columns into a 0–1 fraction stored in the view model's
 * downloadProgress. On success it hands the file to moveDownloadedModel, then clears
 * downloadingModelId and resets progress on the main dispatcher. A failed download or a vanished
 * row clears the same two fields without moving anything. The function suspends until the download
 * ends, so it must run inside a coroutine that can wait that long.
 */
package com.aldazo.proyectoorion.viewmodel

import android.app.DownloadManager
import android.content.Context

import com.aldazo.proyectoorion.models.AvailableModel

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/** Polls the download every 500 ms, updating progress until it succeeds or fails. */
suspend fun BrainViewModel.pollDownloadProgress(
    downloadManager: DownloadManager,
    downloadId: Long,
    context: Context,
    model: AvailableModel
) {
    // The loop ends on STATUS_SUCCESSFUL, on STATUS_FAILED, or when the row is gone (the download
    // was cancelled or removed); a missing column keeps it polling every 500 ms.
    var isDownloading = true
    while (isDownloading) {
        val query = downloadManager.query(DownloadManager.Query().setFilterById(downloadId))
        if (query.moveToFirst()) {
            val statusIdx       = query.getColumnIndex(DownloadManager.COLUMN_STATUS)
            val bytesIdx        = query.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR)
            val totalIdx        = query.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES)
            if (statusIdx >= 0 && bytesIdx >= 0 && totalIdx >= 0) {
                val soFar = query.getLong(bytesIdx)
                val total = query.getLong(totalIdx)
                // The fraction is updated only when the total is positive. For example, 25 MB of
                // 100 MB gives 0.25, while an unknown or zero total keeps the previous fraction
                // and avoids dividing by zero.
                if (total > 0) downloadProgress = soFar.toFloat() / total
                // Statuses such as pending, running or paused match no branch, so polling simply
                // continues.
                when (query.getInt(statusIdx)) {
                    DownloadManager.STATUS_SUCCESSFUL -> {
                        isDownloading = false
                        // The file is moved before the fields are cleared, so downloadingModelId
                        // still names the model while the move runs.
                        moveDownloadedModel(context, model)
                        withContext(Dispatchers.Main) {
                            downloadingModelId  = null
                            downloadProgress    = 0f
                        }
                    }
                    DownloadManager.STATUS_FAILED -> {
                        isDownloading = false
                        withContext(Dispatchers.Main) {
                            downloadingModelId  = null
                            downloadProgress    = 0f
                        }
                    }
                }
            }
        } else {
            isDownloading = false
            withContext(Dispatchers.Main) {
                downloadingModelId  = null
                downloadProgress    = 0f
            }
        }
        // The cursor is closed on every pass. After a final status, one more 500 ms delay runs
        // before the loop condition stops it.
        query.close()
        delay(500)
    }
}
