/*
 * Shows a non-cancelable alert with one button and forwards the button press to a single
 * registered callback. Callers share one instance from instance(). The callback is read when the
 * button is tapped, so setting it after showMessage still affects an open dialog.
 */
package com.miletro.android

import android.content.Context
import androidx.appcompat.app.AlertDialog

class NativeMessageBox  {
    private var buttonClickCallback: ButtonClickCallback? = null


    interface ButtonClickCallback {
        fun onClick()
    }

    fun setButtonClickCallback(buttonClickCallback: ButtonClickCallback?) {
        this.buttonClickCallback = buttonClickCallback
    }

    fun showMessage(context: Context, title: String, message: String, buttonTitle: String) {
        // With setCancelable(false), back presses and outside taps cannot dismiss the dialog, so
        // the button is the only way to close it.
        AlertDialog.Builder(context, android.R.style.Theme_Material_Dialog_Alert)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton(buttonTitle) { _, _ ->
                buttonClickCallback?.onClick()
            }
            .setCancelable(false)
            .show()
    }

    companion object {
        private var instance: NativeMessageBox? = null

        @JvmStatic
        fun instance(): NativeMessageBox {
            instance = instance ?: NativeMessageBox()
            return instance!!
        }
    }



}
