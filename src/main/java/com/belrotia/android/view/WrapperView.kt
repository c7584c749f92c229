/*
 * Marker contract that adds nothing beyond BaseView's members.
 */
package com.belrotia.android.view

interface WrapperView : BaseView {

}
