/*
 * Checks the pure helpers behind SCIP symbol strings and occurrence filtering; no native library
 * is involved.
 */
package com.altatix.indexstore

import indexstore.KindChecker
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class SymbolRulesTest {
    @Test
    fun `symbols quote the usr always and the name only when needed`() {
        assertEquals("indexstore . . . `s:4main3fooyyF`/foo().", IndexStoreScip.symbolFor("s:4main3fooyyF", "foo"))
        // Backticks inside the usr or name are doubled, and a name holding a space or backtick is
        // wrapped in backticks as the usr always is.
        assertEquals("indexstore . . . `c:a``b`/`a b``c`().", IndexStoreScip.symbolFor("c:a`b", "a b`c"))
        // Underscore, plus, minus and dollar pass as plain name characters, so this name stays
        // unquoted.
        assertEquals("indexstore . . . `u`/_a+-\$1().", IndexStoreScip.symbolFor("u", "_a+-\$1"))
        assertEquals("run", IndexStoreScip.stripSignature("run(with:)"))
        assertEquals("value", IndexStoreScip.stripSignature("value"))
    }

    @Test
    fun `only function and method kinds are relevant`() {
        assertTrue(listOf(12, 16, 17, 18, 22, 24).all(KindChecker::isRelevantKind))
        assertFalse(listOf(0, 11, 13, 15, 19, 21, 23, 25).any(KindChecker::isRelevantKind))
    }
}
