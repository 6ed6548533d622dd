/*
 * Menu response holder that UserMenusDeserializer fills with result, message and sections.
 */
package com.dallefen.vaillant.dataModel

class UserMenus {

    var result: String? = null
    var resultMessage: String? = null
    var userMenus: ArrayList<MenuSection>? = null
}
