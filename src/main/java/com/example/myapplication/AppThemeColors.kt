package com.example.myapplication

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView

/**
 * Every check reads the reseller id again, so a changed id applies on the next call without any
 * state kept here.
 */
object AppThemeColors {

    fun isDarkGoldTheme(context: Context): Boolean {
        // Ids are compared ignoring case, so "Reseller_Alpha" also selects this theme.
        return RemotePanelManager.getResellerId(context).equals("reseller_alpha", ignoreCase = true)
    }

    fun isPereiraTheme(context: Context): Boolean {
        return RemotePanelManager.getResellerId(context).equals("reseller_beta", ignoreCase = true)
    }

    fun isGodinhoTheme(context: Context): Boolean {
        return RemotePanelManager.getResellerId(context).equals("reseller_gamma", ignoreCase = true)
    }

    /** PlayTV — usa o mesmo mapeamento de mapGodinhoColorInternal, chave resellerId diferente. */
    fun isPlayTvTheme(context: Context): Boolean {
        return RemotePanelManager.getResellerId(context).equals("suporte24", ignoreCase = true)
    }

    /** Joker TV — aceita duas chaves de resellerId. */
    fun isJokerTheme(context: Context): Boolean {
        val reseller = RemotePanelManager.getResellerId(context)
        return reseller.equals("tv_joker", ignoreCase = true) ||
                reseller.equals("joker", ignoreCase = true)
    }

    /**
     * Returns the converted color for the given resellerId, or the original
     * color if the reseller doesn't apply a theme override.
     */
    fun mapColor(context: Context, originalColor: Int): Int {
        // The first matching branch wins. Keep this order identical to resolveMapper so single
        // colors and view hierarchies get the same table. Reseller gamma and "suporte24" share one
        // table.
        return when {
            isDarkGoldTheme(context) -> mapColorInternal(originalColor)
            isPereiraTheme(context) -> mapPereiraColorInternal(originalColor)
            isGodinhoTheme(context) || isPlayTvTheme(context) -> mapGodinhoColorInternal(originalColor)
            isJokerTheme(context) -> mapJokerColorInternal(originalColor)
            else -> originalColor
        }
    }

    /**
     * Tema Joker TV: acentos azuis → âmbar (#FBBF24 / #F59E0B),
     * fundos azuis escuros → roxos escuros. O alpha original é mantido.
     */
    fun mapJokerColorInternal(color: Int): Int {
        // Alpha is split off so only the RGB part is matched. The `and 0xFF` drops the sign bits
        // that shr copies in. Example: 0x8000E5FF gives alpha 0x80 and RGB 0x00E5FF, which maps to
        // 0x80FBBF24.
        val alpha = (color shr 24) and 0xFF
        val rgb = color and 0x00FFFFFF

        // No target color here is also a source, so mapping an already mapped color returns it
        // unchanged and repeated passes are harmless. Unlisted colors return as given, alpha
        // included.
        val newRgb = when (rgb) {
            // Azuis/ciano de destaque
            0x00E5FF, 0x42D6E8, 0x62D7FF, 0x64CFFF, 0x65A5FF,
            0x65D7E8, 0x73BFFF, 0x9BA8FF, 0xB49BFF, 0xF5C56B -> 0xFBBF24

            // Quase pretos azulados
            0x020914, 0x020A17, 0x061328, 0x071429,
            0x071A2E, 0x08090E, 0x080D16, 0x091427 -> 0x07040B

            // Azuis muito escuros
            0x0B1322, 0x0B1424, 0x0C1422, 0x0C1628, 0x0D2038,
            0x0E1522, 0x101827, 0x101C30, 0x10203A -> 0x0E0716

            // Azul-ardósia escuro
            0x101A2B, 0x111C2D, 0x121D2D, 0x152238, 0x162232, 0x172338,
            0x191B24, 0x19283F, 0x1A2639, 0x1E2836, 0x1E293B -> 0x160B22

            // Azuis fortes
            0x1D4ED8, 0x2563EB, 0x2B6CB0, 0x3182CE, 0x397DFF -> 0xF59E0B

            // Ardósia
            0x1E3250, 0x1F2F44, 0x23324A, 0x263955, 0x27354A, 0x2B3D59,
            0x2B4666, 0x2D3E56, 0x334155, 0x344967, 0x354B68 -> 0x32134D

            // Azul-acinzentado
            0x283E58, 0x2A4365, 0x365780 -> 0x4C1D95

            // Cinzentos-azulados claros
            0x8192A3, 0x8BA5BF, 0x91A8BB, 0x9BAAC0, 0x9EBBD7, 0xB7C4D6 -> 0xC4B5FD

            else -> return color
        }
        // Alpha 0xFF shifted left by 24 yields a negative Int, which is still the correct ARGB
        // value.
        return (alpha shl 24) or newRgb
    }

