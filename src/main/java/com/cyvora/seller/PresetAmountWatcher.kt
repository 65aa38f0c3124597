/*
 * Text watcher that re-runs updatePresetHighlight with its input, buttons and amounts after every
 * edit of the amount field.
 */
package com.cyvora.seller

class PresetAmountWatcher(
        private val topupAmountInput: com.google.android.material.textfield.TextInputEditText,
        private val presetButtons: List<com.google.android.material.button.MaterialButton>,
        private val presetAmounts: List<Double>
    ) : android.text.TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        /**
         * Only the after-edit callback acts, so the highlight sees the final text, including text
         * set in code.
         */
        override fun afterTextChanged(s: android.text.Editable?) {
            updatePresetHighlight(topupAmountInput, presetButtons, presetAmounts)
        }
    }
