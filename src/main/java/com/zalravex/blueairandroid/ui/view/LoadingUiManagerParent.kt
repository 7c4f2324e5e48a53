/*
 * Supplies loading views with a context, inflater and resources, plus a check reporting whether
 * loading is impossible.
 */
package com.zalravex.blueairandroid.ui.view

import android.content.Context
import android.content.res.Resources
import android.view.LayoutInflater

interface LoadingUiManagerParent {

    val loadingContext : Context
    val loadingInflator : LayoutInflater
    val loadingResources : Resources
    fun loadingIsImpossible(): Boolean
}
