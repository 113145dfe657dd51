package com.example.myapplication

import android.view.View
import android.view.ViewGroup

/**
 * OnHierarchyChangeListener que aplica o mapeamento
 * a cada view filha adicionada a qualquer ViewGroup persistente.
 */
class ChildHierarchyListener(
    private val mapper: (Int) -> Int
) : ViewGroup.OnHierarchyChangeListener {
    override fun onChildViewAdded(parent: View?, child: View?) {
        // Maps the new child and its whole subtree. The listener fires only for children added
        // directly to the group it is set on.
        AppThemeColors.applyToViewHierarchy(child, mapper)
    }

    override fun onChildViewRemoved(parent: View?, child: View?) {
        // sem operação
    }
}
