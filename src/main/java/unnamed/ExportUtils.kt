/*
 * Helpers for exports: they map the four format names to MIME types, turn a publish receipt into
 * plain maps, and check a file name against its format.
 */
package unnamed

import tms.zipptork.diagnostics.ExportPublishReceipt

/** Maps an export format to its MIME type; an unknown format is reported as invalid. */
fun mimeTypeFor(format: String): String? = when (format) {
    "csv_samples" -> "text/csv"
    "csv" -> "text/csv"
    "xlsx" -> "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"
    "pdf" -> "application/pdf"
    else -> {
        Errors.reportInvalid("EXPORT_FORMAT_INVALID")
        null
    }
}

/**
 * Each published file becomes a map of display name, size, SHA-256 and content URI, listed under
 * the single key files.
 */
fun ExportPublishReceipt.toReceiptMap(): Map<String, Any> = mapOf(
    "files" to files.map {
        mapOf(
            "displayName" to it.displayName,
            "size" to it.size,
            "sha256" to it.sha256,
            "contentUri" to it.contentUri,
        )
    },
)

/** fileName must have 1 to 128 code points, end with the extension of
 * format (an unknown format never passes), not be `.` or `..`, and contain
 * no control characters or any of `<>:"/\|?*`. */
fun isValidFileName(fileName: String, format: String): Boolean {
    // Counts code points, so a character outside the BMP counts as one.
    if (fileName.codePointCount(0, fileName.length) !in 1..128) return false
    val extension = when (format) {
        "csv_samples" -> ".csv"
        "csv" -> ".csv"
        "xlsx" -> ".xlsx"
        "pdf" -> ".pdf"
        else -> return false
    }
    // The match is case-sensitive, so report.CSV fails for the csv format.
    if (!fileName.endsWith(extension)) return false
    if (fileName == "." || fileName == "..") return false
    return fileName.none { it.isISOControl() || it in "<>:\"/\\|?*" }
}
