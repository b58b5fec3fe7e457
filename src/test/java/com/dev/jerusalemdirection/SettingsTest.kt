/*
 * Opens settings from the toolbar menu on top of MainFragment, then checks each preference. There
 * is the version summary, the two line-type checkboxes (exactly one stays checked), the bug report
 * mail, and the two-step like dialog. That dialog leads to the store page, a feedback mail, or
 * nothing.
 */
package com.dev.jerusalemdirection

import android.content.ComponentName
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.ResolveInfo
import android.net.Uri

import androidx.appcompat.app.AlertDialog
import androidx.preference.CheckBoxPreference

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper

class SettingsTest : HostTest() {
    private lateinit var activity: MainActivity
    private lateinit var settings: SettingsFragment

    @Before
    fun openSettings() {
        // Granted first, so the screen under settings is MainFragment and back can return to it.
        grantLocation()
        activity = start().get()
        shadowOf(activity).clickMenuItem(R.id.settings)
        ShadowLooper.idleMainLooper()
        settings = activity.supportFragmentManager.findFragmentById(R.id.container) as SettingsFragment
    }

    private fun click(key: String) {
        // performClick acts like a tap. Idling then runs any dialog or activity start it posts.
        settings.findPreference(key).performClick()
        ShadowLooper.idleMainLooper()
    }

    private fun check(key: String) = (settings.findPreference(key) as CheckBoxPreference).isChecked

    /**
     * Presses a button on the newest dialog, so calling this twice answers the like dialog and
     * then the dialog it opens.
     */
    private fun answer(button: Int) {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(button).performClick()
        ShadowLooper.idleMainLooper()
    }

    private fun startedEmail(): Intent {
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser carries the actual mail intent in EXTRA_INTENT, and this unwraps it.
        val email = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SENDTO, email.action)
        assertEquals("mailto", email.data!!.scheme)
        return email
    }

    @Test
    fun settingsShowVersionKeepOneLineChosenAndGiveTheTitleBack() {
        assertEquals(app.getString(R.string.settings), activity.supportActionBar!!.title)
        assertEquals("1.0", settings.findPreference("version").summary)

        // The sequence also shows that clicking the box already checked leaves it checked, so one
        // line type is always chosen.
        click("rl")
        assertTrue(check("rl"))
        click("gcl")
        assertTrue(check("gcl") && !check("rl"))
        // Preferencer reads the saved preferences, so this shows the choice was stored and not
        // only shown on screen.
        assertFalse(Preferencer(app).isRhumbLine())
        click("gcl")
        assertTrue(check("gcl"))
        click("rl")
        assertTrue(check("rl") && !check("gcl"))
        assertTrue(Preferencer(app).isRhumbLine())

        // Back pops the entry added when settings opened, bringing MainFragment back.
        activity.onBackPressed()
        ShadowLooper.idleMainLooper()
        assertEquals(app.getString(R.string.app_name), activity.supportActionBar!!.title)
        assertTrue(activity.supportFragmentManager.findFragmentById(R.id.container) is MainFragment)
    }

    @Test
    fun bugReportMailsTheDeviceAndVersion() {
        click("bug")
        val email = startedEmail()
        assertEquals("Jerusalem Direction " + app.getString(R.string.report_bug_title), email.getStringExtra(Intent.EXTRA_SUBJECT))
        val text = email.getStringExtra(Intent.EXTRA_TEXT)!!
        // The body must end with the version line, after the API level and device name.
        assertTrue(text.contains("Android API: ") && text.contains("Device name: ") && text.endsWith("App version: 1.0"))
    }

    @Test
    fun likeDialogOffersTheStoreOrFeedback() {
        val store = "market://details?id=" + app.packageName
        click("like")
        // Two yes answers lead to the store. With no store app able to open the market link, the
        // web page is opened instead.
        answer(AlertDialog.BUTTON_POSITIVE)
        answer(AlertDialog.BUTTON_POSITIVE)
        assertEquals(Uri.parse("https://play.google.com/store/apps/details?id=" + app.packageName),
                shadowOf(activity).nextStartedActivity.data)

        val play = ResolveInfo().apply {
            activityInfo = ActivityInfo().apply {
                name = "StoreActivity"
                packageName = "com.android.vending"
                applicationInfo = ApplicationInfo().apply { packageName = "com.android.vending" }
            }
        }
        // Once an app resolves the market intent, the same answers open it through the market
        // link, aimed at that app's activity.
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_VIEW, Uri.parse(store)), play)
        click("like")
        answer(AlertDialog.BUTTON_POSITIVE)
        answer(AlertDialog.BUTTON_POSITIVE)
        val market = shadowOf(activity).nextStartedActivity
        assertEquals(Uri.parse(store), market.data)
        assertEquals(ComponentName("com.android.vending", "StoreActivity"), market.component)

        click("like")
        // No, then yes, leads to a feedback mail in place of the store.
        answer(AlertDialog.BUTTON_NEGATIVE)
        answer(AlertDialog.BUTTON_POSITIVE)
        assertEquals("Jerusalem Direction " + app.getString(R.string.report_feedback_title),
                startedEmail().getStringExtra(Intent.EXTRA_SUBJECT))

        click("like")
        answer(AlertDialog.BUTTON_NEGATIVE)
        // No twice starts nothing.
        answer(AlertDialog.BUTTON_NEGATIVE)
        assertNull(shadowOf(activity).nextStartedActivity)
    }
}
