/*
 * Maps a list index to the content type of the item at that position.
 */
package com.dortalin.nasosanshare.interfaccia

internal class ContentTypeAt(
        private val contentType: Function1<Any, Any?>,
        private val items: List<Any>
) : Function1<Int, Any?> {
    override fun invoke(idx: Int): Any? {
        return contentType(items[idx])
    }
}
