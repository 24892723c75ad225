/*
 * Holds a signed document's image and URI paths, remarks and feedback entries.
 */
package com.renbetix.smartpetrotracker.data

class SignedDocObject {
	var signedImagePath: String? = null
	var remarks: String? = null
	var feedBack: String? = null
	var feedBackList: List<Feedback>? = null
	var signedDocUriPath: String? = null
}
