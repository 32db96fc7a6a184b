// Stand-in for the automapping module's AutoMappingContractData, which no registry serves: one
// @AutoMappingContract use case as the registrar records it.
package solrelin.ext.springmvc.automapping.contract

import solrelin.ext.springmvc.automapping.base.annotation.AutoMappingContract

data class AutoMappingContractData(
    val paths: List<String>,
    val method: AutoMappingContract.Method,
    val summary: String,
    val beanType: Class<*>,
)
