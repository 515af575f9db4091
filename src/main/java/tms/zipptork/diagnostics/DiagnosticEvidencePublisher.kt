/*
 * Publishes exports and diagnostic evidence: the file that the app prepared is copied to
 * MediaStore's Downloads (API 29+) or to a document the user picked, and the receipt gives each
 * written file's name, size and SHA-256, computed from the bytes written, with its content URI.
 */
package tms.zipptork.diagnostics

import android.app.Activity
import android.content.ContentValues
import android.net.Uri
import android.provider.MediaStore
import app.tauri.annotation.InvokeArg
import java.io.File
import java.security.MessageDigest
import unnamed.Errors
import unnamed.StringUtils
import unnamed.isValidFileName
import unnamed.mimeTypeFor
import unnamed.toReceiptMap

/** What is published: the app's file at source, under displayName. */
class PublishInput(val ticket: String, val displayName: String, val mimeType: String, val source: File)

/**
 * Holds one entry per written file. The writer in this file always builds a list of exactly one,
 * which toReceiptMap turns into the map handed back to the page.
 */
class ExportPublishReceipt(val files: List<PublishedFile>) {
    class PublishedFile(val displayName: String, val size: Long, val sha256: String, val contentUri: String)
}

@InvokeArg
class ExportPublishArgs {
    var fileName: String = ""
    var format: String = ""
    var sourcePath: String = ""

    /**
     * The checks run in order, and the first failure throws through Errors, so a bad name is
     * reported before a missing source. fileName serves as both the ticket and the display name.
     */
    fun validatedInput(): PublishInput {
        val mimeType = mimeTypeFor(format)!!
        if (!isValidFileName(fileName, format)) Errors.reportInvalid("EXPORT_FILE_NAME_INVALID")
        return PublishInput(fileName, fileName, mimeType, existingFile(sourcePath, "EXPORT_SOURCE_MISSING"))
    }
}

@InvokeArg
class EvidencePublishArgs {
    var ticket: String = ""
    var sourcePath: String = ""

    fun validatedInput(): PublishInput {
        // The ticket must be non-blank and must form a valid name with the pdf format. The
        // published file is then named the ticket plus .zip and typed application/zip.
        if (StringUtils.isBlank(ticket) || !isValidFileName("$ticket.pdf", "pdf")) {
            Errors.reportInvalid("EVIDENCE_TICKET_INVALID")
        }
        return PublishInput(ticket, "$ticket.zip", "application/zip", existingFile(sourcePath, "EVIDENCE_SOURCE_MISSING"))
    }
}

/**
 * A blank path, a missing file or a directory all fail with the caller's code. Only an existing
 * regular file is returned.
 */
private fun existingFile(path: String, code: String): File {
    val file = File(path)
    if (path.isBlank() || !file.isFile) Errors.reportInvalid(code)
    return file
}

class DiagnosticEvidencePublisher(private val activity: Activity) {
    fun publishToMediaStore(input: PublishInput): Map<String, Any> {
        val resolver = activity.contentResolver
        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, input.displayName)
            put(MediaStore.MediaColumns.MIME_TYPE, input.mimeType)
            // IS_PENDING 1 keeps the new Downloads row hidden from other apps until the update
            // after the write clears it.
            put(MediaStore.MediaColumns.IS_PENDING, 1)
        }
        val uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)
            ?: Errors.reportFailure("EVIDENCE_MEDIASTORE_INSERT_FAILED")
        val receipt = try {
            write(uri, input)
        } catch (e: Exception) {
            // A failed write removes the half-written row before the exception goes on, so no
            // pending entry is left in Downloads.
            resolver.delete(uri, null, null)
            throw e
        }
        resolver.update(uri, ContentValues().apply { put(MediaStore.MediaColumns.IS_PENDING, 0) }, null, null)
        return receipt
    }

    /**
     * The picked document is written in place. Unlike the MediaStore path, nothing is deleted if
     * the write fails.
     */
    fun publishToSaf(uri: Uri, input: PublishInput): Map<String, Any> = write(uri, input)

    private fun write(uri: Uri, input: PublishInput): Map<String, Any> {
        val digest = MessageDigest.getInstance("SHA-256")
        var size = 0L
        val output = activity.contentResolver.openOutputStream(uri, "w")
            ?: Errors.reportFailure("EXPORT_OUTPUT_UNAVAILABLE")
        output.use { out ->
            input.source.inputStream().use { source ->
                val buffer = ByteArray(64 * 1024)
                while (true) {
                    val read = source.read(buffer)
                    if (read < 0) break
                    out.write(buffer, 0, read)
                    // The digest and the size are fed from the same buffer slice that was written,
                    // so the receipt describes exactly the bytes the target received.
                    digest.update(buffer, 0, read)
                    size += read
                }
            }
        }
        // Each of the 32 digest bytes becomes two lowercase hex digits, giving 64 characters. A
        // byte of -1 is masked to 255 and printed as ff.
        val sha256 = digest.digest().joinToString("") { "%02x".format(it.toInt() and 0xff) }
        return ExportPublishReceipt(
            listOf(ExportPublishReceipt.PublishedFile(input.displayName, size, sha256, uri.toString()))
        ).toReceiptMap()
    }
}
