/*
 * Maps a list index to the key that key computes for that item.
 */
package com.dortalin.nasosanshare.interfaccia

internal class ItemKeyAt(private val key: Function1<Any, Any>, private val items: List<Any>) :
        Function1<Int, Any> {
    override fun invoke(idx: Int): Any {
        return key(items[idx])
    }
}
