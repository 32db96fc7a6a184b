/*
 * Generic response envelope pairing a numeric code and a message with a payload.
 */
package solrelin.boot.starter.swagger.entity.pojo

import solrelin.foundation.core.lang.annotation.NoArgs

@NoArgs
data class BaseResponse<T>(
    val code: Int,
    val message: String,
    val data: T
)
