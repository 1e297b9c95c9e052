/*
 * A plain mutable holder with no logic: id is 0 and every text field is null until something sets
 * them.
 */
package pt.aldalor.encontrorenal2020.networking

/**
 * An attendee as the networking list shows it. option1 is the company and option2 the job title.
 */
class User {
    var id: Int = 0
    var name: String? = null
    var email: String? = null
    var option1: String? = null
    var option2: String? = null
    var phone: String? = null
    var picture: String? = null
}
