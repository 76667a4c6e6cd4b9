/*
 * Converts print-job JSON into a PrintJob and back, as a Moshi adapter pair marked with @FromJson
 * and @ToJson. fromJson walks the object once and fills local defaults. It accepts several alias
 * keys for some fields and coerces loosely typed values through the read*Flexible helpers, each of
 * which consumes exactly one value so the reader stays on the next name. After the loop it applies
 * a filename fallback and builds the PrintJob. toJson writes the snake_case keys, adding the alias
 * keys, token and timestamps only when they are set.
 */
package com.example.data.network

import com.example.data.model.PrintJob
import com.squareup.moshi.FromJson
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.ToJson

class PrintJobJsonAdapter {
    @FromJson
    fun fromJson(reader: JsonReader): PrintJob? {
        // A JSON null in place of the whole object yields a null job; the null token must be
        // consumed so the enclosing reader can move on.
        if (reader.peek() == JsonReader.Token.NULL) {
            reader.nextNull<Any>()
            return null
        }

        // Each field keeps its default when its key is absent, null or unreadable; the aliases and
        // optional strings start as null so toJson can tell they were never sent.
        var id = ""
        var fileName = "Document"
        var originalFilename: String? = null
        var fileSizeBytes = 0L
        var pageCount = 1
        var pagesCountAlias: Int? = null
        var printMode = "BW"
        var paperSize = "A4"
        var sides = "SINGLE"
        var copies = 1
        var pricePerPage = 2.0
        var totalPrice = 2.0
        var amountAlias: Double? = null
        var paymentMethod = "WALLET"
        var paymentStatus = "paid"
        var printCode = ""
        var status = "READY_FOR_PRINT"
        var printStatus = "ready"
        var createdAt = ""
        var kioskName = "Any PrintBee Kiosk"
        var jobToken: String? = null
        var paidAt: String? = null
        var expiresAt: String? = null

        reader.beginObject()
        while (reader.hasNext()) {
            val name = reader.nextName()
            // A null member value is consumed and ignored, so the field keeps its default instead
            // of becoming null or an empty string.
            if (reader.peek() == JsonReader.Token.NULL) {
                reader.nextNull<Any>()
                continue
            }
            when (name) {
                "id" -> id = readStringFlexible(reader)
                "file_name" -> fileName = readStringFlexible(reader)
                "original_filename", "filename" -> {
                    // A blank name is ignored. A non-blank one replaces fileName only while it
                    // still holds the default, so an earlier file_name wins, and a later file_name
                    // overwrites this one.
                    val rawName = readStringFlexible(reader)
                    if (rawName.isNotBlank()) {
                        originalFilename = rawName
                        if (fileName == "Document") {
                            fileName = rawName
                        }
                    }
                }
                "file_size_bytes", "file_size" -> fileSizeBytes = readLongFlexible(reader)
                "page_count", "pages" -> {
                    // Both keys set pageCount and the last one read wins; only the pages key is
                    // also kept in pagesCountAlias so toJson can echo it back.
                    val pc = readIntFlexible(reader)
                    pageCount = pc
                    if (name == "pages") {
                        pagesCountAlias = pc
                    }
                }
                "print_mode", "mode" -> printMode = readStringFlexible(reader)
                "paper_size" -> paperSize = readStringFlexible(reader)
                "sides" -> sides = readStringFlexible(reader)
                "copies" -> copies = readIntFlexible(reader)
                "price_per_page" -> pricePerPage = readDoubleFlexible(reader)
                "total_price", "amount" -> {
                    // As with pages, both keys set totalPrice, and only amount is remembered
                    // separately for writing back.
                    val tp = readDoubleFlexible(reader)
                    totalPrice = tp
                    if (name == "amount") {
                        amountAlias = tp
                    }
                }
                "payment_method" -> paymentMethod = readStringFlexible(reader)
                "payment_status" -> paymentStatus = readStringFlexible(reader)
                "print_code", "code" -> printCode = readStringFlexible(reader)
                "status" -> {
                    status = readStringFlexible(reader)
                }
                "print_status" -> {
                    // The result depends on key order: a status read after this replaces the
                    // derived value, and a non-default status read earlier is left alone. For
                    // example, print_status "Completed" with no status key gives status PRINTED.
                    val ps = readStringFlexible(reader)
                    printStatus = ps
                    // Sync main status if it's missing or default
                    if (status.isBlank() || status == "READY_FOR_PRINT") {
                        status = when {
                            ps.equals("printed", ignoreCase = true) -> "PRINTED"
                            ps.equals("completed", ignoreCase = true) -> "PRINTED"
                            else -> "READY_FOR_PRINT"
                        }
                    }
                }
                "created_at" -> createdAt = readStringFlexible(reader)
                "kiosk_name" -> kioskName = readStringFlexible(reader)
                "job_token" -> jobToken = readStringFlexible(reader)
                "paid_at" -> paidAt = readStringFlexible(reader)
                "expires_at" -> expiresAt = readStringFlexible(reader)
                else -> reader.skipValue()
            }
        }
        reader.endObject()

        // This repeats the in-loop fallback for one key order: original_filename first, then a
        // file_name of "Document", which would otherwise leave the default name in place.
        if (originalFilename != null && fileName == "Document") {
            fileName = originalFilename
        }

        return PrintJob(
            id = id,
            fileName = fileName,
            originalFilename = originalFilename,
            fileSizeBytes = fileSizeBytes,
            pageCount = pageCount,
            pagesCountAlias = pagesCountAlias,
            printMode = printMode,
            paperSize = paperSize,
            sides = sides,
            copies = copies,
            pricePerPage = pricePerPage,
            totalPrice = totalPrice,
            amountAlias = amountAlias,
            paymentMethod = paymentMethod,
            paymentStatus = paymentStatus,
            printCode = printCode,
            status = status,
            printStatus = printStatus,
            createdAt = createdAt,
            kioskName = kioskName,
            jobToken = jobToken,
            paidAt = paidAt,
            expiresAt = expiresAt
        )
    }

