/*
 * Holds search text and an optional latitude/longitude focus, which is null when the caller omits
 * it.
 */
package com.mitato.vamos.model.output

import com.mitato.vamos.main.MainModel

data class FindByTextWithCenterFocus(val text: String, val focus: Focus? = null) : MainModel() {
    data class Focus(val latitude: Float, val longitude: Float)
}
