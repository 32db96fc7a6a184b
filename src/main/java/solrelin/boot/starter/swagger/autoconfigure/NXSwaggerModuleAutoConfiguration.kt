/*
 * Registers, through Spring Boot auto-configuration, an OpenApiCustomizer that is built from the
 * auto-mapping contract registrar and the swagger properties.
 */
package solrelin.boot.starter.swagger.autoconfigure

import solrelin.boot.starter.swagger.core.NXOpenApiCustomizer
import solrelin.boot.starter.swagger.properties.NXSwaggerProperties
import solrelin.ext.springmvc.automapping.contract.AutoMappingContractRegistrar
import org.springdoc.core.customizers.OpenApiCustomizer
import org.springframework.boot.autoconfigure.AutoConfiguration
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.ComponentScan

@AutoConfiguration
@ComponentScan("solrelin.boot.starter.swagger")
open class NXSwaggerModuleAutoConfiguration {

    @Bean
    open fun nxOpenApiCustomizer(
        // 注入 AutoMappingContractRegistrar
        // springMVC 必须被导入
        // automapping 必须被导入
        autoMappingContractRegistrar: AutoMappingContractRegistrar,
        nxSwaggerProperties: NXSwaggerProperties
    ): OpenApiCustomizer {
        return NXOpenApiCustomizer(autoMappingContractRegistrar, nxSwaggerProperties)
    }

}
