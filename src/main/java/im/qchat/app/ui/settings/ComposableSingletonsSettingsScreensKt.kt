/*
 * Holds six composable lambdas as single shared instances, so callers in this package reuse the
 * same objects instead of building new ones. Each wraps one of SettingsScreensLambda1 to 6 through
 * composableLambdaInstance and is cast to a plain function type: the first three take a
 * ColumnScope receiver for use inside a Column, and the last three take only the Composer and the
 * Int flags.
 */
package im.qchat.app.ui.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

@Suppress("UNCHECKED_CAST")
public object `ComposableSingletons$SettingsScreensKt` {
  /**
   * These are created once, when the object is first loaded; the false argument marks each lambda
   * as not tracked.
   */
  internal val lambda_1: Function3<ColumnScope, Composer, Int, Unit> =
      composableLambdaInstance(660_328_632, false, SettingsScreensLambda1)
          as Function3<ColumnScope, Composer, Int, Unit>

  internal val lambda_2: Function3<ColumnScope, Composer, Int, Unit> =
      composableLambdaInstance(1_954_747_479, false, SettingsScreensLambda2)
          as Function3<ColumnScope, Composer, Int, Unit>

  internal val lambda_3: Function3<ColumnScope, Composer, Int, Unit> =
      composableLambdaInstance(-1_045_800_970, false, SettingsScreensLambda3)
          as Function3<ColumnScope, Composer, Int, Unit>

  internal val lambda_4: Function2<Composer, Int, Unit> =
      composableLambdaInstance(-131_298_183, false, SettingsScreensLambda4)
          as Function2<Composer, Int, Unit>

  internal val lambda_5: Function2<Composer, Int, Unit> =
      composableLambdaInstance(2_087_649_712, false, SettingsScreensLambda5)
          as Function2<Composer, Int, Unit>

  internal val lambda_6: Function2<Composer, Int, Unit> =
      composableLambdaInstance(-2_038_065_999, false, SettingsScreensLambda6)
          as Function2<Composer, Int, Unit>
}
