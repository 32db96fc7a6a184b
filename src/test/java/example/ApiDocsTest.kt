/*
 * Checks the OpenAPI document that the swagger starter builds for the example application, and
 * checks the starter's auto-configuration wiring. The extension functions fetch /v3/api-docs
 * through MockMvc, parse the body with Jackson and pull operations and parameters out of the tree.
 * The class reads the document once, at construction, and every test only inspects it. Parameter
 * lists are compared as "in:name" strings, so their order counts.
 */
package example

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import org.assertj.core.api.Assertions.assertThat
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import org.springdoc.core.customizers.OpenApiCustomizer
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.boot.autoconfigure.AutoConfiguration
import org.springframework.boot.autoconfigure.AutoConfigurations
import org.springframework.boot.context.annotation.ImportCandidates
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc
import org.springframework.boot.test.context.SpringBootTest
import org.springframework.boot.test.context.runner.ApplicationContextRunner
import org.springframework.test.web.servlet.MockMvc
import org.springframework.test.web.servlet.get
import solrelin.boot.starter.swagger.autoconfigure.NXSwaggerModuleAutoConfiguration
import solrelin.boot.starter.swagger.core.NXOpenApiCustomizer
import solrelin.ext.springmvc.automapping.contract.AutoMappingContractRegistrar

fun MockMvc.apiDocs(): JsonNode = ObjectMapper().readTree(get("/v3/api-docs").andReturn().response.contentAsString)

/**
 * Method keys are lowercase, e.g. "get". An unknown path gives a null node, and the next lookup
 * then throws NullPointerException.
 */
fun JsonNode.operation(path: String, method: String): JsonNode = this["paths"][path][method]

/** The operation's parameters as "in:name". */
fun JsonNode.parameters(): List<String> = this["parameters"].map { "${it["in"].asText()}:${it["name"].asText()}" }

fun JsonNode.texts(): List<String> = map { it.asText() }

/**
 * PER_CLASS gives one instance for all tests, so the document below is fetched only once.
 */
@SpringBootTest
@AutoConfigureMockMvc
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class ApiDocsTest @Autowired constructor(mockMvc: MockMvc) {

    private val docs = mockMvc.apiDocs()

    private val listUser = docs.operation("/admin/user/list", "get")

    private val payOrder = docs.operation("/mini/order/{id}/pay", "post")

    @Test
    fun `job 1 - Spring Boot loads the auto-configuration, which needs a registrar`() {
        // Proves that the starter lists its class in the AutoConfiguration imports files on the
        // classpath.
        assertThat(ImportCandidates.load(AutoConfiguration::class.java, javaClass.classLoader))
            .contains(NXSwaggerModuleAutoConfiguration::class.java.name)
        val runner = ApplicationContextRunner()
            .withConfiguration(AutoConfigurations.of(NXSwaggerModuleAutoConfiguration::class.java))
        runner.withBean(AutoMappingContractRegistrar::class.java).run {
            assertThat(it.getBean(OpenApiCustomizer::class.java)).isInstanceOf(NXOpenApiCustomizer::class.java)
        }
        // Without a registrar bean the context must fail to start, rather than skip the
        // configuration.
        runner.run { assertThat(it).hasFailed() }
    }

    @Test
    fun `job 2 - GET contract`() {
        assertEquals("List users", listUser["summary"].asText())
        // The Input's sessionUserId and requestTenantId are expected as the two headers, not as
        // queries. The queries keep the Input's field order.
        assertEquals(
            listOf("header:Authorization", "header:X-TENANT-CODE", "query:keyword", "query:status", "query:page", "query:pageSize"),
            listUser.parameters()
        )
        assertEquals(listOf("admin", "user"), listUser["tags"].texts())
        // The folder is the path without its last segment: "/admin/user/list" gives "admin/user".
        assertEquals("admin/user", listUser["x-apifox-folder"].asText())
        // In the JSON pointer, "~1" escapes the slash of "application/json".
        assertEquals(
            "#/components/schemas/example.ListUserUseCase\$Output\$BaseResponse",
            listUser.at("/responses/200/content/application~1json/schema/\$ref").asText()
        )
    }

    @Test
    fun `job 3 - POST contract`() {
        // The contract sets no summary, so the path takes its place.
        assertEquals("/mini/order/{id}/pay", payOrder["summary"].asText())
        // A mini path uses X-Mini-Session-Token in place of Authorization, and the {id} path
        // variable gets no parameter entry.
        assertEquals(listOf("header:X-Mini-Session-Token", "header:X-TENANT-CODE"), payOrder.parameters())
        assertEquals(
            "#/components/schemas/example.PayOrderUseCase\$Input",
            payOrder.at("/requestBody/content/application~1json/schema/\$ref").asText()
        )
        // The body keeps only amount and channel; the session, tenant and client fields are left
        // out.
        assertEquals(
            listOf("amount", "channel"),
            docs["components"]["schemas"]["example.PayOrderUseCase\$Input"]["properties"].fieldNames().asSequence().toList()
        )
        assertEquals(listOf("mini", "order"), payOrder["tags"].texts())
        assertEquals(
            "#/components/schemas/example.PayOrderUseCase\$Output\$BaseResponse",
            payOrder.at("/responses/200/content/application~1json/schema/\$ref").asText()
        )
    }

    @Test
    fun `job 4 - enum schemas`() {
        // Index 3 is query:status. A BaseEnum is shown as "value:NAME", so ACTIVE(1) gives
        // "1:ACTIVE", while Channel keeps its plain names.
        assertEquals(listOf("1:ACTIVE", "2:LOCKED"), listUser["parameters"][3]["schema"]["enum"].texts())
        assertEquals(
            listOf("WECHAT", "ALIPAY"),
            docs["components"]["schemas"]["example.PayOrderUseCase\$Input"]["properties"]["channel"]["enum"].texts()
        )
    }

    @Test
    fun `job 5 - controller operations`() {
        val daily = docs.operation("/admin/report/daily", "get")
        assertEquals("admin/report", daily["x-apifox-folder"].asText())
        // The session parameter is absent by default. SettingsTest shows that the controller
        // ignore-fields setting replaces that default.
        assertEquals(listOf("query:day"), daily.parameters())
        assertEquals("admin/report", docs.operation("/admin/report/export", "post")["x-apifox-folder"].asText())
    }

    @Test
    fun `every operation carries its folder under x-apifox-folder alone`() {
        val operations = docs["paths"].flatMap { it.toList() }
        // The four are list users, pay order, daily and export, with one method each.
        assertEquals(4, operations.size)
        operations.forEach {
            assertThat(it.has("x-apifox-folder")).isTrue()
            assertThat(it.has("xapiFoxFolder")).isFalse()
        }
    }

    @Test
    fun `query parameters are required with NotNull, and page and pageSize always`() {
        // Same order as in job 2: the headers are optional, keyword is required through
        // @field:NotNull, status is optional, and page and pageSize are required even though they
        // are nullable.
        assertEquals(
            listOf(false, false, true, false, true, true),
            listUser["parameters"].map { it["required"].asBoolean() }
        )
    }

    @Test
    fun `each response wrapper's data refers to its own contract's Output`() {
        val schemas = docs["components"]["schemas"]
        listOf("example.ListUserUseCase\$Output", "example.PayOrderUseCase\$Output").forEach {
            // Each wrapper's data must point at its own Output schema, and that schema must exist.
            assertEquals("#/components/schemas/$it", schemas["$it\$BaseResponse"]["properties"]["data"]["\$ref"].asText())
            assertThat(schemas.has(it)).isTrue()
        }
    }
}
