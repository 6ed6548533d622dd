/*
 * Holds a result, a message, points, three counts that start at 0 and two flags that start false;
 * toString labels euros and pendingUpdate as isEuros and isPendingUpdate.
 */
package com.dallefen.vaillant.dataModel

class UserMenusData {

    var result: String? = null
    var resultMessage: String? = null
    var points: String? = null
    var opportunitiesNumber = 0
    var finantialsNumber = 0
    var installationsNumber = 0
    var euros = false
    var pendingUpdate = false
    override fun toString(): String {
        return "UserMenusData(result=$result, resultMessage=$resultMessage, points=$points, opportunitiesNumber=$opportunitiesNumber, finantialsNumber=$finantialsNumber, installationsNumber=$installationsNumber, isEuros=$euros, isPendingUpdate=$pendingUpdate)"
    }
}
