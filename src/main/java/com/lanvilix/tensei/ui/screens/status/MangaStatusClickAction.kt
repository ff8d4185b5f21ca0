/*
 * Binds one manga to a status-click callback; invoking the action forwards that manga and nothing
 * else.
 */
package com.lanvilix.tensei.ui.screens.status

import com.lanvilix.tensei.data.models.MangaMedia

internal class MangaStatusClickAction(
    private val onMangaStatusClick: (MangaMedia) -> Unit,
    private val manga: MangaMedia,
) : () -> Unit {
    override fun invoke() {
        onMangaStatusClick(manga)
    }
}
