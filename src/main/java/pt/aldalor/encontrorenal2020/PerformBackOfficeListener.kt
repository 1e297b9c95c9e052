/*
 * Counts down the calls still outstanding and keeps the first non-null response. When the count
 * reaches zero, it passes that response, or null, to the wrapped listener.
 */
package pt.aldalor.encontrorenal2020

import pt.aldalor.backend.services.Listener

/**
 * Gathers the answers of several BackOffice calls (the three of Utils.performBackOfficeRequests
 * unless told otherwise) and answers the listener once, when all have answered: null when all
 * succeeded, else the first error.
 */
class PerformBackOfficeListener(private val listener: Listener<Any>, private var pending: Int = 3) : Listener<Any> {

    private var error: Any? = null

    override fun onResponse(response: Any?) {
        // A later response does not replace an error that is already stored.
        if (error == null) error = response
        pending--
        if (pending == 0) listener.onResponse(error)
    }
}
