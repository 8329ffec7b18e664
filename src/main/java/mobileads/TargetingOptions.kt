/*
 * A plain mutable holder of user targeting values that checks nothing; an unset age or gender
 * stays 0.
 */
package mobileads

/**
 * What the app tells of its user for ad targeting. Gender: 1 male, 2 female, 0 unknown.
 */
class TargetingOptions {
    private var userId: String? = null
    private var gender = 0
    private var age = 0
    private var keywords: Collection<String>? = null

    fun getUserId(): String? = userId

    fun setUserId(userId: String) {
        this.userId = userId
    }

    fun getGender(): Int = gender

    fun setGender(gender: Int) {
        this.gender = gender
    }

    fun getAge(): Int = age

    fun setAge(age: Int) {
        this.age = age
    }

    fun getKeywords(): Collection<String>? = keywords

    /**
     * Null clears the keywords; the reference is stored, not copied.
     */
    fun setKeywords(keywords: Collection<String>?) {
        this.keywords = keywords
    }
}
