/*
 * Treats any string containing both an at sign and a dot as an email, wherever they appear.
 */
package kz.torvelia.optio_tech.core.utils

object ValidationUtils {
    fun isValidEmail(email: String): Boolean {
        return email.contains("@") && email.contains(".")
    }
}
