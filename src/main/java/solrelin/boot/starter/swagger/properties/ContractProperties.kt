package solrelin.boot.starter.swagger.properties

/**
 * 3. @AutoMapping 配置
 */
class ContractProperties {

    /** 会话关联的公开/内部字段过滤 */
    var ignoreFields: List<String> = listOf(
        "sessionUserId", "requestTenantId", "requestClient", "requestTenant", "requestSession", "requestAppId"
    )

    /** 端类型 -> Token Header 映射 */
    var tokenHeaderMapping: Map<String, String> = mapOf(
        "admin" to "Authorization",
        "saas" to "Authorization",
        "mini" to "X-Mini-Session-Token"
    )

}
