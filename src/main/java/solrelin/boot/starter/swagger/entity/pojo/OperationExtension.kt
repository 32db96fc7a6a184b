/*
 * Swagger Operation subtype whose extra folder value serializes under the x-apifox-folder JSON
 * key.
 */
package solrelin.boot.starter.swagger.entity.pojo

import com.fasterxml.jackson.annotation.JsonProperty
import io.swagger.v3.oas.models.Operation

class OperationExtension : Operation() {
    @get:JsonProperty("x-apifox-folder")
    var xApiFoxFolder: String? = null
}
