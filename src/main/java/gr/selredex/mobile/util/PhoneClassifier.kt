package gr.selredex.mobile.util

enum class PhoneKind { MOBILE, LANDLINE, HIDDEN, UNKNOWN }

/** A caller's number: normalized digits, its kind, and the number again in the matching field. */
data class PhoneClassification(
    val normalized: String,
    val kind: PhoneKind,
    val mobile: String = "",
    val landline: String = "",
)

/**
 * Classifies the SIP user part of a Greek caller with the rules the call screen's save checks:
 * 69 and 8 digits is a mobile, 2 and 9 digits a landline.
 */
object PhoneClassifier {
    private val hidden = setOf("anonymous", "withheld")

    fun classify(text: String): PhoneClassification {
        val trimmed = text.trim()
        if (trimmed.isEmpty() || trimmed.lowercase() in hidden) return PhoneClassification("", PhoneKind.HIDDEN)
        val compact = trimmed.replace(Regex("[\\s\\-./()]"), "")
        val national = when {
            compact.startsWith("+30") -> compact.substring(3)
            compact.startsWith("0030") -> compact.substring(4)
            else -> compact
        }
        return when {
            national.matches(Regex("^69\\d{8}$")) -> PhoneClassification(national, PhoneKind.MOBILE, mobile = national)
            national.matches(Regex("^2\\d{9}$")) -> PhoneClassification(national, PhoneKind.LANDLINE, landline = national)
            else -> PhoneClassification(compact.filter { it.isDigit() }, PhoneKind.UNKNOWN)
        }
    }
}
