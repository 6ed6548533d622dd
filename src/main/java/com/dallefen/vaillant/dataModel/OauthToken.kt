package com.dallefen.vaillant.dataModel

/**
 * Answer of /oauth/token; OauthTokenDeserializer fills every field as text.
 */
class OauthToken {

    /**
     * Every field stays null unless the answer fills it, so callers must handle null.
     */
    var access_token: String? = null
    var token_type: String? = null
    var expires_in: String? = null
    var scope: String? = null
}
