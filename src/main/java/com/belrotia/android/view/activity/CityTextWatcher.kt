/*
 * Queries the getCities cloud function on every text change and loads the returned names into the
 * city list.
 */
package com.belrotia.android.view.activity

import android.support.v7.widget.RecyclerView
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import com.parse.FunctionCallback
import com.parse.ParseCloud
import com.parse.ParseException
import com.belrotia.android.view.adapter.CitiesAdapter

class CityTextWatcher internal constructor(private val eCity: EditText, private val rvCity: RecyclerView) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

    }

    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
        // The query text is read from eCity rather than from s, so it reflects the field's current
        // contents. An answer for text that has changed since is dropped.
        val query = eCity.text.toString()
        ParseCloud.callFunctionInBackground(
            "getCities", mapOf(
                "query" to query
            ), object : FunctionCallback<ArrayList<String>?> {
                override fun done(cities: ArrayList<String>?, e: ParseException?) {
                    if (query != eCity.text.toString()) return
                    // Starts empty, so a failed query clears the list instead of leaving old
                    // results shown.
                    var cityList: List<String> = listOf()
                    if (e == null) {
                        cityList = cities!!.toList()
                    } else {
                        System.err.println(e.localizedMessage)
                    }
                    // The list is hidden, refilled and shown again, and it always ends up visible,
                    // even after an error.
                    rvCity.visibility = View.GONE
                    (rvCity.adapter as? CitiesAdapter)?.cities = cityList
                    rvCity.adapter!!.notifyDataSetChanged()
                    rvCity.visibility = View.VISIBLE
                }
            }
        )
    }

    override fun afterTextChanged(s: Editable) {
    }
}
