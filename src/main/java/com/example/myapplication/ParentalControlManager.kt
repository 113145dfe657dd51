/*
 * Gates adult content behind a four-digit PIN, but only on devices whose reseller ID is one of two
 * fixed values. Keyword checks on category names and titles decide what counts as adult. An
 * in-memory set of unlocked category IDs lets callers skip asking again during the session. The
 * PIN is kept in private shared preferences and can be changed locally by setPin or by markers in
 * a remote announcement string. promptPin shows a keypad dialog that reads the stored PIN only
 * when a check runs, and it never calls unlockCategory itself, so the caller's onCorrect must
 * record the unlock if the unlock should last.
 */
package com.example.myapplication

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.KeyEvent.ACTION_DOWN
import android.view.KeyEvent.KEYCODE_0
import android.view.KeyEvent.KEYCODE_1
import android.view.KeyEvent.KEYCODE_2
import android.view.KeyEvent.KEYCODE_3
import android.view.KeyEvent.KEYCODE_4
import android.view.KeyEvent.KEYCODE_5
import android.view.KeyEvent.KEYCODE_6
import android.view.KeyEvent.KEYCODE_7
import android.view.KeyEvent.KEYCODE_8
import android.view.KeyEvent.KEYCODE_9
import android.view.KeyEvent.KEYCODE_BACK
import android.view.KeyEvent.KEYCODE_DEL
import android.view.KeyEvent.KEYCODE_ENTER
import android.view.KeyEvent.KEYCODE_NUMPAD_0
import android.view.KeyEvent.KEYCODE_NUMPAD_1
import android.view.KeyEvent.KEYCODE_NUMPAD_2
import android.view.KeyEvent.KEYCODE_NUMPAD_3
import android.view.KeyEvent.KEYCODE_NUMPAD_4
import android.view.KeyEvent.KEYCODE_NUMPAD_5
import android.view.KeyEvent.KEYCODE_NUMPAD_6
import android.view.KeyEvent.KEYCODE_NUMPAD_7
import android.view.KeyEvent.KEYCODE_NUMPAD_8
import android.view.KeyEvent.KEYCODE_NUMPAD_9
import android.view.KeyEvent.KEYCODE_NUMPAD_ENTER
import android.view.LayoutInflater
import android.view.View
import android.view.Window
import android.widget.Button
import android.widget.TextView
import java.util.concurrent.ConcurrentHashMap

object ParentalControlManager {

    private const val TAG = "ParentalControl"
    private const val PREFS_NAME = "parental_control_prefs"
    private const val KEY_PIN = "parental_pin"
    /**
     * Public fallback PIN: getPin returns it whenever nothing usable is stored.
     */
    const val DEFAULT_PIN = "0000"

    // Set of unlocked category IDs for this session
    private val unlockedCategoryIds = ConcurrentHashMap.newKeySet<String>()

    /**
     * The reseller ID is trimmed and lowercased first, so case and surrounding spaces don't
     * matter; any other ID turns the feature off, and applyRemoteReset also exits early through
     * this check.
     */
    fun isParentalControlEnabled(context: Context): Boolean {
        val rid = RemotePanelManager.getResellerId(context).trim().lowercase()
        return rid == "master" || rid == "eagle_tv"
    }

    /**
     * Falls back to DEFAULT_PIN when the key is absent or the stored value trims to empty;
     * otherwise the value is returned trimmed but not checked again for the four-digit format.
     */
    fun getPin(context: Context): String {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        return prefs.getString(KEY_PIN, DEFAULT_PIN)?.trim()?.takeIf { it.isNotEmpty() } ?: DEFAULT_PIN
    }

    /**
     * Only exactly four digits 0-9 after trimming are stored, so " 1234 " is saved as "1234" while
     * "12345" or "12a4" is dropped; nothing is returned, so the caller cannot tell which happened.
     */
    fun setPin(context: Context, newPin: String) {
        val cleanPin = newPin.trim()
        if (cleanPin.matches(Regex("^\\d{4}$"))) {
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            prefs.edit().putString(KEY_PIN, cleanPin).apply()
            Log.d(TAG, "Novo PIN parental configurado com sucesso.")
        }
    }

