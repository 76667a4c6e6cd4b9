/*
 * Keeps the signed-in user's session in one private SharedPreferences file and mirrors it into
 * StateFlows that callers observe. saveSession writes the user's fields and sets the flows to
 * authenticated. clearSession removes those keys, drops the CSRF token, clears any given cookie
 * jar and resets the flows, while setSessionState changes only the in-memory flows. App-lock flags
 * are stored per user under keys ending in the user ID, and the app-lock methods take that ID from
 * an argument or from the current user. The same file also holds the theme, an intro-video flag,
 * and at most one pending payment and one pending wallet recharge, all of which survive
 * clearSession.
 */
package com.example.data.session

import android.content.Context
import android.content.SharedPreferences
import com.example.data.model.User
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class SessionManager(context: Context) {

    /**
     * Declared first because the property initializers below read prefs while the object is being
     * built; moved below them it would still be null and loading would throw.
     */
    private val prefs: SharedPreferences = context.getSharedPreferences(
        "printbee_session_prefs", Context.MODE_PRIVATE
    )

    /**
     * Seeded from stored fields. loadUserFromPrefs needs only the user ID, not the logged-in flag
     * that hasSavedUser also checks, so a user can be present here while isLoggedIn starts false.
     */
    private val _currentUser = MutableStateFlow<User?>(loadUserFromPrefs())
    val currentUser: StateFlow<User?> = _currentUser.asStateFlow()

    /**
     * A saved session starts as CHECKING, not AUTHENTICATED; within this class only
     * setSessionState, saveSession or clearSession move it on.
     */
    private val _sessionState = MutableStateFlow<SessionState>(
        if (hasSavedUser()) SessionState.CHECKING else SessionState.UNAUTHENTICATED
    )
    val sessionState: StateFlow<SessionState> = _sessionState.asStateFlow()

    private val _isLoggedIn = MutableStateFlow(hasSavedUser())
    val isLoggedIn: StateFlow<Boolean> = _isLoggedIn.asStateFlow()

    /**
     * Starts false on every construction and reflects a stored flag only after one of the app-lock
     * methods reads or writes it.
     */
    private val _isAppLockEnabled = MutableStateFlow(false)
    val isAppLockEnabled: StateFlow<Boolean> = _isAppLockEnabled.asStateFlow()

    /**
     * Held in memory only and never written to prefs, so it does not outlive this object.
     */
    private var _csrfToken: String? = null

    val csrfToken: String?
        get() = _csrfToken

    fun saveCsrfToken(token: String?) {
        // A null or blank token is ignored rather than clearing the held one; only clearSession
        // resets it to null.
        if (!token.isNullOrBlank()) {
            _csrfToken = token
        }
    }

    fun isAppLockEnabledForUser(userId: String? = null): Boolean {
        // The ID is a non-blank argument, else the current user's non-blank ID; with neither it
        // returns false without touching the flow. Example: passing "" while user 42 is signed in
        // reads app_lock_enabled_42.
        val uid = userId?.takeIf { it.isNotBlank() } ?: currentUser.value?.id?.takeIf { it.isNotBlank() } ?: return false
        val enabled = prefs.getBoolean("app_lock_enabled_$uid", false)
        // Reading also pushes the value into isAppLockEnabled, so any check updates observers.
        _isAppLockEnabled.value = enabled
        return enabled
    }

    fun setAppLockEnabledForUser(userId: String? = null, enabled: Boolean) {
        // Same ID resolution as the read; with no ID the call does nothing and stores nothing.
        val uid = userId?.takeIf { it.isNotBlank() } ?: currentUser.value?.id?.takeIf { it.isNotBlank() } ?: return
        prefs.edit().putBoolean("app_lock_enabled_$uid", enabled).apply()
        _isAppLockEnabled.value = enabled
    }

    fun enableAppLockForUser(userId: String? = null) {
        // Enabling also marks setup as done for this user, so the offer is not shown again.
        setAppLockEnabledForUser(userId, true)
        // Each call resolves the user ID on its own, so with no ID both calls do nothing.
        setAppLockSetupDoneForUser(userId, true)
    }

    /**
     * Declining the offer marks setup as done and leaves the lock setting as it was.
     */
    fun clearAppLockSetup(userId: String? = null) {
        setAppLockSetupDoneForUser(userId, true)
    }

    /**
     * Pushes the given user's stored flag into isAppLockEnabled; with no user it becomes false.
     */
    fun refreshAppLockState(userId: String?) {
        // When no ID resolves the read returns early without touching the flow, so this assignment
        // is what sets it to false.
        _isAppLockEnabled.value = isAppLockEnabledForUser(userId)
    }

    fun isAppLockSetupDoneForUser(userId: String? = null): Boolean {
        // An unset key reads as false, so a user with nothing recorded counts as not done.
        val uid = userId?.takeIf { it.isNotBlank() } ?: currentUser.value?.id?.takeIf { it.isNotBlank() } ?: return false
        return prefs.getBoolean("app_lock_setup_done_$uid", false)
    }

    fun setAppLockSetupDoneForUser(userId: String? = null, done: Boolean) {
        val uid = userId?.takeIf { it.isNotBlank() } ?: currentUser.value?.id?.takeIf { it.isNotBlank() } ?: return
        prefs.edit().putBoolean("app_lock_setup_done_$uid", done).apply()
    }

    enum class AuthStatus { CHECKING, AUTHENTICATED, UNAUTHENTICATED, NETWORK_ERROR }

    /**
     * Maps each SessionState case to the enum entry of the same name, dropping any user the state
     * carries.
     */
    fun getAuthStatus(): AuthStatus = when (_sessionState.value) {
        is SessionState.CHECKING -> AuthStatus.CHECKING
        is SessionState.AUTHENTICATED -> AuthStatus.AUTHENTICATED
        is SessionState.UNAUTHENTICATED -> AuthStatus.UNAUTHENTICATED
        is SessionState.NETWORK_ERROR -> AuthStatus.NETWORK_ERROR
    }

    /**
     * Only key is stored; label is display text, so labels can change freely, but renaming a key
     * makes earlier saved choices fall back to LIGHT.
     */
    enum class AppTheme(val key: String, val label: String) {
        LIGHT("LIGHT", "Light (Default)"),
        DARK("DARK", "Dark Mode"),
        SYSTEM("SYSTEM", "System Default")
    }

    /**
     * Initialised at construction from prefs, which is already set by this point in declaration
     * order.
     */
    private val _themePreference = MutableStateFlow(getSavedTheme())
    val themePreference: StateFlow<AppTheme> = _themePreference.asStateFlow()

    fun getSavedTheme(): AppTheme {
        // An absent or unknown stored key falls back to LIGHT; for example, a stored "BLUE"
        // matches no entry and yields LIGHT.
        val key = prefs.getString(KEY_APP_THEME, AppTheme.LIGHT.key) ?: AppTheme.LIGHT.key
        return AppTheme.entries.find { it.key == key } ?: AppTheme.LIGHT
    }

    fun saveThemePreference(theme: AppTheme) {
        // apply() writes to disk asynchronously while the flow changes at once, so observers see
        // the new theme before it is persisted.
        prefs.edit().putString(KEY_APP_THEME, theme.key).apply()
        _themePreference.value = theme
    }

    fun isIntroVideoCompleted(): Boolean {
        return prefs.getBoolean(KEY_INTRO_VIDEO_COMPLETED, false)
    }

    fun markIntroVideoCompleted() {
        // clearSession does not remove this key, so the flag stays set across sign-outs.
        prefs.edit().putBoolean(KEY_INTRO_VIDEO_COMPLETED, true).apply()
    }

    data class PendingCashfreePayment(
        val orderId: String,
        val jobToken: String,
        val amount: Double,
        val timestamp: Long
    )

    data class PendingWalletRecharge(
        val orderId: String,
        val payAmount: Double,
        val bonusAmount: Double,
        val timestamp: Long
    )

    /**
     * Only one pending Cashfree payment is kept; saving again overwrites all four fields of the
     * previous one.
     */
    fun savePendingCashfreePayment(orderId: String, jobToken: String, amount: Double) {
        /**
         * The amount is stored as its toString text (149.5 becomes "149.5") and parsed back on
         * read; the timestamp is the save time in epoch milliseconds.
         */
        prefs.edit()
            .putString(KEY_PENDING_CASHFREE_ORDER_ID, orderId)
            .putString(KEY_PENDING_CASHFREE_JOB_TOKEN, jobToken)
            .putString(KEY_PENDING_CASHFREE_AMOUNT, amount.toString())
            .putLong(KEY_PENDING_CASHFREE_TIMESTAMP, System.currentTimeMillis())
            .apply()
    }

    fun getPendingCashfreePayment(): PendingCashfreePayment? {
        // Both the order ID and the job token must be present, or the whole record reads as null.
        val orderId = prefs.getString(KEY_PENDING_CASHFREE_ORDER_ID, null) ?: return null
        val jobToken = prefs.getString(KEY_PENDING_CASHFREE_JOB_TOKEN, null) ?: return null
        // A missing or unparseable amount becomes 0.0 rather than null, and a missing timestamp
        // becomes 0.
        val amount = prefs.getString(KEY_PENDING_CASHFREE_AMOUNT, null)?.toDoubleOrNull() ?: 0.0
        val timestamp = prefs.getLong(KEY_PENDING_CASHFREE_TIMESTAMP, 0L)
        return PendingCashfreePayment(orderId, jobToken, amount, timestamp)
    }

    fun clearPendingCashfreePayment() {
        prefs.edit()
            .remove(KEY_PENDING_CASHFREE_ORDER_ID)
            .remove(KEY_PENDING_CASHFREE_JOB_TOKEN)
            .remove(KEY_PENDING_CASHFREE_AMOUNT)
            .remove(KEY_PENDING_CASHFREE_TIMESTAMP)
            .apply()
    }

    /**
     * Only one pending recharge is kept; saving again overwrites all four fields.
     */
    fun savePendingWalletRecharge(orderId: String, payAmount: Double, bonusAmount: Double) {
        prefs.edit()
            .putString(KEY_PENDING_RECHARGE_ORDER_ID, orderId)
            .putString(KEY_PENDING_RECHARGE_PAY_AMOUNT, payAmount.toString())
            .putString(KEY_PENDING_RECHARGE_BONUS_AMOUNT, bonusAmount.toString())
            .putLong(KEY_PENDING_RECHARGE_TIMESTAMP, System.currentTimeMillis())
            .apply()
    }

    fun getPendingWalletRecharge(): PendingWalletRecharge? {
        // Only the order ID is required; a missing or unparseable pay or bonus amount reads as
        // 0.0.
        val orderId = prefs.getString(KEY_PENDING_RECHARGE_ORDER_ID, null) ?: return null
        val payAmount = prefs.getString(KEY_PENDING_RECHARGE_PAY_AMOUNT, null)?.toDoubleOrNull() ?: 0.0
        val bonusAmount = prefs.getString(KEY_PENDING_RECHARGE_BONUS_AMOUNT, null)?.toDoubleOrNull() ?: 0.0
        val timestamp = prefs.getLong(KEY_PENDING_RECHARGE_TIMESTAMP, 0L)
        return PendingWalletRecharge(orderId, payAmount, bonusAmount, timestamp)
    }

    fun clearPendingWalletRecharge() {
        prefs.edit()
            .remove(KEY_PENDING_RECHARGE_ORDER_ID)
            .remove(KEY_PENDING_RECHARGE_PAY_AMOUNT)
            .remove(KEY_PENDING_RECHARGE_BONUS_AMOUNT)
            .remove(KEY_PENDING_RECHARGE_TIMESTAMP)
            .apply()
    }

    /**
     * Returns true if a saved user ID is present and the logged-in flag is set.
     */
    fun hasSavedUser(): Boolean {
        val id = prefs.getString(KEY_USER_ID, null)
        val isExplicitLoggedIn = prefs.getBoolean(KEY_IS_LOGGED_IN, false)
        // A blank ID or an unset logged-in flag each count as no saved session.
        return !id.isNullOrBlank() && isExplicitLoggedIn
    }

    /**
     * Saves the user session to SharedPreferences and updates StateFlows.
     */
    fun saveSession(user: User) {
        // All fields go into one editor batch, so they are applied together.
        prefs.edit().apply {
            putString(KEY_USER_ID, user.id)
            putString(KEY_USER_UUID, user.uuid)
            putString(KEY_USER_NAME, user.name)
            putString(KEY_USER_MOBILE, user.mobile)
            putString(KEY_USER_EMAIL, user.email)
            putBoolean(KEY_IS_EMAIL_VERIFIED, user.isEmailVerified)
            putBoolean(KEY_IS_STUDENT_VERIFIED, user.isStudentVerified)
            putString(KEY_COLLEGE_EMAIL, user.collegeEmail)
            putString(KEY_ENROLLMENT_NO, user.enrollmentNumber)
            putBoolean(KEY_HAS_CLAIMED_BONUS, user.hasClaimedBonus)
            // Stored as true only when the value equals true; any other value saves as false.
            putBoolean(KEY_BONUS_CLAIMED, user.bonusClaimed == true)
            putString(KEY_COLLEGE_NAME, user.collegeName)
            putBoolean(KEY_IS_LOGGED_IN, true)
            putLong(KEY_LAST_SYNC_TIME, System.currentTimeMillis())
            apply()
        }
        // The user and login flag change before sessionState, so a collector reacting to
        // AUTHENTICATED already finds currentUser set.
        _currentUser.value = user
        _isLoggedIn.value = true
        _sessionState.value = SessionState.AUTHENTICATED(user)
    }

    /**
     * The server session itself rides on the auth cookie and the app keeps no token of its own, so
     * the saved user ID stands in for it. Null when no session is saved.
     */
    fun getSessionToken(): String? = if (hasSavedUser()) prefs.getString(KEY_USER_ID, null) else null

    // No sign-in path in the app writes these two keys, so both read false until one does;
    // clearSession resets them with the rest.
    fun isDemoMode(): Boolean = prefs.getBoolean(KEY_DEMO_MODE, false)

    fun isLoginMethodAppCallback(): Boolean = prefs.getBoolean(KEY_LOGIN_METHOD_APP_CALLBACK, false)

    /**
     * Sets the session state.
     */
    fun setSessionState(state: SessionState) {
        // Changes only the in-memory flows and writes nothing to prefs, so the state set here is
        // not restored on the next construction.
        _sessionState.value = state
        when (state) {
            is SessionState.AUTHENTICATED -> {
                _currentUser.value = state.user
                _isLoggedIn.value = true
            }
            is SessionState.UNAUTHENTICATED -> {
                // currentUser and the stored keys stay as they are; clearSession is what removes
                // them.
                _isLoggedIn.value = false
            }
            is SessionState.CHECKING -> Unit
            is SessionState.NETWORK_ERROR -> {
                val cached = state.cachedUser
                // Without a cached user, currentUser and isLoggedIn keep their previous values.
                if (cached != null) {
                    _currentUser.value = cached
                    _isLoggedIn.value = true
                }
            }
        }
    }

    /**
     * Clears the session after it has expired.
     */
    fun handleSessionExpired(cookieJar: PersistentCookieJar? = null) {
        clearSession(cookieJar)
    }

    /**
     * Updates the session when the student completes college email verification.
     */
    fun updateStudentVerification(enrollmentNumber: String, collegeEmail: String, bonusClaimed: Boolean) {
        // Falls back to the stored user when the flow holds none, and does nothing when neither
        // exists.
        val current = _currentUser.value ?: loadUserFromPrefs() ?: return
        val updatedUser = current.copy(
            isStudentVerified = true,
            collegeEmail = collegeEmail,
            enrollmentNumber = enrollmentNumber,
            hasClaimedBonus = bonusClaimed,
            bonusClaimed = bonusClaimed
        )
        // saveSession persists the copy and also marks the session AUTHENTICATED and logged in,
        // whatever the state was before.
        saveSession(updatedUser)
    }

    /**
     * Reads prefs again only when the flow holds null.
     */
    fun getCachedUser(): User? = _currentUser.value ?: loadUserFromPrefs()

    private fun loadUserFromPrefs(): User? {
        // Only a missing ID yields null; a blank ID still builds a user, and absent fields take
        // defaults such as the name "User" and empty mobile and email.
        val id = prefs.getString(KEY_USER_ID, null) ?: return null
        return User(
            id = id,
            uuid = prefs.getString(KEY_USER_UUID, null),
            name = prefs.getString(KEY_USER_NAME, "User") ?: "User",
            mobile = prefs.getString(KEY_USER_MOBILE, "") ?: "",
            email = prefs.getString(KEY_USER_EMAIL, "") ?: "",
            isEmailVerified = prefs.getBoolean(KEY_IS_EMAIL_VERIFIED, false),
            isStudentVerified = prefs.getBoolean(KEY_IS_STUDENT_VERIFIED, false),
            collegeEmail = prefs.getString(KEY_COLLEGE_EMAIL, null),
            enrollmentNumber = prefs.getString(KEY_ENROLLMENT_NO, null),
            hasClaimedBonus = prefs.getBoolean(KEY_HAS_CLAIMED_BONUS, false),
            bonusClaimed = prefs.getBoolean(KEY_BONUS_CLAIMED, false),
            collegeName = prefs.getString(KEY_COLLEGE_NAME, null)
        )
    }

    fun clearSession(cookieJar: PersistentCookieJar? = null) {
        // Only the signed-in user's keys go; theme, intro flag, pending payments and the per-user
        // app-lock flags stay, so a payment can still be recovered after signing in again.
        prefs.edit().apply {
            // These removals run inside Kotlin's apply scope; the editor's own apply() after the
            // closing brace is what writes them, and without it every key would stay.
            listOf(
                KEY_USER_ID, KEY_USER_UUID, KEY_USER_NAME, KEY_USER_MOBILE, KEY_USER_EMAIL,
                KEY_IS_EMAIL_VERIFIED, KEY_IS_STUDENT_VERIFIED, KEY_COLLEGE_EMAIL, KEY_ENROLLMENT_NO,
                KEY_HAS_CLAIMED_BONUS, KEY_BONUS_CLAIMED, KEY_COLLEGE_NAME, KEY_IS_LOGGED_IN,
                KEY_DEMO_MODE, KEY_LOGIN_METHOD_APP_CALLBACK, KEY_LAST_SYNC_TIME
            ).forEach { remove(it) }
        }.apply()
        _csrfToken = null
        // The jar is optional; when none is passed, its cookies are left untouched by this call.
        cookieJar?.clear()
        _currentUser.value = null
        _isLoggedIn.value = false
        // sessionState changes last, after the user and the login flag have been cleared.
        _sessionState.value = SessionState.UNAUTHENTICATED
    }

    /**
     * Changing any of these strings makes values saved under the old key unreadable, since reads
     * then fall back to their defaults. The per-user app-lock keys are built inline from a prefix
     * and the user ID instead.
     */
    companion object {
        private const val KEY_USER_ID = "user_id"
        private const val KEY_USER_UUID = "user_uuid"
        private const val KEY_USER_NAME = "user_name"
        private const val KEY_USER_MOBILE = "user_mobile"
        private const val KEY_USER_EMAIL = "user_email"
        private const val KEY_IS_EMAIL_VERIFIED = "is_email_verified"
        private const val KEY_IS_STUDENT_VERIFIED = "is_student_verified"
        private const val KEY_COLLEGE_EMAIL = "college_email"
        private const val KEY_ENROLLMENT_NO = "enrollment_number"
        private const val KEY_HAS_CLAIMED_BONUS = "has_claimed_bonus"
        private const val KEY_BONUS_CLAIMED = "bonus_claimed"
        private const val KEY_COLLEGE_NAME = "college_name"
        private const val KEY_IS_LOGGED_IN = "is_logged_in"
        private const val KEY_DEMO_MODE = "demo_mode"
        private const val KEY_LOGIN_METHOD_APP_CALLBACK = "login_method_app_callback"
        private const val KEY_LAST_SYNC_TIME = "last_sync_time"
        private const val KEY_APP_THEME = "app_theme"
        private const val KEY_INTRO_VIDEO_COMPLETED = "intro_video_completed"
        private const val KEY_PENDING_CASHFREE_ORDER_ID = "pending_cashfree_order_id"
        private const val KEY_PENDING_CASHFREE_JOB_TOKEN = "pending_cashfree_job_token"
        private const val KEY_PENDING_CASHFREE_AMOUNT = "pending_cashfree_amount"
        private const val KEY_PENDING_CASHFREE_TIMESTAMP = "pending_cashfree_timestamp"
        private const val KEY_PENDING_RECHARGE_ORDER_ID = "pending_recharge_order_id"
        private const val KEY_PENDING_RECHARGE_PAY_AMOUNT = "pending_recharge_pay_amount"
        private const val KEY_PENDING_RECHARGE_BONUS_AMOUNT = "pending_recharge_bonus_amount"
        private const val KEY_PENDING_RECHARGE_TIMESTAMP = "pending_recharge_timestamp"
    }
}
