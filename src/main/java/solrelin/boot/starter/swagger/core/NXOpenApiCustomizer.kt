/*
 * Rewrites the springdoc OpenAPI model in three steps. First, existing GET and POST operations are
 * rewrapped as OperationExtension with an ApiFox folder. Next, two model converters are registered
 * once: one turns enums into string schemas and one drops the contract ignore fields from
 * InputData schemas. Last, one path item is added per path of each registered contract, built from
 * the bean type's nested Input and Output classes. The Components, the tag list and the lazily set
 * modelConverters are shared across the helper methods, so customise must set modelConverters
 * before any helper runs.
 */
package solrelin.boot.starter.swagger.core

import com.fasterxml.jackson.databind.ObjectMapper
import io.github.oshai.kotlinlogging.KotlinLogging
import io.swagger.v3.core.converter.AnnotatedType
import io.swagger.v3.core.converter.ModelConverter
import io.swagger.v3.core.converter.ModelConverterContext
import io.swagger.v3.core.converter.ModelConverters
import io.swagger.v3.oas.models.Components
import io.swagger.v3.oas.models.OpenAPI
import io.swagger.v3.oas.models.Operation
import io.swagger.v3.oas.models.PathItem
import io.swagger.v3.oas.models.Paths
import io.swagger.v3.oas.models.media.Content
import io.swagger.v3.oas.models.media.MediaType
import io.swagger.v3.oas.models.media.ObjectSchema
import io.swagger.v3.oas.models.media.Schema
import io.swagger.v3.oas.models.media.StringSchema
import io.swagger.v3.oas.models.parameters.HeaderParameter
import io.swagger.v3.oas.models.parameters.Parameter
import io.swagger.v3.oas.models.parameters.QueryParameter
import io.swagger.v3.oas.models.parameters.RequestBody
import io.swagger.v3.oas.models.responses.ApiResponse
import io.swagger.v3.oas.models.responses.ApiResponses
import io.swagger.v3.oas.models.tags.Tag
import jakarta.validation.constraints.NotNull
import net.sunshow.toolkit.core.base.enums.BaseEnum
import solrelin.boot.starter.domain.common.usecase.AbstractUseCase
import solrelin.boot.starter.swagger.entity.pojo.BaseResponse
import solrelin.boot.starter.swagger.entity.pojo.OperationExtension
import solrelin.boot.starter.swagger.properties.NXSwaggerProperties
import solrelin.boot.starter.swagger.utils.Utility
import solrelin.ext.springmvc.automapping.base.annotation.AutoMappingContract
import solrelin.ext.springmvc.automapping.contract.AutoMappingContractData
import solrelin.ext.springmvc.automapping.contract.AutoMappingContractRegistrar
import org.springdoc.core.customizers.OpenApiCustomizer

/**
 * Used as a springdoc OpenApiCustomizer, so customise receives the generated document after
 * annotation scanning and mutates it in place.
 */
