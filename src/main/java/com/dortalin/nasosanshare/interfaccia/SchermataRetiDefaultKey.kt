/*
 * Key function object that maps every input, null included, to null.
 */
package com.dortalin.nasosanshare.interfaccia

private object SchermataRetiDefaultKey : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? = null
}
