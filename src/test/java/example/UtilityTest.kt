/*
 * Checks how Utility.resolveApiFoxFolder turns a path into a folder: the segments before the last
 * one and before any {variable}. Blank paths, bare slashes and a single segment give "". For
 * example, "/mini/order/{id}/pay/x" gives "mini/order".
 */
package example

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import solrelin.boot.starter.swagger.utils.Utility

class UtilityTest {

    @Test
    fun `job 7 - the folder of a path`() {
        assertEquals("admin/user", Utility.resolveApiFoxFolder("/admin/user/list"))
    }

    @Test
    fun `paths without a folder, and a path variable`() {
        assertEquals("", Utility.resolveApiFoxFolder(" "))
        assertEquals("", Utility.resolveApiFoxFolder("///"))
        assertEquals("", Utility.resolveApiFoxFolder("/list"))
        assertEquals("mini/order", Utility.resolveApiFoxFolder("/mini/order/{id}/pay/x"))
    }
}
