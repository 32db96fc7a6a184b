// Stand-in for the domain module's AbstractUseCase, which no registry serves: only its nested
// InputData marker, which use case Input classes implement.
package solrelin.boot.starter.domain.common.usecase

abstract class AbstractUseCase {

    interface InputData
}
