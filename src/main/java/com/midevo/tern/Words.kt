package com.midevo.tern

import java.util.Locale

object Words {

    /**
     * ISO code to a name like "United Kingdom". Null when the code is
     * missing or blank; the code itself when Java has no name for it.
     */
    fun country(code: String?): String? {
        if (code.isNullOrBlank()) return null
        val name = Locale("", code).getDisplayCountry(Locale.UK)
        return name.ifBlank { code }
    }

    /** "6 KB" / "1.3 MB" / "2.05 GB". */
    fun bytes(count: Long): String = when {
        // Rounds to the nearest KB: 1,499 gives 1 KB and 1,500 gives 2 KB.
        count < 1_000_000 -> "${(count + 500) / 1000} KB"
        count < 1_000_000_000 -> String.format(Locale.UK, "%.1f MB", count / 1_000_000.0)
        else -> String.format(Locale.UK, "%.2f GB", count / 1_000_000_000.0)
    }

    /** Drops a trailing company suffix such as " LLC" or " Ltd". */
    fun tidy(company: String): String {
        var name = company.trim()
        for (tail in listOf(
            " Limited", " Ltd.", " Ltd", " PLC", " plc",
            ", Inc.", " Inc.", " Inc", " LLC", " S.R.L.", " SRL",
            " GmbH", " B.V.", " AB", " Oy", " S.A.",
        )) {
            if (name.endsWith(tail)) {
                // Only the first matching suffix is removed; the comma strip handles names like
                // "Acme, LLC".
                name = name.dropLast(tail.length).trim().trimEnd(',').trim()
                break
            }
        }
        // Falls back to the input when stripping leaves nothing, as for ", LLC".
        return name.ifEmpty { company }
    }
}
