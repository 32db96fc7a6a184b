/*
 * Defines the application that the tests start. It has two @AutoMappingContract use cases, whose
 * nested Input and Output classes the tests expect to appear as parameters, request bodies and
 * wrapped response schemas. It also has a plain controller that is documented alongside them. The
 * imported registrar collects the contract beans once all singletons exist.
 */
package example

import jakarta.validation.constraints.NotNull
import net.sunshow.toolkit.core.base.enums.BaseEnum
import org.springframework.boot.autoconfigure.SpringBootApplication
import org.springframework.boot.runApplication
import org.springframework.context.annotation.Import
import org.springframework.stereotype.Component
import org.springframework.web.bind.annotation.GetMapping
import org.springframework.web.bind.annotation.PostMapping
import org.springframework.web.bind.annotation.RequestBody
import org.springframework.web.bind.annotation.RequestParam
import org.springframework.web.bind.annotation.RestController
import solrelin.boot.starter.domain.common.usecase.AbstractUseCase
import solrelin.ext.springmvc.automapping.base.annotation.AutoMappingContract
import solrelin.ext.springmvc.automapping.contract.AutoMappingContractRegistrar

/**
 * Plays the host application's part: it provides the AutoMappingContractRegistrar bean, as the
 * automapping module does, and holds use cases and a controller for the starter to document.
 */
@SpringBootApplication
@Import(AutoMappingContractRegistrar::class)
class ExampleApplication

fun main(args: Array<String>) {
    runApplication<ExampleApplication>(*args)
}

/**
 * Implements BaseEnum, so the tests expect its schema values as "value:NAME", e.g. "1:ACTIVE".
 */
enum class UserStatus(override val value: Int) : BaseEnum {
    ACTIVE(1), LOCKED(2)
}

enum class Channel {
    WECHAT, ALIPAY
}

@Component
@AutoMappingContract(paths = ["/admin/user/list"], method = AutoMappingContract.Method.GET, summary = "List users")
class ListUserUseCase {

    class Input(
        val sessionUserId: Long?,
        val requestTenantId: String?,
        @field:NotNull val keyword: String?,
        val status: UserStatus?,
        val page: Int?,
        val pageSize: Int?,
    ) : AbstractUseCase.InputData

    class Output(val total: Long, val names: List<String>)
}

/**
 * No summary is given, so the document shows the path instead.
 */
@Component
@AutoMappingContract(paths = ["/mini/order/{id}/pay"], method = AutoMappingContract.Method.POST)
class PayOrderUseCase {

    /**
     * As a POST input this becomes the JSON body, holding only amount and channel.
     */
    class Input(
        val sessionUserId: Long?,
        val requestTenantId: String?,
        val requestClient: String?,
        val amount: Long,
        val channel: Channel,
    ) : AbstractUseCase.InputData

    class Output(val orderNo: String, val status: UserStatus)
}

@RestController
class ReportController {

    @GetMapping("/admin/report/daily")
    fun daily(@RequestParam session: String?, @RequestParam day: String): String = day

    @PostMapping("/admin/report/export")
    fun export(@RequestBody day: String): String = day
}
