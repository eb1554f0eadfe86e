/*
 * Turns a per-item key function into a non-null per-index key.
 */
package com.dortalin.nasosanshare.interfaccia

private class SchermataRetiItemKeyFirst(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
