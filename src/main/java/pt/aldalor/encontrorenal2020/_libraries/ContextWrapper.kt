/*
 * Builds a context whose resources are resolved in a chosen locale.
 */
package pt.aldalor.encontrorenal2020._libraries

import android.content.Context
import android.content.res.Configuration
import java.util.Locale

/**
 * A context whose resources are read in a chosen locale.
 */
class ContextWrapper(base: Context) : android.content.ContextWrapper(base) {

    companion object {
        fun wrap(context: Context, newLocale: Locale): ContextWrapper {
            // This is a copy, so the base context's configuration object is not changed.
            val configuration = Configuration(context.resources.configuration)
            configuration.setLocale(newLocale)
            // createConfigurationContext returns a new context, and the original keeps its locale.
            return ContextWrapper(context.createConfigurationContext(configuration))
        }
    }
}
