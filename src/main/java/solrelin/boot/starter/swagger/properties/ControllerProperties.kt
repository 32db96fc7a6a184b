/*
 * Holds a configurable list of controller field names, which defaults to requestContext, session
 * and response.
 */
package solrelin.boot.starter.swagger.properties

/**
 * 4. @Controller 配置
 */
class ControllerProperties {

    var ignoreFields: List<String> = listOf(
        "requestContext", "session", "response"
    )

}
