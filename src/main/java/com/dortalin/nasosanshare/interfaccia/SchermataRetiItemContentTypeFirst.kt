/*
 * Turns a per-item contentType function into a per-index one by looking up items[index] first.
 */
package com.dortalin.nasosanshare.interfaccia

private class SchermataRetiItemContentTypeFirst(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
