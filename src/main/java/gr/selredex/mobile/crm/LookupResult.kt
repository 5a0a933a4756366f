package gr.selredex.mobile.crm

sealed class LookupResult {
    data class Found(val contact: ContactRecord) : LookupResult()
    object NotFound : LookupResult()
    data class Failed(val message: String) : LookupResult()
}

/** An inquiry ("Ζήτηση") the ERP created, with the code it shows for it. */
data class InquiryResult(val id: String, val displayCode: String)
