/*
 * Suggests cities as the user types. Each text change sends the field's text to the getCities
 * cloud function. An answer that still matches the field replaces the CitiesAdapter's list, or
 * empties it on error, and then redraws the list.
 */
package com.belrotia.android.view.fragment

import android.support.v7.widget.RecyclerView
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import com.parse.ParseCloud
import com.parse.ParseException
import com.belrotia.android.view.adapter.CitiesAdapter

class NearbyCityTextWatcher internal constructor(private val eCity: EditText, private val rvCity: RecyclerView) : TextWatcher {

  override fun afterTextChanged(s: Editable) { }

  override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) { }

  override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {

    val query = eCity.text.toString()
    val params = mapOf("query" to query)

    ParseCloud.callFunctionInBackground<ArrayList<String>>("getCities", params) { result: ArrayList<String>?, e: ParseException? ->
      // an answer for text that has changed since is dropped
      if (query != eCity.text.toString()) return@callFunctionInBackground
      val cities: List<String> = when (e) {
        // On success the result is taken as non-null; !! throws if the function answered with
        // nothing.
        null -> result!!.toList()
        else -> {
          System.err.println(e.localizedMessage)
          emptyList()
        }
      }

      // An adapter that is not a CitiesAdapter keeps its data but is still notified and shown.
      rvCity.visibility = View.GONE
      (rvCity.adapter as? CitiesAdapter)?.cities = cities
      rvCity.adapter!!.notifyDataSetChanged()
      rvCity.visibility = View.VISIBLE
    }
  }
}
