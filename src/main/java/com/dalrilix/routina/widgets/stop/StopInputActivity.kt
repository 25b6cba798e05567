/*
 * Shows a small note form opened from the STOP widget and sends the trimmed note through
 * QuickApiClient.saveStopNote in a coroutine tied to the activity's lifecycle. Cancel or an empty
 * note just closes the screen. If no device token is stored, the screen closes with a
 * link-the-device toast before anything is sent. After sending, each QuickResult case picks a
 * toast and decides whether to close, so a failed save leaves the text in place for another try.
 */
package com.dalrilix.routina.widgets.stop

import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.dalrilix.routina.R
import com.dalrilix.routina.device.DeviceTokenStore
import com.dalrilix.routina.net.QuickApiClient
import com.dalrilix.routina.net.QuickResult
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Modal EditText for the STOP widget: lets the user type a short note and
 * saves it through the quick API, reporting the outcome with a toast.
 */
class StopInputActivity : AppCompatActivity() {

    /** The save request in flight, if any: a second tap on Save meanwhile sends nothing. */
    private var saving: Job? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_stop_input)

        val input = findViewById<EditText>(R.id.stopInputText)
        findViewById<Button>(R.id.stopInputCancel).setOnClickListener { finish() }
        findViewById<Button>(R.id.stopInputSave).setOnClickListener {
            // Null text becomes an empty string, and trimming makes a note of only spaces count as
            // empty.
            val text = input.text?.toString()?.trim().orEmpty()
            // An empty note is treated as cancel.
            if (text.isEmpty()) {
                finish()
                return@setOnClickListener
            }
            save(text)
        }
    }

    /** Unauthorized clears the store and finishes with the standard message. */
    private fun save(text: String) {
        // While the earlier launch is still running, this returns without sending a second
        // request; once that launch completes, Save works again.
        if (saving?.isActive == true) return
        // With no stored token, the user is sent back to the app and no request is made.
        if (!DeviceTokenStore.hasToken(this)) {
            Toast.makeText(this, "open Routina to link this device first", Toast.LENGTH_LONG).show()
            finish()
            return
        }
        // lifecycleScope cancels this coroutine when the activity is destroyed, so no toast or
        // finish runs after that.
        saving = lifecycleScope.launch {
            when (QuickApiClient.saveStopNote(this@StopInputActivity, text)) {
                is QuickResult.Success -> {
                    Toast.makeText(this@StopInputActivity, "set down.", Toast.LENGTH_SHORT).show()
                    finish()
                }
                is QuickResult.Unauthorized -> {
                    // Only this case clears the stored token. LoggedOut and ScopeMissing show the
                    // same message but leave the token as it is.
                    DeviceTokenStore.clear(this@StopInputActivity)
                    Toast.makeText(
                        this@StopInputActivity,
                        "open Routina to link this device first",
                        Toast.LENGTH_LONG
                    ).show()
                    finish()
                }
                // Offline keeps the typed note on screen.
                is QuickResult.Offline -> Toast.makeText(
                    this@StopInputActivity,
                    "no connection - not saved, try again",
                    Toast.LENGTH_LONG
                ).show()
                is QuickResult.LoggedOut -> {
                    Toast.makeText(
                        this@StopInputActivity,
                        "open Routina to link this device first",
                        Toast.LENGTH_LONG
                    ).show()
                    finish()
                }
                is QuickResult.ScopeMissing -> {
                    Toast.makeText(
                        this@StopInputActivity,
                        "open Routina to link this device first",
                        Toast.LENGTH_LONG
                    ).show()
                    finish()
                }
                is QuickResult.Error -> Toast.makeText(
                    this@StopInputActivity,
                    "couldn't save - try again",
                    Toast.LENGTH_LONG
                ).show()
            }
        }
    }
}