    /**
     * Acentos azuis → vermelho (#FF3B47 / #DC2626), fundos azuis escuros
     * → tons quase pretos avermelhados. O alpha original é mantido.
     */
    fun mapGodinhoColorInternal(color: Int): Int {
        val alpha = (color shr 24) and 0xFF
        val rgb = color and 0x00FFFFFF

        // Unlike the Joker table, 0xF5C56B has its own branch here but lands on the same amber.
        val newRgb = when (rgb) {
            // Azuis/ciano de destaque
            0x00E5FF, 0x42D6E8, 0x62D7FF, 0x64CFFF, 0x65A5FF,
            0x65D7E8, 0x73BFFF, 0x9BA8FF, 0xB49BFF -> 0xFF3B47

            // Quase pretos azulados
            0x020914, 0x020A17, 0x061328, 0x071429,
            0x071A2E, 0x08090E, 0x080D16, 0x091427 -> 0x060405

            // Azuis muito escuros
            0x0B1322, 0x0B1424, 0x0C1422, 0x0C1628, 0x0D2038,
            0x0E1522, 0x101827, 0x101C30, 0x10203A -> 0x0D0608

            // Azul-ardósia escuro
            0x101A2B, 0x111C2D, 0x121D2D, 0x152238, 0x162232, 0x172338,
            0x191B24, 0x19283F, 0x1A2639, 0x1E2836, 0x1E293B -> 0x15090C

            // Azuis fortes
            0x1D4ED8, 0x2563EB, 0x2B6CB0, 0x3182CE, 0x397DFF -> 0xDC2626

            // Ardósia
            0x1E3250, 0x1F2F44, 0x23324A, 0x263955, 0x27354A, 0x2B3D59,
            0x2B4666, 0x2D3E56, 0x334155, 0x344967, 0x354B68 -> 0x2D1117

            // Azul-acinzentado
            0x283E58, 0x2A4365, 0x365780 -> 0x4A1219

            // Cinzentos-azulados claros
            0x8192A3, 0x8BA5BF, 0x91A8BB, 0x9BAAC0, 0x9EBBD7, 0xB7C4D6 -> 0xB8A9AD

            // Amarelo-claro → âmbar
            0xF5C56B -> 0xFBBF24

            else -> return color
        }
        return (alpha shl 24) or newRgb
    }

