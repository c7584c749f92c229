/*
 * Profile screen contract: fills user data from a map and reflects like and wink state.
 */
package com.belrotia.android.view

import java.util.HashMap

interface ProfileView : BaseView{
    fun setUserData(data: HashMap<String, Any?>)
    fun setLiked(liked: Boolean)
    fun setWinked(winked: Boolean)
}
