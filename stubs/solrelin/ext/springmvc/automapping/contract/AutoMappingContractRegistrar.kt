// Stand-in for the automapping module's AutoMappingContractRegistrar, which no registry serves:
// a bean that, once the context has its singletons, records every bean annotated with
// @AutoMappingContract.
package solrelin.ext.springmvc.automapping.contract

import org.springframework.beans.factory.SmartInitializingSingleton
import org.springframework.context.ApplicationContext
import org.springframework.context.ApplicationContextAware
import org.springframework.core.annotation.AnnotationUtils
import org.springframework.util.ClassUtils
import solrelin.ext.springmvc.automapping.base.annotation.AutoMappingContract

class AutoMappingContractRegistrar : ApplicationContextAware, SmartInitializingSingleton {

    private lateinit var applicationContext: ApplicationContext

    val contractData = mutableListOf<AutoMappingContractData>()

    override fun setApplicationContext(applicationContext: ApplicationContext) {
        this.applicationContext = applicationContext
    }

    override fun afterSingletonsInstantiated() {
        applicationContext.getBeansWithAnnotation(AutoMappingContract::class.java).values.forEach { bean ->
            val beanType = ClassUtils.getUserClass(bean)
            val contract = AnnotationUtils.findAnnotation(beanType, AutoMappingContract::class.java)!!
            contractData += AutoMappingContractData(contract.paths.toList(), contract.method, contract.summary, beanType)
        }
    }
}