    /**
     * Turns any scalar into a string: strings as sent, numbers by the rule below, booleans as
     * "true" or "false". Arrays and objects are skipped whole and give "", which keeps the object
     * loop aligned.
     */
    private fun readStringFlexible(reader: JsonReader): String {
        return when (reader.peek()) {
            JsonReader.Token.STRING -> reader.nextString()
            JsonReader.Token.NUMBER -> {
                val numStr = reader.nextString()
                // Whole numbers are kept as sent, so ids past 2^53 don't lose digits through Double;
                // only a fraction goes through Double to be cut off.
                numStr.toLongOrNull()?.toString() ?: numStr.toDoubleOrNull()?.toLong()?.toString() ?: numStr
            }
            JsonReader.Token.BOOLEAN -> reader.nextBoolean().toString()
            else -> {
                reader.skipValue()
                ""
            }
        }
    }

    /**
     * An unparseable quoted number or a non-numeric token gives 0.0, so a bad price reads as zero
     * rather than keeping the 2.0 default.
     */
    private fun readDoubleFlexible(reader: JsonReader): Double {
        return when (reader.peek()) {
            JsonReader.Token.STRING -> {
                val str = reader.nextString()
                str.toDoubleOrNull() ?: 0.0
            }
            JsonReader.Token.NUMBER -> reader.nextDouble()
            else -> {
                reader.skipValue()
                0.0
            }
        }
    }

    /**
     * Quoted values are trimmed and truncated, so "2.9" becomes 2. Anything unreadable falls back
     * to 1, matching the pageCount and copies defaults. Unquoted numbers are truncated the same
     * way, so 2.9 becomes 2.
     */
    private fun readIntFlexible(reader: JsonReader): Int {
        return when (reader.peek()) {
            JsonReader.Token.STRING -> {
                val str = reader.nextString().trim()
                str.toIntOrNull() ?: str.toDoubleOrNull()?.toInt() ?: 1
            }
            JsonReader.Token.NUMBER -> reader.nextDouble().toInt()
            else -> {
                reader.skipValue()
                1
            }
        }
    }

    /**
     * Quoted values are neither trimmed nor truncated here, so "1024.5" or " 1024" give 0 rather
     * than a size.
     */
    private fun readLongFlexible(reader: JsonReader): Long {
        return when (reader.peek()) {
            JsonReader.Token.STRING -> {
                val str = reader.nextString()
                str.toLongOrNull() ?: 0L
            }
            JsonReader.Token.NUMBER -> reader.nextLong()
            else -> {
                reader.skipValue()
                0L
            }
        }
    }

    @ToJson
    fun toJson(writer: JsonWriter, value: PrintJob?) {
        // A null job is written as JSON null.
        if (value == null) {
            writer.nullValue()
            return
        }
        writer.beginObject()
        writer.name("id").value(value.id)
        writer.name("file_name").value(value.fileName)
        // Alias keys are written only when the input carried them, so a job read from {"pages": 3}
        // is written with both page_count and pages set to 3.
        if (value.originalFilename != null) {
            writer.name("original_filename").value(value.originalFilename)
        }
        writer.name("file_size_bytes").value(value.fileSizeBytes)
        writer.name("page_count").value(value.pageCount)
        if (value.pagesCountAlias != null) {
            writer.name("pages").value(value.pagesCountAlias)
        }
        writer.name("print_mode").value(value.printMode)
        writer.name("paper_size").value(value.paperSize)
        writer.name("sides").value(value.sides)
        writer.name("copies").value(value.copies)
        writer.name("price_per_page").value(value.pricePerPage)
        writer.name("total_price").value(value.totalPrice)
        if (value.amountAlias != null) {
            writer.name("amount").value(value.amountAlias)
        }
        writer.name("payment_method").value(value.paymentMethod)
        writer.name("payment_status").value(value.paymentStatus)
        writer.name("print_code").value(value.printCode)
        // status is written before print_status, so when this output is read again, a
        // READY_FOR_PRINT status followed by print_status "printed" comes back as PRINTED.
        writer.name("status").value(value.status)
        writer.name("print_status").value(value.printStatus)
        writer.name("created_at").value(value.createdAt)
        writer.name("kiosk_name").value(value.kioskName)
        if (value.jobToken != null) {
            writer.name("job_token").value(value.jobToken)
        }
        if (value.paidAt != null) {
            writer.name("paid_at").value(value.paidAt)
        }
        if (value.expiresAt != null) {
            writer.name("expires_at").value(value.expiresAt)
        }
        writer.endObject()
    }
}
