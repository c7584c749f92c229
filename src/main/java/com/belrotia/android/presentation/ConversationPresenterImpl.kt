/*
 * Presents a one-to-one conversation by calling Parse Cloud functions keyed by otherUserId to
 * fetch, mark seen, send and delete messages, and to get a video room. Results and errors go to
 * the attached view. Every successful send or delete calls loadMessages, so the list is always
 * refetched from the server rather than patched locally. Photo and video files are saved first,
 * and only then referenced in the "message" call. otherUserId defaults to an empty string that is
 * sent as is, so callers set it before calling anything.
 */
package com.belrotia.android.presentation

import android.util.Log
import com.parse.FunctionCallback
import com.parse.ParseCloud
import com.parse.ParseException
import com.parse.ParseFile
import com.parse.ParseGeoPoint
import com.parse.SaveCallback
import com.belrotia.android.R
import com.belrotia.android.view.ConversationView

class ConversationPresenterImpl : ConversationPresenter {
    /**
     * Nullable, and every callback reaches it through safe calls, so with no view attached the
     * results are simply not shown.
     */
    override var view: ConversationView? = null
    /**
     * Replaced wholesale on each successful fetch, and the same list instance is handed to the
     * view.
     */
    override var messages: ArrayList<HashMap<*,*>> = arrayListOf()
    override var otherUserId = ""

    override fun loadMessages() {

        ParseCloud.callFunctionInBackground("getMessages2", mapOf(Pair("userId", otherUserId)), FunctionCallback<ArrayList<HashMap<*, *>>>
        { `object`, e ->

            if (e != null) {
                view?.showMessage(e.localizedMessage)

            } else {

                // The non-null assertion throws if the call returns neither a result nor an error.
                messages = `object`!!

                view?.setMessages(messages)
            }


        })
    }

    /**
     * The callback ignores both result and error; the try only covers exceptions thrown while
     * starting the call.
     */
    override fun seenMessages() {
        try {
            ParseCloud.callFunctionInBackground("seenMessages", mapOf(Pair("userId", otherUserId)), FunctionCallback<Int>
            { `object`, e -> })
        } catch (e: Exception) {
        }
    }

    override fun sendMessage(text: String) {
        // Empty text makes no server call and gives no feedback, but whitespace-only text is still
        // sent.
        if (text.isEmpty()) return

        ParseCloud.callFunctionInBackground("message", mapOf(Pair("userId", otherUserId), Pair("text", text))
                , FunctionCallback<Unit>
        { `object`, e ->

            if (e != null) {

                // A Cloud Code error is treated as the conversation being blocked
                if(e.code == ParseException.SCRIPT_ERROR){
                    // After the block notice the screen is closed, so the user cannot keep
                    // sending.
                    view?.showMessage(R.string.message_block)
                    view?.finishActivity()
                }else{
                    view?.showMessage(e.localizedMessage)
                }

            } else {
                // A successful send refetches the whole conversation in a second round trip.
                loadMessages()
            }


        })
    }

    override fun deleteMessages(messageIds: ArrayList<String>) {

        // An empty selection makes no call.
        if (messageIds.isEmpty()) return

        ParseCloud.callFunctionInBackground("deleteMessages", mapOf(Pair("userId", otherUserId), Pair("messageIds", messageIds))
                , FunctionCallback<Unit>
        { `object`, e ->

            if (e != null) {

                // Same handling as the text send: a script error closes the screen, and any other
                // error is only shown.
                if(e.code == ParseException.SCRIPT_ERROR){
                    view?.showMessage(R.string.message_block)
                    view?.finishActivity()
                }else{
                    view?.showMessage(e.localizedMessage)
                }

            } else {
                loadMessages()
            }


        })

    }

    /**
     * Unlike the text send, a script error here is just shown and the screen stays open.
     */
    override fun sendMessage(location: ParseGeoPoint) {

        ParseCloud.callFunctionInBackground("message", mapOf(Pair("userId", otherUserId), Pair("location", location))
                , FunctionCallback<Unit>
        { `object`, e ->

            if (e != null) {
                view?.showMessage(e.localizedMessage)

            } else {
                loadMessages()
            }


        })
    }

    override fun sendMessage(file: ParseFile) {

        // If the save fails, no message is sent and only the save error is shown.
        file.saveInBackground(SaveCallback({ e ->
            if (e == null) {

                ParseCloud.callFunctionInBackground("message", mapOf(Pair("userId", otherUserId), Pair("photo", file))
                        , FunctionCallback<Unit>
                { `object`, e ->

                    if (e != null) {
                        // The error is both logged under the tag "fileError" and shown.
                        Log.d("fileError", e.localizedMessage)
                        view?.showMessage(e.localizedMessage)
                    } else {
                        loadMessages()
                    }


                })


            } else {

                view?.showMessage(e.localizedMessage)
            }
        }))

    }

    /**
     * Saves the thumbnail, then the video, then sends both in one message. Progress is hidden on
     * each of the three failure paths and on success.
     */
    override fun sendMessage(fileThumb: ParseFile, fileVideo: ParseFile) {
        view?.showProgress(true)

        fileThumb.saveInBackground(SaveCallback { e ->
            if (e == null) {

                fileVideo.saveInBackground(SaveCallback {e->
                    if(e == null){
                        ParseCloud.callFunctionInBackground("message", mapOf(Pair("userId", otherUserId), Pair("video", fileVideo), Pair("photo", fileThumb))
                                , FunctionCallback<Unit>
                        { `object`, e ->

                            if (e != null) {
                                view?.showMessage(e.localizedMessage)
                                view?.showProgress(false)
                            } else {
                                loadMessages()
                                // loadMessages is asynchronous, so progress hides before the
                                // refreshed list arrives.
                                view?.showProgress(false)

                            }


                        })
                    }else{
                        view?.showMessage(e.localizedMessage)
                        view?.showProgress(false)
                    }
                })



            } else {
                view?.showMessage(e.localizedMessage)
                view?.showProgress(false)
            }
        })


    }

    override fun callUser() {

        Log.d("Log", "callUser")

        view?.showProgress(true)

        ParseCloud.callFunctionInBackground("getVideoRoom", mapOf(Pair("userId", otherUserId))
                , FunctionCallback<HashMap<*, *>>
        { `object`, e ->

            if (e != null) {
                view?.showMessage(e.localizedMessage)

            } else {
                // The non-null assertion throws on a null result without an error.
                view?.setCall(`object`!!)

            }

            // Reached after either outcome, so progress is always hidden.
            view?.showProgress(false)
        })

    }

}
