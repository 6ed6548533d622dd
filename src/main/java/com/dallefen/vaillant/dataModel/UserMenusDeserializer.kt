/*
 * Turns a menus JSON object into UserMenus for Gson, reading result and resultMessage, then
 * building one MenuSection per element of the userMenus array.
 */
package com.dallefen.vaillant.dataModel

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonParseException

import java.lang.reflect.Type

class UserMenusDeserializer : JsonDeserializer<UserMenus> {
    @Throws(JsonParseException::class)
    override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): UserMenus {
        val userMenus = UserMenus()
        val jsonObject = json.asJsonObject
        userMenus.result = jsonObject["result"].asString
        userMenus.resultMessage = jsonObject["resultMessage"].asString
        val list = ArrayList<MenuSection>()
        // The userMenus array must be present; an empty array gives an empty list, not null.
        for (element in jsonObject["userMenus"].asJsonArray) {
            val menuObject = element.asJsonObject
            val section = MenuSection()
            // A JSON null name or url becomes an empty string, but a missing key still throws; the
            // other MenuSection fields stay null.
            section.name = if (!menuObject["name"].isJsonNull) menuObject["name"].asString else ""
            section.url = if (!menuObject["url"].isJsonNull) menuObject["url"].asString else ""
            list.add(section)
        }
        userMenus.userMenus = list
        return userMenus
    }
}
