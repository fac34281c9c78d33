/*
 * Supplies one shared composable lambda that draws StickerPackList from fixed sample data inside a
 * Column padded by 16 dp. The three packs share a single one-sticker list, and only the pack with
 * id feelings is marked favorite. The move and toggle callbacks ignore their arguments, so the
 * list is shown but its order and favorites never change.
 */
package im.qchat.app.ui.settings

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import im.qchat.app.ui.components.StickerDef
import im.qchat.app.ui.components.StickerPack

@Suppress("UNCHECKED_CAST")
public object `ComposableSingletons$StickerSettingsKt` {
  internal val lambda_1: Function2<Composer, Int, Unit> =
      composableLambdaInstance(
          760_618_289,
          false,
          @Composable {
            // One sample sticker list shared by every preview pack
            val stickers =
                listOf(StickerDef("ice-friends", "hi", "hi.webp", "\uD83D\uDC4B", emptyList()))
            // Nothing here is remembered, so the pack list is rebuilt on every recomposition.
            Column(modifier = Modifier.padding(16.dp)) {
              // The first pack uses ice-friends as its pack id, which is the same id its sample
              // sticker carries.
              val packs =
                  listOf(
                      StickerPack(
                          "ice-friends",
                          "Frosty Friends",
                          "tray.webp",
                          stickers,
                      ),
                      StickerPack(
                          "feelings",
                          "Feelings",
                          "tray.webp",
                          stickers,
                      ),
                      StickerPack(
                          "animals",
                          "Animals",
                          "tray.webp",
                          stickers,
                      ),
                  )
              StickerPackList(
                  packs = packs,
                  favoritePackIds = setOf("feelings"),
                  onMovePack = { _, _ -> },
                  onToggleFavorite = { _, _ -> },
              )
            }
          },
      ) as Function2<Composer, Int, Unit>
}
