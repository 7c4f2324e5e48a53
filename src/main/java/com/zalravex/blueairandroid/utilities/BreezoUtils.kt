/*
 * Holds two shared numeric constants: a cache TTL and a data range.
 */
package com.zalravex.blueairandroid.utilities

object BreezoUtils {

  const val TTL_DEL_CACHE = 1800L

  const val DATA_RANGE = 0.3
}
