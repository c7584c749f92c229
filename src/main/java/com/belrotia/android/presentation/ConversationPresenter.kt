/*
 * Declares what a conversation screen can ask of its presenter: sending text, a location, a file
 * or a thumbnail-plus-video pair, loading and deleting messages, marking them seen, and calling
 * the other user.
 */
package com.belrotia.android.presentation

import com.parse.ParseFile
import com.parse.ParseGeoPoint
import com.belrotia.android.view.ConversationView

/**
 * Interface for communication between view and presenter.
 */
interface ConversationPresenter {
    fun sendMessage(file: ParseFile)
    fun loadMessages()
    fun deleteMessages(messageIds: ArrayList<String>)
    fun sendMessage(text: String)
    fun sendMessage(location: ParseGeoPoint)
    fun sendMessage(fileThumb: ParseFile, fileVideo: ParseFile)
    fun seenMessages()
    fun callUser()
    var messages: ArrayList<HashMap<*, *>>
    var otherUserId: String
    var view: ConversationView?
}
