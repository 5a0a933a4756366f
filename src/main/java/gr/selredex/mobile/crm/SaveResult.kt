/*
 * Result of a save: either the saved contact with an optional inquiry result, or an error message.
 */
package gr.selredex.mobile.crm

sealed class SaveResult {
    data class Success(val contact: ContactRecord, val inquiry: InquiryResult?) : SaveResult()
    data class Failed(val message: String, val contact: ContactRecord? = null) : SaveResult()
}
