/*
 * Holds a user's id, name, email, business and contact details, and an email-verified flag.
 */
package com.pelvedor.virtualdress.models

class UserModel {
    var objectId: String = ""
    var userName: String = ""
    var email: String = ""
    var businessName: String = ""
    var phone: String = ""
    var contactPerson: String = ""
    var emailVerified: Boolean = false

}
