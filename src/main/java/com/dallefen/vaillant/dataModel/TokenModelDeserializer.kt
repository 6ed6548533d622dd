/*
 * Turns a login JSON object into a TokenModel for Gson, copying result, resultMessage, token and
 * userId as strings.
 */
package com.dallefen.vaillant.dataModel

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement

import java.lang.reflect.Type

class TokenModelDeserializer : JsonDeserializer<TokenModel> {

    override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): TokenModel {
        val authTokenModel = TokenModel()
        val jsonObject = json.asJsonObject
        authTokenModel.result = jsonObject["result"].asString
        authTokenModel.resultMessage = jsonObject["resultMessage"].asString
        authTokenModel.token = jsonObject["token"].asString
        // Only userId allows a JSON null, which becomes an empty string; a missing key still
        // throws, as it does for the other three fields.
        authTokenModel.userId = if (!jsonObject["userId"].isJsonNull) jsonObject["userId"].asString else ""

        return authTokenModel
    }
}
