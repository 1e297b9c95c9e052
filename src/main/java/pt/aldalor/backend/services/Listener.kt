/*
 * Callback for BackOffice calls; the contravariant T lets one Listener<Any> stand wherever any
 * answer type is expected.
 */
package pt.aldalor.backend.services

/**
 * Receives the answer of a BackOffice call. Calls that only store or post answer null on success;
 * calls that fetch data answer the data; failures answer the error (the server's body as a String).
 */
interface Listener<in T> {
    fun onResponse(response: T?)
}