    /**
     * Acentos → azul-céu (#38BDF8 / #0284C7), fundos → azuis escuros.
     * Os cinzentos-azulados claros não são alterados. O alpha original é mantido.
     */
    fun mapPereiraColorInternal(color: Int): Int {
        val alpha = (color shr 24) and 0xFF
        val rgb = color and 0x00FFFFFF

        // 0xF5C56B joins the accent branch. The light blue-grays, 0x020914, 0x020A17, 0x101C30,
        // 0x191B24 and 0x2B4666 are not listed, so they stay as given.
        val newRgb = when (rgb) {
            // Azuis/ciano de destaque e amarelo-claro
            0x00E5FF, 0x42D6E8, 0x62D7FF, 0x64CFFF, 0x65A5FF,
            0x65D7E8, 0x73BFFF, 0x9BA8FF, 0xB49BFF, 0xF5C56B -> 0x38BDF8

            // Quase pretos azulados
            0x061328, 0x071429, 0x071A2E, 0x08090E, 0x080D16, 0x091427 -> 0x050811

            // Azuis muito escuros
            0x0B1322, 0x0B1424, 0x0C1422, 0x0C1628,
            0x0D2038, 0x0E1522, 0x101827, 0x10203A -> 0x090E1C

            // Azul-ardósia escuro
            0x101A2B, 0x111C2D, 0x121D2D, 0x152238, 0x162232,
            0x172338, 0x19283F, 0x1A2639, 0x1E2836, 0x1E293B -> 0x0F172A

            // Azuis fortes
            0x1D4ED8, 0x2563EB, 0x2B6CB0, 0x3182CE, 0x397DFF -> 0x0284C7

            // Ardósia
            0x1E3250, 0x1F2F44, 0x23324A, 0x263955, 0x27354A,
            0x2B3D59, 0x2D3E56, 0x334155, 0x344967, 0x354B68 -> 0x172A4A

            // Azul-acinzentado
            0x283E58, 0x2A4365, 0x365780 -> 0x163B73

            else -> return color
        }
        return (alpha shl 24) or newRgb
    }

    /**
     * Tema dourado escuro: acentos → dourado (#FBBF24 / #D97706),
     * fundos → cinzentos neutros escuros. O alpha original é mantido.
     */
    fun mapColorInternal(color: Int): Int {
        val alpha = (color shr 24) and 0xFF
        val rgb = color and 0x00FFFFFF

        // 0x020914, 0x020A17, 0x101C30, 0x191B24, 0x2B4666 and 0xF5C56B are not listed, so this
        // theme leaves them unchanged.
        val newRgb = when (rgb) {
            // Azuis/ciano de destaque
            0x00E5FF, 0x42D6E8, 0x62D7FF, 0x64CFFF, 0x65A5FF,
            0x65D7E8, 0x73BFFF, 0x9BA8FF, 0xB49BFF -> 0xFBBF24

            // Quase pretos azulados
            0x061328, 0x071429, 0x071A2E, 0x08090E, 0x080D16, 0x091427 -> 0x050507

            // Azuis muito escuros
            0x0B1322, 0x0B1424, 0x0C1422, 0x0C1628,
            0x0D2038, 0x0E1522, 0x101827, 0x10203A -> 0x0B0C10

            // Azul-ardósia escuro
            0x101A2B, 0x111C2D, 0x121D2D, 0x152238, 0x162232,
            0x172338, 0x19283F, 0x1A2639, 0x1E2836, 0x1E293B -> 0x121318

            // Azuis fortes
            0x1D4ED8, 0x2563EB, 0x2B6CB0, 0x3182CE, 0x397DFF -> 0xD97706

            // Ardósia
            0x1E3250, 0x1F2F44, 0x23324A, 0x263955, 0x27354A,
            0x2B3D59, 0x2D3E56, 0x334155, 0x344967, 0x354B68 -> 0x22232B

            // Azul-acinzentado
            0x283E58, 0x2A4365, 0x365780 -> 0x2B200B

            // Cinzentos-azulados claros
            0x8192A3, 0x8BA5BF, 0x91A8BB, 0x9BAAC0, 0x9EBBD7, 0xB7C4D6 -> 0xA1A1AA

            else -> return color
        }
        return (alpha shl 24) or newRgb
    }

    /**
     * Resolves the main background mapper for the current reseller theme.
     * Returns null if no theme applies.
     */
    private fun resolveMapper(context: Context): ((Int) -> Int)? {
        // Must list the themes in the same order as mapColor. Null lets callers skip the whole
        // traversal.
        return when {
            isDarkGoldTheme(context) -> ::mapColorInternal
            isPereiraTheme(context) -> ::mapPereiraColorInternal
            isGodinhoTheme(context) || isPlayTvTheme(context) -> ::mapGodinhoColorInternal
            isJokerTheme(context) -> ::mapJokerColorInternal
            else -> null
        }
    }

