package com.dallefen.vaillant.dataModel

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonParseException

import java.lang.reflect.Type

/**
 * result, resultMessage and userMenus must all be present and non-null, or this throws.
 */
class UserMenusDeserializer : JsonDeserializer<UserMenus> {
    @Throws(JsonParseException::class)
    override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): UserMenus {
        val authTokenModel = UserMenus()
        val jsonObject = json.asJsonObject
        authTokenModel.result = jsonObject["result"].asString
        authTokenModel.resultMessage = jsonObject["resultMessage"].asString
        val list = ArrayList<MenuSection>()
        // An empty array gives an empty list, not null.
        for (element in jsonObject["userMenus"].asJsonArray) {
            val jsonObject1 = element.asJsonObject
            // Only name and url are copied. The other MenuSection fields keep their null defaults.
            val section = MenuSection()
            // A JSON null becomes an empty string. A missing key still throws.
            section.name = if (!jsonObject1["name"].isJsonNull) jsonObject1["name"].asString else ""
            section.url = if (!jsonObject1["url"].isJsonNull) jsonObject1["url"].asString else ""
            list.add(section)
        }
        authTokenModel.userMenus = list
        return authTokenModel
    }
}
