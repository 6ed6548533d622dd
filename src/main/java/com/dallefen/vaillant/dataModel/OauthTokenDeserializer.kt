/*
 * Turns a token JSON object into an OauthToken for Gson by copying access_token, token_type,
 * expires_in and scope as strings.
 */
package com.dallefen.vaillant.dataModel

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonParseException

import java.lang.reflect.Type

class OauthTokenDeserializer : JsonDeserializer<OauthToken> {
    @Throws(JsonParseException::class)
    override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): OauthToken {
        val authTokenModel = OauthToken()
        val jsonObject = json.asJsonObject
        // Each key must be present and non-null, or asString throws; a numeric expires_in such as
        // 3600 becomes the string "3600".
        authTokenModel.access_token = jsonObject["access_token"].asString
        authTokenModel.token_type = jsonObject["token_type"].asString
        authTokenModel.expires_in = jsonObject["expires_in"].asString
        authTokenModel.scope = jsonObject["scope"].asString

        return authTokenModel
    }
}
