// Stand-in for the automapping module's @AutoMappingContract, which no registry serves: only the
// members that the starter and its example use.
package solrelin.ext.springmvc.automapping.base.annotation

@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.RUNTIME)
annotation class AutoMappingContract(
    val paths: Array<String>,
    val method: Method = Method.POST,
    val summary: String = "",
) {
    enum class Method {
        GET, POST
    }
}
