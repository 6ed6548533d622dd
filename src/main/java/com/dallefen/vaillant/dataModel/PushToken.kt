package com.dallefen.vaillant.dataModel

/**
 * Answer of the push token and notification services.
 */
class PushToken {

    /**
     * Only the exact value "ERROR" marks a refusal; a null result is treated as accepted.
     */
    var result: String? = null
    var resultMessage: String? = null
}
