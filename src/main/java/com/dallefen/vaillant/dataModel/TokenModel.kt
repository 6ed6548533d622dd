package com.dallefen.vaillant.dataModel

/**
 * Answer of /loginservices/app-login; result is "ERROR" when the credentials are refused.
 */
class TokenModel {

    var result: String? = null
    var resultMessage: String? = null
    /**
     * token and userId are nullable and may be missing from an answer.
     */
    var token: String? = null
    var userId: String? = null
}
