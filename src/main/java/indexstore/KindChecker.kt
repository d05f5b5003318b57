package indexstore

// Tells whether a symbol kind code is one of the kinds of interest.
object KindChecker {
    /**
     * Accepts only codes 12, 16 through 18, 22 and 24.
     */
    fun isRelevantKind(kind: Int): Boolean =
        kind == 12 ||
            kind in 16..18 ||
            kind == 22 ||
            kind == 24
}
