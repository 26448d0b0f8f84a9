/*
 * Drives FileViewer's open call on files in app storage. The call resolves and starts a view
 * intent for a result, using a content URI with read permission. It emits open and then dismiss
 * events to JS. Either option switches to a chooser that wraps the view intent. A missing file or
 * a missing activity rejects without emitting events.
 */
package com.drareno

import android.app.Activity
import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class FileViewerTest {
    /**
     * The upper-case extension still has to map to the PDF MIME type asserted below.
     */
    private fun file() = File(app.filesDir, "Statement.PDF").apply { writeText("%PDF-1.4") }

    private fun open(path: String, withDialog: Boolean = false) =
        host.call("FileViewer", "open", path, mapOf("showOpenWithDialog" to withDialog, "showAppsSuggestions" to false))!!

    private fun names() = host.reactApplicationContext.emittedEvents.map { it.name }

    @Test
    fun openViewsFileThroughProviderThenReportsDismiss() {
        val activity = launch()
        val promise = open(file().path)
        assertEquals(true, promise.isResolved)

        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(9999, started.requestCode)
        assertEquals(Intent.ACTION_VIEW, started.intent.action)
        // The file's path under filesDir is exposed through the app's provider authority under a
        // files segment.
        assertEquals("content://com.drareno.provider/files/Statement.PDF", started.intent.dataString)
        assertEquals("application/pdf", started.intent.type)
        assertNotEquals(0, started.intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION)
        assertEquals(listOf("RNFileViewerDidOpen"), names())

        // Even a cancelled result for the started request emits the dismiss event.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_CANCELED, null)
        assertEquals(listOf("RNFileViewerDidOpen", "RNFileViewerDidDismiss"), names())
    }

    @Test
    fun openWithDialogShowsChooser() {
        val activity = launch()
        open(file().path, withDialog = true)
        val chooser = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertEquals(Intent.ACTION_VIEW, chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.action)
    }

    @Test
    fun openTakesEitherOptionAloneAndAFileNameWithSpaces() {
        val activity = launch()
        val spaced = File(app.filesDir, "Monthly Statement.PDF").apply { writeText("%PDF-1.4") }
        // showAppsSuggestions alone also opens a chooser, and a space in the file name still
        // resolves.
        assertEquals(true, host.call("FileViewer", "open", spaced.path, mapOf("showAppsSuggestions" to true))!!.isResolved)
        val chooser = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertEquals("application/pdf", chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.type)
    }

    @Test
    fun openRejectsMissingFileAndMissingActivity() {
        assertEquals("E_FILE_NOT_FOUND", open(File(app.filesDir, "none.pdf").path).code)
        // This file exists, but no activity was launched in this test, so only the missing
        // activity rejects.
        assertEquals("E_NO_ACTIVITY", open(file().path).code)
        assertEquals(emptyList<String>(), names())
    }
}
