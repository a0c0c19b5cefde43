/*
 * Checks that ReturnCode.getByCode maps 0, -1, 3 and 1000 to their named codes, and both an
 * unlisted code (42) and null to NULL.
 */
package com.braritor.bicyclegame

import com.braritor.bicyclegame.ApiParser.Companion.ReturnCode
import org.junit.Assert.assertEquals
import org.junit.Test

class ApiParserTest {
    @Test
    fun codesMapToReturnCodesAndOthersToNull() {
        assertEquals(
            listOf(ReturnCode.SUCCESS, ReturnCode.ERR_BAD_API_KEY, ReturnCode.ERR_USER_NOT_FOUND, ReturnCode.ERR_UNKNOWN, ReturnCode.NULL, ReturnCode.NULL),
            listOf(0, -1, 3, 1000, 42, null).map { ReturnCode.getByCode(it) }
        )
    }
}
