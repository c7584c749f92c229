/*
 * Conversation screen contract: a full message list, single appended messages and call data, each
 * as untyped maps.
 */
package com.belrotia.android.view

import java.util.ArrayList
import java.util.HashMap

interface ConversationView : BaseView{
    fun setMessages(messages:ArrayList<HashMap<*,*>>)
    fun addMessage(message:HashMap<*, *>)
    fun setCall(callData: HashMap<*, *>)
}