    /**
     * Aplica os mapeamentos de cor à hierarquia de views da Activity,
     * se o reseller tiver um tema.
     */
    fun applyToActivity(activity: Activity) {
        val mapper = resolveMapper(activity) ?: return
        // Falls back to the decor view when the content frame is not found.
        var root: View? = activity.findViewById(android.R.id.content)
        if (root == null) {
            root = activity.window?.decorView
            if (root == null) return
        }
        applyToViewHierarchy(root, mapper)
    }

    /**
     * Aplica os mapeamentos de cor à janela de um Dialog,
     * se o reseller tiver um tema.
     */
    fun applyToDialog(dialog: Dialog) {
        val context = dialog.context
        val mapper = resolveMapper(context) ?: return
        // A dialog without a window has nothing to theme.
        val root = dialog.window?.decorView ?: return
        applyToViewHierarchy(root, mapper)
    }

    /**
     * Percorre a view hierarchy recursivamente e substitui as cores
     * usando o mapper específico do reseller. O conteúdo de RecyclerViews
     * não é percorrido.
     */
    fun applyToViewHierarchy(
        view: View?,
        mapper: (Int) -> Int = ::mapColorInternal
    ) {
        // The default mapper is the dark gold table whatever the reseller, so callers pass the
        // resolved mapper. A null view is ignored.
        if (view == null) return

        // 1. Background da View
        val bg = view.background
        // Only plain color backgrounds are mapped. Shapes, gradients and images keep their colors.
        if (bg is ColorDrawable) {
            val old = bg.color
            val new = mapper(old)
            // Writing only on change leaves unmapped backgrounds untouched and keeps repeated
            // passes cheap.
            if (new != old) {
                view.setBackgroundColor(new)
            }
        }

        // 2. CardView card color
        if (view is CardView) {
            // Only the default color is read, and the write replaces any state list with a single
            // color.
            val old = view.cardBackgroundColor.defaultColor
            val new = mapper(old)
            if (new != old) {
                view.setCardBackgroundColor(new)
            }
        }

        // 3. Cor do texto
        if (view is TextView) {
            // currentTextColor is the color for the current state. setTextColor then replaces the
            // whole state list with that one mapped color.
            val old = view.currentTextColor
            val mapped = mapper(old)
            if (mapped != old) {
                view.setTextColor(mapped)
            }
        }

        // 4. Image tints
        if (view is ImageView) {
            // Views without an image tint list are left untouched.
            val oldTint = view.imageTintList?.defaultColor
            if (oldTint != null) {
                val newTint = mapper(oldTint)
                if (newTint != oldTint) {
                    view.imageTintList = ColorStateList.valueOf(newTint)
                }
            }
        }

        // 5. ProgressBar tints
        if (view is ProgressBar) {
            // Each of the three tint lists is mapped on its own. Absent lists are skipped and only
            // their default color is used.
            view.progressTintList?.let {
                val old = it.defaultColor
                val m = mapper(old)
                if (m != old) {
                    view.progressTintList = ColorStateList.valueOf(m)
                }
            }
            view.indeterminateTintList?.let {
                val old = it.defaultColor
                val m = mapper(old)
                if (m != old) {
                    view.indeterminateTintList = ColorStateList.valueOf(m)
                }
            }
            view.progressBackgroundTintList?.let {
                val old = it.defaultColor
                val m = mapper(old)
                if (m != old) {
                    view.progressBackgroundTintList = ColorStateList.valueOf(m)
                }
            }
        }

        // 6. Recurse
        if (view is ViewGroup) {
            // The items of a RecyclerView are not traversed. Rows bound later must be themed where
            // they are created.
            if (view is RecyclerView) {
                return
            }
            for (i in 0 until view.childCount) {
                applyToViewHierarchy(view.getChildAt(i), mapper)
            }
        }
    }
}
