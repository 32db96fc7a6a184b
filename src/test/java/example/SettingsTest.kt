/*
 * Starts the application again with three swagger properties and checks their effect on the
 * document. keyword is dropped from contract inputs, and admin paths use X-Admin-Token in place of
 * Authorization. For the controller, day is dropped, while session, which is hidden by default,
 * now shows.
 */
package example

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc
import org.springframework.boot.test.context.SpringBootTest
import org.springframework.test.web.servlet.MockMvc

@SpringBootTest(
    properties = [
        "deploy.swagger.contract.ignore-fields=keyword",
        "deploy.swagger.contract.token-header-mapping.admin=X-Admin-Token",
        "deploy.swagger.controller.ignore-fields=day",
    ]
)
@AutoConfigureMockMvc
class SettingsTest @Autowired constructor(private val mockMvc: MockMvc) {

    @Test
    fun `job 6 - settings change the document`() {
        val docs = mockMvc.apiDocs()
        assertEquals(
            listOf("header:X-Admin-Token", "header:X-TENANT-CODE", "query:status", "query:page", "query:pageSize"),
            docs.operation("/admin/user/list", "get").parameters()
        )
        assertEquals(listOf("query:session"), docs.operation("/admin/report/daily", "get").parameters())
    }
}