    /**
     * Null or blank names are never adult. NFD decomposition plus removal of combining marks lets
     * accented spellings hit the plain keywords.
     */
    fun isAdultCategory(categoryName: String?): Boolean {
        if (categoryName.isNullOrBlank()) return false
        val lowercase = categoryName.lowercase()
        
        // Normalizar e retirar acentos (Ex: "Erótico/Adulto" -> "erotico/adulto")
        val normalized = java.text.Normalizer.normalize(lowercase, java.text.Normalizer.Form.NFD)
            .replace(Regex("\\p{InCombiningDiacriticalMarks}+"), "")
            .trim()
            
        // Padrões estritos
        if (normalized.contains("+18") || normalized.contains("18+") || normalized.contains("xxx")) {
            // These three substrings match anywhere in the text, with no word-boundary check.
            return true
        }
        
        // Verificar se tem palavras exatas e não pedaços inseridos
        val strictKeywords = Regex("(?:\\b|_)(adulto|adultos|adult|erotico|erotica|eroticos|eroticas|porno|porn|playboy|venus|sextreme|redlight|hustler|brazzers|penthouse|for adult|para adultos)(?:\\b|_)")
        
        // Each keyword must have a word boundary or an underscore on both sides. "canal adult hd"
        // and "filmes_porno" match, but "adulthood" does not, because "h" follows "adult".
        return strictKeywords.containsMatchIn(normalized)
    }

    /**
     * The category is checked first. The title is then tested with a shorter list that lacks
     * "adult", several plural forms and the two-word phrases, so a title like "Adult Swim" alone
     * is not flagged.
     */
    fun isAdultContent(categoryName: String?, title: String? = null): Boolean {
        if (isAdultCategory(categoryName)) return true
        if (title.isNullOrBlank()) return false
        
        val lowercase = title.lowercase()
        val normalized = java.text.Normalizer.normalize(lowercase, java.text.Normalizer.Form.NFD)
            .replace(Regex("\\p{InCombiningDiacriticalMarks}+"), "")
            .trim()
            
        if (normalized.contains("+18") || normalized.contains("18+") || normalized.contains("xxx")) {
            return true
        }
        
        // Palavras-chave de filtro para o título
        val titleKeywords = Regex("(?:\\b|_)(adulto|adultos|erotico|erotica|porno|porn|playboy|venus|sextreme|redlight|hustler|brazzers|penthouse)(?:\\b|_)")
        return titleKeywords.containsMatchIn(normalized)
    }

    /**
     * Unlock state lives only in memory, so every category is locked again when the process
     * restarts or clearUnlocked runs; adding an ID twice changes nothing.
     */
    fun isCategoryUnlocked(categoryId: String): Boolean {
        return unlockedCategoryIds.contains(categoryId)
    }

    fun unlockCategory(categoryId: String) {
        unlockedCategoryIds.add(categoryId)
    }

    fun clearUnlocked() {
        unlockedCategoryIds.clear()
    }

    /**
     * Returns true only if at least one marker of the form "||PARENTAL_RESET:targets=pin||" both
     * targets this device and carries a valid PIN.
     */
    fun applyRemoteReset(context: Context, rawAnnouncement: String?): Boolean {
        if (rawAnnouncement.isNullOrBlank()) return false

        if (!isParentalControlEnabled(context)) return false

        // This pre-check is case-sensitive even though the regex below ignores case, so the marker
        // has to appear in uppercase at least once before any marker is parsed.
        if (!rawAnnouncement.contains("||PARENTAL_RESET:")) return false

        val myDevId = RemotePanelManager.getDeviceId(context).lowercase()
        // Colons and dashes are removed, so a MAC of "AA:BB-CC" is compared as "aabbcc".
        val myMac = RemotePanelManager.getDeviceMac(context).replace(":", "").replace("-", "").lowercase()
        val loginPrefs = context.getSharedPreferences("iptv_login_prefs", Context.MODE_PRIVATE)
        val myUser = loginPrefs.getString("SAVED_USER", "")?.trim()?.lowercase() ?: ""

        // Both groups are lazy: the target list stops at the first "=", and the PIN stops at the
        // next "||".
        val regex = Regex("\\|\\|PARENTAL_RESET:(.*?)=(.*?)\\|\\|", RegexOption.IGNORE_CASE)
        val matches = regex.findAll(rawAnnouncement)
        
        var updated = false
        for (m in matches) {
            val targetRaw = m.groupValues[1].trim().lowercase()
            val newPin = m.groupValues[2].trim()
            
            // Validar se o PIN enviado é de 4 números
            if (!newPin.matches(Regex("^\\d{4}$"))) continue
            
            // Verificar se o alvo inclui este dispositivo
            val targets = targetRaw.split(",", "|", ";").map { it.trim().lowercase() }.filter { it.isNotBlank() }
            var matchesMe = false
            
            // An empty target list, as in "||PARENTAL_RESET:=1234||", applies the PIN to every
            // device.
            if (targets.isEmpty()) {
                matchesMe = true // Aplicar a todos
            } else {
                for (t in targets) {
                    if (t == "all" || t == "todos" || t == "master" || t == "eagle_tv") {
                        matchesMe = true
                        break
                    }
                    // Matching uses equality or containment in either direction, so device ID
                    // "tv01" matches both the target "tv01x" and the target "01".
                    if (myDevId.isNotEmpty() && (t == myDevId || t.contains(myDevId) || myDevId.contains(t))) {
                        matchesMe = true
                        break
                    }
                    if (myMac.isNotEmpty() && (t == myMac || t.contains(myMac) || myMac.contains(t))) {
                        matchesMe = true
                        break
                    }
                    if (myUser.isNotEmpty() && (t == myUser || t.contains(myUser) || myUser.contains(t))) {
                        matchesMe = true
                        break
                    }
                }
            }
            
            // When several markers match, each one calls setPin in turn, so the last valid match
            // is the one left stored.
            if (matchesMe) {
                setPin(context, newPin)
                updated = true
                Log.i(TAG, "PIN Parental atualizado remotamente para '$newPin' (target: $targetRaw)")
            }
        }
        
        return updated
    }

