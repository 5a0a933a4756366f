package gr.selredex.mobile.crm

import org.json.JSONArray
import org.json.JSONObject

/** A contact's fields as the call screen sends them; ContactRecord.fromJson reads the same keys. */
data class ContactDraft(
    val firstName: String,
    val lastName: String,
    val mobile: String,
    val landline: String,
    val gender: Gender,
    val roles: List<String>,
) {
    fun toJson(): JSONObject = JSONObject()
        .put("firstName", firstName)
        .put("lastName", lastName)
        .put("mobile", mobile)
        .put("landline", landline)
        .put("gender", gender.apiValue)
        .put("roles", JSONArray(roles))
}

enum class Gender(val apiValue: String, val greekLabel: String) {
    MALE("male", "Άνδρας"),
    FEMALE("female", "Γυναίκα"),
    UNSPECIFIED("", "Χωρίς ένδειξη"),
}

/** The office's roles, offered as chips on a new contact. */
object ContactRoles {
    val all = listOf("Αγοραστής", "Πωλητής", "Ενοικιαστής", "Εκμισθωτής")
}
