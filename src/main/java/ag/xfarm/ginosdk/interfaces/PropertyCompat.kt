/*
 * Splits property names into GPS properties and all others, so that subscribing can use one bulk
 * manager call for the standard group and one call per GPS property. The split is fixed at
 * construction. Subscribe and unsubscribe both run the bulk call first, then the GPS calls, and
 * fold all outcomes into one Boolean.
 */
package ag.xfarm.ginosdk.interfaces

import com.dralelix.sdk.core.GinoContract
import com.dralelix.sdk.core.GinoManager

/**
 * Helper for the subscription to properties.
 */
class PropertyCompat(properties: List<String>) {
    private val gpsProps = ArrayList<String>()
    private val standardProps = ArrayList<String>()

    /**
     * Order inside each group follows the input list, and duplicates are kept.
     */
    init {
        for (property in properties) {
            if (GinoContract.StandardProperties.isGpsProperty(property)) {
                gpsProps.add(property)
            } else {
                standardProps.add(property)
            }
        }
    }

    /**
     * Saving is always disabled. The result is true only if every call made returns true, and it
     * is also true when there are no properties. Once the result is false, && short-circuits and
     * the remaining GPS properties are not subscribed.
     */
    fun subscribe(manager: GinoManager, sampleRate: Int, sampleMode: Int): Boolean {
        var result = true
        if (standardProps.isNotEmpty()) {
            result = manager.subscribeToProperties(
                standardProps,
                sampleRate, sampleMode, GinoContract.SaveMode.DISABLED.value
            )
        }
        for (property in gpsProps) {
            result = result && manager.subscribeToProperty(
                property, sampleRate, sampleMode, GinoContract.SaveMode.DISABLED.value
            )
        }
        return result
    }

    /**
     * Mirrors subscribe: bulk call first, then each GPS property, with the same short-circuit
     * after the first false.
     */
    fun unsubscribe(manager: GinoManager): Boolean {
        var result = true
        if (standardProps.isNotEmpty()) {
            result = manager.unsubscribeFromProperties(standardProps)
        }
        for (property in gpsProps) {
            result = result && manager.unsubscribeFromProperty(property)
        }
        return result
    }

    /**
     * With standard [x, y] and GPS [g], this gives "properties: [x, y] GPS properties: [g] " with
     * a trailing space; with no properties it gives an empty string.
     */
    override fun toString(): String {
        val b = StringBuilder()
        if (standardProps.isNotEmpty()) {
            b.append("properties: [").append(standardProps.joinToString(", ")).append("] ")
        }
        if (gpsProps.isNotEmpty()) {
            b.append("GPS properties: [").append(gpsProps.joinToString(", ")).append("] ")
        }
        return b.toString()
    }
}