    fun promptPin(
        activity: Activity,
        categoryName: String,
        onCorrect: () -> Unit,
        onCancel: (() -> Unit)? = null
    ) {
        // Returns without calling either callback if the activity can no longer host a dialog.
        if (activity.isFinishing || activity.isDestroyed) return

        val dialog = Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        val inflater = LayoutInflater.from(activity)
        val view = inflater.inflate(R.layout.dialog_parental_pin, null)
        dialog.setContentView(view)
        
        // Fundo transparente
        dialog.window?.setBackgroundDrawable(android.graphics.drawable.ColorDrawable(android.graphics.Color.TRANSPARENT))
        // Touching outside the dialog does nothing; only the Back key or the Cancel button closes
        // it without a correct PIN.
        dialog.setCanceledOnTouchOutside(false)

        val tvSubtitle = view.findViewById<TextView>(R.id.tvPinDialogSubtitle)
        val tvError = view.findViewById<TextView>(R.id.tvPinError)
        val dot1 = view.findViewById<View>(R.id.pinDot1)
        val dot2 = view.findViewById<View>(R.id.pinDot2)
        val dot3 = view.findViewById<View>(R.id.pinDot3)
        val dot4 = view.findViewById<View>(R.id.pinDot4)
        val dots = listOf(dot1, dot2, dot3, dot4)
        
        val btnCancel = view.findViewById<Button>(R.id.btnPinCancel)
        val btnDel = view.findViewById<Button>(R.id.btnPinDel)
        val btnOk = view.findViewById<Button>(R.id.btnPinOk)

        val numButtons = mapOf(
            R.id.btnPin0 to "0",
            R.id.btnPin1 to "1",
            R.id.btnPin2 to "2",
            R.id.btnPin3 to "3",
            R.id.btnPin4 to "4",
            R.id.btnPin5 to "5",
            R.id.btnPin6 to "6",
            R.id.btnPin7 to "7",
            R.id.btnPin8 to "8",
            R.id.btnPin9 to "9"
        )

        // A blank category name is shown with a generic label instead.
        val displayName = if (categoryName.isNotBlank()) categoryName else "Conteúdo Adulto"
        tvSubtitle.text = "Introduz o PIN para aceder a:\n$displayName"

        // Shared by the local functions and listeners below; it never holds more than four
        // characters.
        val currentInput = StringBuilder()

        // Fills the first N dots, where N is the current input length, and empties the rest.
        fun updateDots() {
            val len = currentInput.length
            for (i in 0 until 4) {
                if (i < len) {
                    dots[i].setBackgroundResource(R.drawable.bg_pin_dot_filled)
                } else {
                    dots[i].setBackgroundResource(R.drawable.bg_pin_dot_empty)
                }
            }
        }

        fun checkPin() {
            // The PIN is read from preferences at check time, so a remote reset made while the
            // dialog is open takes effect on the next attempt.
            val correctPin = getPin(activity)
            if (currentInput.toString() == correctPin) {
                dialog.dismiss()
                onCorrect()
            } else {
                tvError.visibility = View.VISIBLE
                tvError.text = "Código PIN incorreto!"
                // A wrong PIN clears the input, and the error text is hidden after 3000 ms only if
                // the dialog is still showing.
                currentInput.clear()
                updateDots()
                
                // Ocultar erro após alguns segundos
                Handler(Looper.getMainLooper()).postDelayed({
                    if (dialog.isShowing) {
                        tvError.visibility = View.GONE
                    }
                }, 3000)
            }
        }

        fun appendDigit(d: String) {
            // Digits after the fourth are ignored. When the fourth digit arrives, the check waits
            // 120 ms so the last dot is drawn first. The check runs only if the length is still
            // four, so a delete during that wait stops it.
            if (currentInput.length < 4) {
                currentInput.append(d)
                tvError.visibility = View.GONE
                updateDots()
                
                if (currentInput.length == 4) {
                    Handler(Looper.getMainLooper()).postDelayed({
                        if (dialog.isShowing && currentInput.length == 4) {
                            checkPin()
                        }
                    }, 120)
                }
            }
        }

        fun deleteDigit() {
            if (currentInput.isNotEmpty()) {
                currentInput.deleteCharAt(currentInput.length - 1)
                tvError.visibility = View.GONE
                updateDots()
            }
        }

        // Buttons missing from the layout are skipped because of the safe call.
        numButtons.forEach { (id, digit) ->
            view.findViewById<Button>(id)?.setOnClickListener {
                appendDigit(digit)
            }
        }

        btnDel?.setOnClickListener { deleteDigit() }
        
        btnOk?.setOnClickListener {
            if (currentInput.length == 4) {
                checkPin()
            } else {
                tvError.visibility = View.VISIBLE
                tvError.text = "Introduz os 4 dígitos."
            }
        }
        
        // dismiss() does not fire the cancel listener, so onCancel runs only once here.
        btnCancel?.setOnClickListener {
            dialog.dismiss()
            onCancel?.invoke()
        }

        // Runs onCancel when the dialog itself is cancelled, which the Cancel button and the Back
        // branch below avoid by calling dismiss().
        dialog.setOnCancelListener {
            onCancel?.invoke()
        }

        // Handles digits from the keyboard or a remote. Enter with fewer than four digits falls
        // through to false and shows no message, unlike the OK button.
        dialog.setOnKeyListener { _, keyCode, event ->
            if (event.action == ACTION_DOWN) {
                when (keyCode) {
                    KEYCODE_0, KEYCODE_NUMPAD_0 -> { appendDigit("0"); return@setOnKeyListener true }
                    KEYCODE_1, KEYCODE_NUMPAD_1 -> { appendDigit("1"); return@setOnKeyListener true }
                    KEYCODE_2, KEYCODE_NUMPAD_2 -> { appendDigit("2"); return@setOnKeyListener true }
                    KEYCODE_3, KEYCODE_NUMPAD_3 -> { appendDigit("3"); return@setOnKeyListener true }
                    KEYCODE_4, KEYCODE_NUMPAD_4 -> { appendDigit("4"); return@setOnKeyListener true }
                    KEYCODE_5, KEYCODE_NUMPAD_5 -> { appendDigit("5"); return@setOnKeyListener true }
                    KEYCODE_6, KEYCODE_NUMPAD_6 -> { appendDigit("6"); return@setOnKeyListener true }
                    KEYCODE_7, KEYCODE_NUMPAD_7 -> { appendDigit("7"); return@setOnKeyListener true }
                    KEYCODE_8, KEYCODE_NUMPAD_8 -> { appendDigit("8"); return@setOnKeyListener true }
                    KEYCODE_9, KEYCODE_NUMPAD_9 -> { appendDigit("9"); return@setOnKeyListener true }
                    KEYCODE_DEL -> { deleteDigit(); return@setOnKeyListener true }
                    KEYCODE_ENTER, KEYCODE_NUMPAD_ENTER -> {
                        if (currentInput.length == 4) { checkPin(); return@setOnKeyListener true }
                    }
                    KEYCODE_BACK -> {
                        dialog.dismiss()
                        onCancel?.invoke()
                        return@setOnKeyListener true
                    }
                }
            }
            false
        }

        // If show() throws, the error is only logged and neither callback runs. Focus is posted so
        // button 1 receives it after layout, for D-pad navigation.
        try {
            dialog.show()
            // Focar o botão 1 por padrão
            view.findViewById<Button>(R.id.btnPin1)?.post {
                view.findViewById<Button>(R.id.btnPin1)?.requestFocus()
            }
        } catch (e: Exception) {
            Log.e(TAG, "Erro ao apresentar diálogo de PIN: ${e.message}")
        }
    }
}
