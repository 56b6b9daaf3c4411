package club.lorsatra.player.probe

/**
 * Where a login was asked from and where to go once it ends. From the account tab's private-media
 * entry, a sign-in goes on to private media and a cancel stays on the account tab; from the
 * library's entrance, both a sign-in and a cancel go back to the library.
 */
class LoginRoute {
    /** The account tab starts the login by itself once it finds the account signed out. */
    var autoOpen = false

    var returnToLibrary = false
        private set

    var fromAccountMenu = false
        private set

    val cancelToLibrary: Boolean
        get() = returnToLibrary && !fromAccountMenu

    fun restore(returnToLibrary: Boolean, autoLogin: Boolean, privateMenuLogin: Boolean) {
        this.returnToLibrary = returnToLibrary
        autoOpen = autoLogin
        fromAccountMenu = privateMenuLogin
    }

    fun clear() = restore(returnToLibrary = false, autoLogin = false, privateMenuLogin = false)

    fun fromPrivateMenu() = restore(returnToLibrary = true, autoLogin = true, privateMenuLogin = true)

    fun fromLibrary() = restore(returnToLibrary = true, autoLogin = true, privateMenuLogin = false)
}
