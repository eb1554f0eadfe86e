/*
 * Function object that returns null for every argument, whatever its type.
 */
package com.dortalin.nasosanshare.interfaccia

private object SchermataRetiDefaultContentType : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? = null
}
