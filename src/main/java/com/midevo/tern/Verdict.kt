package com.midevo.tern

/**
 * The plain answer a [Check] is turned into by [Verdicts].
 */
sealed interface Verdict {

    data object AllThere : Verdict

    /**
     * Each entry is a sentence ready to show; Verdicts always builds exactly one.
     */
    data class Leaks(val lines: List<String>) : Verdict

    /** Anything Tern did not manage to measure. Never passed off as safe. */
    data object Unknown : Verdict
}
