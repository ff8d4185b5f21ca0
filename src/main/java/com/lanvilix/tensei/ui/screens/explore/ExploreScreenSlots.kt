/*
 * Holds prebuilt composable slot lambdas for the explore screen: icons, button labels and message
 * texts that callers pass into Material 3 components. Each value is created once with the object
 * and reused on every composition, so none carries state of its own. The only one whose output
 * varies is statusIcon, which switches on the Boolean it receives.
 */
package com.lanvilix.tensei.ui.screens.explore

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bookmark
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.outlined.BookmarkAdd
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * The unchecked-cast warning is suppressed because several values are cast from
 * composableLambdaInstance results to plain composable function types.
 */
@Suppress("ktlint:standard:function-naming", "ktlint:standard:property-naming", "UNCHECKED_CAST")
object ExploreScreenSlots {

    /**
     * Draws a 44 dp translucent white circle. featuredInfoIcon is read only when this lambda runs,
     * after the object is fully built, so declaring it further down works; reading it while the
     * object is being initialized would find it not yet set.
     */
    internal val featuredInfoButton = composableLambdaInstance(276782498, false) @Composable {
        Surface(modifier = Modifier.size(44.dp), shape = CircleShape, color = Color.White.copy(alpha = 0.12f), content = featuredInfoIcon)
    } as @Composable () -> Unit

    internal val featuredInfoIcon = composableLambdaInstance(593277181, false) @Composable {
        Box(contentAlignment = Alignment.Center) { Icon(Icons.Outlined.Info, "Info", modifier = Modifier.size(22.dp), tint = Color.White) }
    } as @Composable () -> Unit

    /**
     * The RowScope receiver lets a row slot, such as a button's content, place the icon, an 8 dp
     * spacer and the text side by side.
     */
    internal val readNowLabel: @Composable RowScope.() -> Unit = {
        Icon(Icons.Outlined.PlayArrow, "Read", modifier = Modifier.size(22.dp))
        Spacer(modifier = Modifier.width(8.dp))
        Text("Read Now", style = MaterialTheme.typography.labelLarge, fontWeight = FontWeight.SemiBold)
    }

    internal val goToSettingsLabel: @Composable RowScope.() -> Unit = {
        Text("Go to Settings")
    }

    /**
     * The icon has a null content description, so the Retry text is the only label.
     */
    internal val retryLabel: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.Refresh, null, modifier = Modifier.size(16.dp))
        Spacer(modifier = Modifier.width(4.dp))
        Text("Retry")
    }

    internal val closeLabel: @Composable RowScope.() -> Unit = {
        Text("Close")
    }

    /**
     * At 18 dp, it matches the size of statusIcon.
     */
    internal val readIcon = composableLambdaInstance(1910666006, false) @Composable {
        Icon(Icons.Default.PlayArrow, "Read", modifier = Modifier.size(18.dp))
    } as @Composable () -> Unit

    internal val noExtensionText = composableLambdaInstance(2066166988, false) @Composable {
        Text("Select a default manga extension in Settings to load chapters for this title.")
    } as @Composable () -> Unit

    internal val noExtensionTitle = composableLambdaInstance(-1197339091, false) @Composable {
        Text("No Extension Selected")
    } as @Composable () -> Unit

    /**
     * Takes the Boolean state from AnimatedContent. True shows a filled bookmark described as
     * "Change status", and false shows an outlined add-bookmark described as "Add status".
     */
    internal val statusIcon: @Composable AnimatedContentScope.(Boolean) -> Unit = { statusExists ->
        Icon(
            imageVector = if (statusExists) Icons.Default.Bookmark else Icons.Outlined.BookmarkAdd,
            contentDescription = if (statusExists) "Change status" else "Add status",
            modifier = Modifier.size(18.dp)
        )
    }
}
