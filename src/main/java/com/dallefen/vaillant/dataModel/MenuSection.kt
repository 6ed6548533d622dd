/*
 * Menu entry holder whose nullable fields all default to null; UserMenusDeserializer fills only
 * name and url.
 */
package com.dallefen.vaillant.dataModel

data class MenuSection (

    var sectionId    : String? = null,
    var name         : String? = null,
    var url          : String?  = null,
    var icon         : Int?  = null,
    var uuid         : String?  = null,
    var groupId      : Long?  = null

)
