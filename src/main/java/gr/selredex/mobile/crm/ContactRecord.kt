/*
 * Holds one CRM contact and converts it to and from JSON. fromJson accepts either a bare contact
 * object or one wrapped under "contact", and tries alternate key names for several fields.
 */
package gr.selredex.mobile.crm

import org.json.JSONArray
import org.json.JSONObject

data class ContactRecord(
    val id: String,
    val firstName: String,
    val lastName: String,
    val mobile: String,
    val landline: String,
    val email: String,
    val gender: Gender,
    val roles: List<String>,
) {
    /**
     * Joins only the non-blank name parts with one space, so firstName "" and lastName "Papas"
     * give "Papas"; if both are blank, the fixed placeholder is used.
     */
    val displayName: String
        get() = listOf(firstName, lastName).filter { it.isNotBlank() }.joinToString(" ").ifBlank { "Πελάτης" }

    /**
     * Reuses ContactDraft's JSON for the shared fields, then adds id and email, which the draft is
     * not given.
     */
    fun toJson(): JSONObject = ContactDraft(
        firstName = firstName,
        lastName = lastName,
        mobile = mobile,
        landline = landline,
        gender = gender,
        roles = roles,
    ).toJson().put("id", id).put("email", email)

    companion object {
        fun fromJson(source: JSONObject): ContactRecord {
            val contact = source.optJSONObject("contact") ?: source
            val rolesArray = contact.optJSONArray("roles") ?: JSONArray()
            // Each field reads the first key, else the alternate key, else an empty string. Gender
            // matches English or Greek words case-insensitively; any other value, including a
            // missing one, becomes UNSPECIFIED.
            return ContactRecord(
                id = contact.optString("id", contact.optString("contactId")),
                firstName = contact.optString("firstName", contact.optString("first_name")),
                lastName = contact.optString("lastName", contact.optString("last_name")),
                mobile = contact.optString("mobile"),
                landline = contact.optString("landline", contact.optString("phone")),
                email = contact.optString("email"),
                gender = when (contact.optString("gender").lowercase()) {
                    "male", "man", "άνδρας" -> Gender.MALE
                    "female", "woman", "γυναίκα" -> Gender.FEMALE
                    else -> Gender.UNSPECIFIED
                },
                roles = buildList {
                    for (index in 0 until rolesArray.length()) {
                        // Blank entries are skipped, so roles can be shorter than the JSON array.
                        rolesArray.optString(index).takeIf { it.isNotBlank() }?.let(::add)
                    }
                },
            )
        }
    }
}
