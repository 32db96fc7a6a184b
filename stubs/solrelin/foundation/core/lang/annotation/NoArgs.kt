// Stand-in for the foundation module's @NoArgs marker, which no registry serves.
package solrelin.foundation.core.lang.annotation

@Target(AnnotationTarget.CLASS)
annotation class NoArgs