class NXOpenApiCustomizer(
    private val autoMappingContractRegistrar: AutoMappingContractRegistrar,
    private val nxSwaggerProperties: NXSwaggerProperties,
) : OpenApiCustomizer {

    private val logger = KotlinLogging.logger {}

    /**
     * Set only inside customise; makeParameter, makeRequestBody and makeApiResponse throw if they
     * run before that.
     */
    private lateinit var modelConverters: ModelConverters

    /**
     * Used only to turn the converter's reflective Type into a Jackson JavaType so enum types can
     * be detected.
     */
    private val objectMapper by lazy { ObjectMapper() }

    override fun customise(openApi: OpenAPI?) {
        // A null document is left alone and no converters are registered.
        if (openApi == null) {
            return
        }

        // Runs before contract paths are added, so only annotation-scanned operations are
        // converted; contract operations are created as OperationExtension directly.
        this.beforeProcessor(openApi)

        // Must be assigned before the loop below, because makeParameter, makeRequestBody and
        // makeApiResponse all read it. The converters go into the shared instance on the first run
        // only, so a second run does not add them again.
        if (!::modelConverters.isInitialized) modelConverters = ModelConverters.getInstance().apply {
            // Enums are documented as string schemas; BaseEnum constants are listed as "value:name"
            addConverter(object : ModelConverter {
                // Registered before the InputData converter, so it sees a type first and hands
                // every non-enum type down the chain.
                override fun resolve(
                    type: AnnotatedType?, context: ModelConverterContext?, chain: Iterator<ModelConverter>?
                ): Schema<*>? {
                    val javaType = type?.type?.let {
                        objectMapper.constructType(it)
                    }

                    if (javaType?.isEnumType == true) {
                        val enumClass = javaType.rawClass as Class<Enum<*>>
                        // Each constant becomes one enum item; a BaseEnum constant with value 1
                        // whose toString is ACTIVE yields "1:ACTIVE", while a plain enum constant
                        // yields just its name.
                        return enumClass.enumConstants.let {
                            StringSchema().apply {
                                it.forEach { en ->
                                    if (en is BaseEnum) {
                                        addEnumItem("${en.value}:$en")
                                    } else {
                                        addEnumItem(en.name)
                                    }
                                }
                            }
                        }
                    }

                    // Returns null when there is no chain, which leaves the type unresolved.
                    return chain?.next()?.resolve(type, context, chain)
                }
            })
            // Use case input data schemas drop the configured contract ignore fields
            addConverter(object : ModelConverter {
                override fun resolve(
                    type: AnnotatedType?, context: ModelConverterContext?, chain: Iterator<ModelConverter>?
                ): Schema<*>? {
                    val rawType = type?.type
                    // Only raw Class types match, so a parameterized type reaches the plain
                    // pass-through below.
                    if (rawType is Class<*> && AbstractUseCase.InputData::class.java.isAssignableFrom(rawType)) {
                        // The schema is first resolved by the rest of the chain and only then
                        // pruned, and only when it is an object schema.
                        return chain?.next()?.resolve(type, context, chain).apply {
                            if (this?.type == "object" || this is ObjectSchema) {
                                nxSwaggerProperties.contract.ignoreFields.forEach {
                                    this?.properties?.remove(it)
                                }
                            }
                        }
                    }

                    return chain?.next()?.resolve(type, context, chain)
                }
            })
        }

        // A missing container is created and stored on the document, so entries added later land
        // in the output.
        val paths = openApi.paths ?: Paths().also { openApi.paths = it }
        val components = openApi.components ?: Components().also { openApi.components = it }
        val tags = openApi.tags ?: ArrayList<Tag>().also { openApi.tags = it }

        // Each path of each contract gets its own path item. addPathItem replaces anything already
        // under that path, including an item converted by beforeProcessor.
        this.autoMappingContractRegistrar.contractData.forEach {
            it.paths.forEach { path ->

                when (it.method) {
                    // Only GET and POST contracts produce path items; every other method falls
                    // into the empty else branch.
                    AutoMappingContract.Method.GET -> {
                        paths.addPathItem(path, PathItem().apply {
                            this.get = OperationExtension().apply {
                                // An empty summary falls back to the path itself.
                                this.summary = it.summary.ifEmpty { path }
                                // For GET this holds the header parameters and one query parameter
                                // per remaining Input field.
                                this.parameters = makeParameter(path, it)
                                this.responses = ApiResponses().addApiResponse(
                                    "200", makeApiResponse(it, components)
                                )
                                // The tags are the first two non-empty segments:
                                // "/admin/user/list" gives admin and user, and "/ping" gives only
                                // ping. Repeats across paths are added here and removed at the
                                // end.
                                val tagNames = path.split("/").filter { s -> s.isNotEmpty() }.take(2)
                                tags.addAll(
                                    tagNames.map { s ->
                                        Tag().apply {
                                            name = s
                                        }
                                    }
                                )
                                this.tags = tagNames.toList()
                                // The folder comes from the same path, so an operation converted
                                // earlier and a contract operation use the same rule.
                                this.xApiFoxFolder = Utility.resolveApiFoxFolder(path)
                            }
                        })
                    }

                    AutoMappingContract.Method.POST -> {
                        paths.addPathItem(path, PathItem().apply {
                            this.post = OperationExtension().apply {
                                this.summary = it.summary.ifEmpty { path }
                                // For POST, makeParameter builds no query parameters, only the
                                // header parameters; the other Input fields appear in the request
                                // body instead.
                                this.parameters = makeParameter(path, it)
                                // Returns null when the bean type has no nested Input class,
                                // leaving the operation without a body.
                                this.requestBody = makeRequestBody(it, components)
                                this.responses = ApiResponses().addApiResponse(
                                    "200", makeApiResponse(it, components)
                                )
                                val tagNames = path.split("/").filter { s -> s.isNotEmpty() }.take(2)
                                tags.addAll(
                                    tagNames.map { s ->
                                        Tag().apply {
                                            name = s
                                        }
                                    }
                                )
                                this.tags = tagNames.toList()
                                this.xApiFoxFolder = Utility.resolveApiFoxFolder(path)
                            }
                        })
                    }

                    else -> {}
                }

            }
        }

        // Keeps the first tag seen with each name, including tags that were in the document before
        // this run.
        openApi.tags = openApi.tags.distinctBy {
            it.name
        }
    }

    /**
     * Only get and post are replaced; the other HTTP methods on a path item stay plain Operations.
     */
    private fun beforeProcessor(openApi: OpenAPI) {
        openApi.paths?.forEach { (path, pathItem) ->
            pathItem.get?.let {
                pathItem.get = it.toOperationExtension(
                    Utility.resolveApiFoxFolder(path)
                )
            }

            pathItem.post?.let {
                pathItem.post = it.toOperationExtension(
                    Utility.resolveApiFoxFolder(path)
                )
            }
        }
    }

    /**
     * Reads the bean type's nested class named exactly Input; without one the list is empty.
     */
    private fun makeParameter(
        path: String, contractData: AutoMappingContractData
    ): List<Parameter> {
        val isGet = contractData.method == AutoMappingContract.Method.GET
        val list = mutableListOf<Parameter>()

        val input = contractData.beanType.declaredClasses.firstOrNull { it.simpleName == "Input" }
        if (input != null) {
            // The Input schema is taken from the converters, so its property schemas already carry
            // the enum string form.
            val inputSchema = modelConverters.read(
                input
            )["Input"]

            // Only fields declared on Input itself are inspected; inherited fields produce no
            // parameters.
            input.declaredFields.forEach { field ->
                if (field.name == "sessionUserId") {
                    list += HeaderParameter().apply {
                        // The header name is looked up by the first non-empty path segment:
                        // "/app/order/create" looks up app. An unmapped segment gives an empty
                        // name, and a path with no segments gives null.
                        this.name = path.split("/").firstOrNull { segment -> segment.isNotEmpty() }?.let { segment ->
                            nxSwaggerProperties.contract.tokenHeaderMapping.getOrDefault(segment, "")
                        }
                        // The header is required exactly when the field carries jakarta NotNull.
                        this.required = field.getAnnotation(NotNull::class.java) != null
                        this.schema = Schema<Any>().type("string")
                    }
                } else if (field.name == "requestTenantId") {
                    list += HeaderParameter().apply {
                        // The tenant header name is fixed, not taken from the mapping.
                        this.name = "X-TENANT-CODE"
                        this.required = field.getAnnotation(NotNull::class.java) != null
                        this.schema = Schema<Any>().type("string")
                    }
                } else if (nxSwaggerProperties.contract.ignoreFields.contains(field.name).not()) {
                    // Fields in the contract ignore list are skipped. For non-GET methods the
                    // remaining fields add nothing here.
                    if (isGet) {
                        list += QueryParameter().apply {
                            this.name = field.name
                            // page and pageSize are marked required even without NotNull.
                            this.required = field.getAnnotation(NotNull::class.java) != null
                                    || field.name == "page"
                                    || field.name == "pageSize"
                            // The schema is null if the converters produced no property under this
                            // field name.
                            this.schema = inputSchema?.properties?.get(field.name)
                        }
                    }
                }
            }
        }

        return list
    }

    private fun makeRequestBody(
        contractData: AutoMappingContractData, components: Components
    ): RequestBody? {
        // Returns null when there is no nested Input class.
        return contractData.beanType.declaredClasses.firstOrNull { it.simpleName == "Input" }?.let { input ->
            modelConverters.let {
                // readAll also yields the models Input refers to; those are stored under their
                // short names.
                it.readAll(input).forEach { (name, schema) ->
                    if (name == "Input") {
                        // Input is stored under its Java binary name, such as
                        // com.x.CreateOrder$Input, so the Input classes of different use cases do
                        // not overwrite each other under "Input".
                        components.addSchemas(input.name, schema)
                    } else {
                        components.addSchemas(name, schema)
                    }
                }
            }

            RequestBody().apply {
                this.description = "请求体"
                // Always marked required, even if every Input field is optional.
                this.required = true
                this.content = Content().addMediaType(
                    "application/json", MediaType().apply {
                        this.schema = Schema<Any>().apply {
                            this.`$ref` = "#/components/schemas/" + input.name
                        }
                    }
                )
            }
        }
    }

    /**
     * Returns null when there is no nested Output class, and the 200 response is then added with
     * that null value.
     */
    private fun makeApiResponse(
        contractData: AutoMappingContractData, components: Components
    ): ApiResponse? {
        return contractData.beanType.declaredClasses.firstOrNull { it.simpleName == "Output" }?.let { output ->
            modelConverters.let {
                it.readAll(output).forEach { (name, schema) ->
                    if (name == "Output") {
                        // The wrapper key appends $BaseResponse to the binary name, giving for
                        // example com.x.CreateOrder$Output$BaseResponse.
                        val outputName = output.name + "\$BaseResponse"
                        val baseResponseSchema = it.read(
                            BaseResponse::class.java
                        )["BaseResponse"]
                        // Points the wrapper's data property at this Output's schema, so each use
                        // case documents its own payload inside the common envelope.
                        baseResponseSchema?.properties?.get("data")?.`$ref` = "#/components/schemas/" + output.name
                        components.addSchemas(outputName, baseResponseSchema)
                        components.addSchemas(output.name, schema)
                    } else {
                        components.addSchemas(name, schema)
                    }
                }
            }

            ApiResponse().apply {
                this.description = "OK"
                this.content = Content().addMediaType(
                    "application/json", MediaType().apply {
                        this.schema = Schema<Any>().apply {
                            // The response references the wrapper, not the bare Output schema.
                            this.`$ref` = "#/components/schemas/" + output.name + "\$BaseResponse"
                        }
                    }
                )
            }
        }
    }

    /**
     * Copies the operation's fields into an OperationExtension and adds the folder. Parameters
     * named in the controller ignore list, which is separate from the contract one, are dropped,
     * and null parameters stay null.
     */
    private fun Operation.toOperationExtension(
        xApiFoxFolder: String
    ) = OperationExtension().apply {
        this.tags = this@toOperationExtension.tags
        this.summary = this@toOperationExtension.summary
        this.description = this@toOperationExtension.description
        this.externalDocs = this@toOperationExtension.externalDocs
        this.operationId = this@toOperationExtension.operationId
        this.requestBody = this@toOperationExtension.requestBody
        this.responses = this@toOperationExtension.responses
        this.callbacks = this@toOperationExtension.callbacks
        this.deprecated = this@toOperationExtension.deprecated
        this.security = this@toOperationExtension.security
        this.servers = this@toOperationExtension.servers
        this.extensions = this@toOperationExtension.extensions
        this.xApiFoxFolder = xApiFoxFolder

        this.parameters = this@toOperationExtension.parameters?.filter {
            nxSwaggerProperties.controller.ignoreFields.contains(it.name).not()
        }
    }

}
