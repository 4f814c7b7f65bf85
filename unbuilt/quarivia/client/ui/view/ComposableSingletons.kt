/*
 * Holds fourteen shared composable lambda instances, each built once by composableLambdaInstance
 * from a fixed integer key and a closure object and kept as an internal singleton field. The
 * fields are created in declaration order the first time the object is touched, and every one
 * passes tracked = false. Each result is cast to the plain function type its callers invoke: a
 * Composer and an Int, with an extra leading RowScope or ComposeWindow argument for some entries.
 */
package quarivia.client.ui.view

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.awt.ComposeWindow

/**
 * The casts below name generic function types, and those type arguments are erased at runtime.
 * Only the raw Function2 or Function3 interface is checked, so a mismatch in argument types shows
 * up only when the lambda is invoked.
 */
@Suppress("UNCHECKED_CAST")
object `ComposableSingletons$OverviewScreenKt` {
  /**
   * The key becomes the lambda's group key in the composer when it runs. Changing it changes the
   * group's identity, so state remembered under the old key is not reused.
   */
  internal val lambda_1: Function2<Composer, Int, Unit> =
      `composableLambdaInstance`(
          key = 2002045715,
          block = ComposableSingletonsOverviewScreenKtClosure,
          tracked = false,
      ) as Function2<Composer, Int, Unit>

  internal val lambda_2: Function2<Composer, Int, Unit> =
      `composableLambdaInstance`(
          key = 165990449,
          block = ComposableSingletonsOverviewScreenKtClosure7,
          tracked = false,
      ) as Function2<Composer, Int, Unit>

  internal val lambda_3: Function2<Composer, Int, Unit> =
      `composableLambdaInstance`(
          key = -260418211,
          block = ComposableSingletonsOverviewScreenKtClosure8,
          tracked = false,
      ) as Function2<Composer, Int, Unit>

  internal val lambda_4: Function2<Composer, Int, Unit> =
      `composableLambdaInstance`(
          key = -1105888646,
          block = ComposableSingletonsOverviewScreenKtClosure9,
          tracked = false,
      ) as Function2<Composer, Int, Unit>

  /**
   * Function3 with RowScope first is for slots that run inside a row scope, where the scope is
   * passed before the Composer and the Int.
   */
  internal val lambda_5: Function3<RowScope, Composer, Int, Unit> =
      `composableLambdaInstance`(
          key = -159212973,
          block = ComposableSingletonsOverviewScreenKtClosure10,
          tracked = false,
      ) as Function3<RowScope, Composer, Int, Unit>

  internal val lambda_6: Function2<Composer, Int, Unit> =
      `composableLambdaInstance`(
          key = 748353169,
          block = ComposableSingletonsOverviewScreenKtClosure11,
          tracked = false,
      ) as Function2<Composer, Int, Unit>

  internal val lambda_7: Function3<RowScope, Composer, Int, Unit> =
      `composableLambdaInstance`(
          key = 1596441094,
          block = ComposableSingletonsOverviewScreenKtClosure12,
          tracked = false,
      ) as Function3<RowScope, Composer, Int, Unit>

  internal val lambda_8: Function3<RowScope, Composer, Int, Unit> =
      `composableLambdaInstance`(
          key = 1160151675,
          block = ComposableSingletonsOverviewScreenKtClosure13,
          tracked = false,
      ) as Function3<RowScope, Composer, Int, Unit>

  internal val lambda_9: Function2<Composer, Int, Unit> =
      `composableLambdaInstance`(
          key = 1133092492,
          block = ComposableSingletonsOverviewScreenKtClosure14,
          tracked = false,
      ) as Function2<Composer, Int, Unit>

  /**
   * Field suffixes and closure suffixes do not line up: lambda_10 uses Closure2, and lambda_1 uses
   * the closure without a suffix. Match each field to its block by the block argument.
   */
  internal val lambda_10: Function3<RowScope, Composer, Int, Unit> =
      `composableLambdaInstance`(
          key = -372743106,
          block = ComposableSingletonsOverviewScreenKtClosure2,
          tracked = false,
      ) as Function3<RowScope, Composer, Int, Unit>

  internal val lambda_11: Function3<RowScope, Composer, Int, Unit> =
      `composableLambdaInstance`(
          key = -295434317,
          block = ComposableSingletonsOverviewScreenKtClosure3,
          tracked = false,
      ) as Function3<RowScope, Composer, Int, Unit>

  internal val lambda_12: Function2<Composer, Int, Unit> =
      `composableLambdaInstance`(
          key = 576162500,
          block = ComposableSingletonsOverviewScreenKtClosure4,
          tracked = false,
      ) as Function2<Composer, Int, Unit>

  internal val lambda_13: Function2<Composer, Int, Unit> =
      `composableLambdaInstance`(
          key = 610986437,
          block = ComposableSingletonsOverviewScreenKtClosure5,
          tracked = false,
      ) as Function2<Composer, Int, Unit>

  /**
   * This is the only entry whose first parameter is a ComposeWindow, for content that takes the
   * desktop window as its first argument ahead of the Composer and the Int.
   */
  internal val lambda_14: Function3<ComposeWindow, Composer, Int, Unit> =
      `composableLambdaInstance`(
          key = -287201488,
          block = ComposableSingletonsOverviewScreenKtClosure6,
          tracked = false,
      ) as Function3<ComposeWindow, Composer, Int, Unit>
}
