/*
 * Binds settings under the deploy.swagger prefix into two nested groups, each pre-filled with
 * defaults so that keys left unset keep them.
 */
package solrelin.boot.starter.swagger.properties

import org.springframework.boot.context.properties.ConfigurationProperties
import org.springframework.context.annotation.Configuration

/**
 * NX Swagger Spring Configuration Properties
 */
@Configuration
@ConfigurationProperties("deploy.swagger")
open class NXSwaggerProperties {

    var contract: ContractProperties = ContractProperties()

    var controller: ControllerProperties = ControllerProperties()

}
