/*
 * Holds the sync screen's composable bodies as single shared lambda objects, so the screen can
 * pass the same instance on every composition instead of allocating a new one. Each field takes a
 * body object's INSTANCE and wraps it with composableLambdaInstance, using a fixed integer key and
 * tracking turned off. It then casts the result to the function shape its call site expects.
 * Two-argument shapes take the Composer and the Int change flags; three-argument shapes add a
 * RowScope or LazyItemScope receiver for content placed inside a row or a lazy list item. All
 * fields are built together the first time the object is touched, and nothing here invokes them.
 */
package com.galtavel.explorer.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

// Shared composable lambdas of the sync screen, each bound to a fixed composition key.
object `ComposableSingletons$SyncScreenKt` {

    /**
     * The first argument is the group key the Composer records for this lambda. It is an opaque
     * value: changing it makes Compose treat the content as a different group, so state remembered
     * inside that group is dropped. Passing false for tracking skips the lambda's own
     * recompose-scope bookkeeping, because the wrapped body is a shared INSTANCE with no per-call
     * captured values that could change.
     */
    internal var lambda_1: Function2<Composer?, Int, Unit> =
        composableLambdaInstance(-506116225, false, `ComposableSingletons$SyncScreenKt$1`.INSTANCE) as Function2<Composer?, Int, Unit>

    /**
     * Field numbers do not follow the wrapped class suffixes; here lambda_2 wraps the `$12` class.
     * Find a body by the class named in the initializer, not by the field index.
     */
    internal var lambda_2: Function2<Composer?, Int, Unit> =
        composableLambdaInstance(1563835688, false, `ComposableSingletons$SyncScreenKt$12`.INSTANCE) as Function2<Composer?, Int, Unit>

    /**
     * RowScope shape: the body runs with a row receiver, so it can use row-only modifiers such as
     * weight. The cast only selects which function arity callers see on the single lambda object
     * that composableLambdaInstance returns.
     */
    internal var lambda_3: Function3<RowScope?, Composer?, Int, Unit> =
        composableLambdaInstance(-1847623076, false, `ComposableSingletons$SyncScreenKt$23`.INSTANCE) as Function3<RowScope?, Composer?, Int, Unit>

    internal var lambda_4: Function2<Composer?, Int, Unit> =
        composableLambdaInstance(1121702538, false, `ComposableSingletons$SyncScreenKt$34`.INSTANCE) as Function2<Composer?, Int, Unit>

    /**
     * lambda_5 to lambda_9 wrap `$37` to `$41` in order, after lambda_4 takes `$34`. The skipped
     * `$35` and `$36` appear at the end under lambda_40 and lambda_41.
     */
    internal var lambda_5: Function2<Composer?, Int, Unit> =
        composableLambdaInstance(-1535233928, false, `ComposableSingletons$SyncScreenKt$37`.INSTANCE) as Function2<Composer?, Int, Unit>

    internal var lambda_6: Function2<Composer?, Int, Unit> =
        composableLambdaInstance(-1567830315, false, `ComposableSingletons$SyncScreenKt$38`.INSTANCE) as Function2<Composer?, Int, Unit>

    internal var lambda_7: Function2<Composer?, Int, Unit> =
        composableLambdaInstance(-1713416394, false, `ComposableSingletons$SyncScreenKt$39`.INSTANCE) as Function2<Composer?, Int, Unit>

    /**
     * LazyItemScope shape: this body is meant to be the content of one lazy list item, where the
     * receiver offers item-level modifiers such as fillParentMaxWidth.
     */
    internal var lambda_8: Function3<LazyItemScope?, Composer?, Int, Unit> =
        composableLambdaInstance(1804962929, false, `ComposableSingletons$SyncScreenKt$40`.INSTANCE) as Function3<LazyItemScope?, Composer?, Int, Unit>

    internal var lambda_9: Function3<RowScope?, Composer?, Int, Unit> =
        composableLambdaInstance(582160591, false, `ComposableSingletons$SyncScreenKt$41`.INSTANCE) as Function3<RowScope?, Composer?, Int, Unit>

    /**
     * From here to lambda_19, each field wraps the class whose suffix is its own number minus
     * eight. For example, lambda_10 wraps `$2` and lambda_19 wraps `$11`.
     */
    internal var lambda_10: Function2<Composer?, Int, Unit> =
        composableLambdaInstance(-1975695017, false, `ComposableSingletons$SyncScreenKt$2`.INSTANCE) as Function2<Composer?, Int, Unit>

    internal var lambda_11: Function2<Composer?, Int, Unit> =
        composableLambdaInstance(1652427060, false, `ComposableSingletons$SyncScreenKt$3`.INSTANCE) as Function2<Composer?, Int, Unit>

    internal var lambda_12: Function2<Composer?, Int, Unit> =
        composableLambdaInstance(1472676591, false, `ComposableSingletons$SyncScreenKt$4`.INSTANCE) as Function2<Composer?, Int, Unit>

    /**
     * Row-shaped entries are mixed in among plain ones, so check a field's declared type before
     * passing it to a slot. A slot with a row receiver cannot take a two-argument field.
     */
    internal var lambda_13: Function3<RowScope?, Composer?, Int, Unit> =
        composableLambdaInstance(-478645471, false, `ComposableSingletons$SyncScreenKt$5`.INSTANCE) as Function3<RowScope?, Composer?, Int, Unit>

    internal var lambda_14: Function2<Composer?, Int, Unit> =
        composableLambdaInstance(-787551015, false, `ComposableSingletons$SyncScreenKt$6`.INSTANCE) as Function2<Composer?, Int, Unit>

    internal var lambda_15: Function3<RowScope?, Composer?, Int, Unit> =
        composableLambdaInstance(-2077450376, false, `ComposableSingletons$SyncScreenKt$7`.INSTANCE) as Function3<RowScope?, Composer?, Int, Unit>

    internal var lambda_16: Function3<RowScope?, Composer?, Int, Unit> =
        composableLambdaInstance(1492601480, false, `ComposableSingletons$SyncScreenKt$8`.INSTANCE) as Function3<RowScope?, Composer?, Int, Unit>

    internal var lambda_17: Function3<RowScope?, Composer?, Int, Unit> =
        composableLambdaInstance(-1374511674, false, `ComposableSingletons$SyncScreenKt$9`.INSTANCE) as Function3<RowScope?, Composer?, Int, Unit>

    internal var lambda_18: Function2<Composer?, Int, Unit> =
        composableLambdaInstance(2092158111, false, `ComposableSingletons$SyncScreenKt$10`.INSTANCE) as Function2<Composer?, Int, Unit>

    internal var lambda_19: Function2<Composer?, Int, Unit> =
        composableLambdaInstance(93011607, false, `ComposableSingletons$SyncScreenKt$11`.INSTANCE) as Function2<Composer?, Int, Unit>

    /**
     * The run lambda_20 to lambda_29 wraps `$13` to `$22`. It steps past `$12`, which lambda_2
     * already holds.
     */
    internal var lambda_20: Function2<Composer?, Int, Unit> =
        composableLambdaInstance(-347774988, false, `ComposableSingletons$SyncScreenKt$13`.INSTANCE) as Function2<Composer?, Int, Unit>

    internal var lambda_21: Function2<Composer?, Int, Unit> =
        composableLambdaInstance(-1123880000, false, `ComposableSingletons$SyncScreenKt$14`.INSTANCE) as Function2<Composer?, Int, Unit>

    internal var lambda_22: Function2<Composer?, Int, Unit> =
        composableLambdaInstance(481964509, false, `ComposableSingletons$SyncScreenKt$15`.INSTANCE) as Function2<Composer?, Int, Unit>

    internal var lambda_23: Function3<RowScope?, Composer?, Int, Unit> =
        composableLambdaInstance(1277237181, false, `ComposableSingletons$SyncScreenKt$16`.INSTANCE) as Function3<RowScope?, Composer?, Int, Unit>

    internal var lambda_24: Function3<RowScope?, Composer?, Int, Unit> =
        composableLambdaInstance(-1749997119, false, `ComposableSingletons$SyncScreenKt$17`.INSTANCE) as Function3<RowScope?, Composer?, Int, Unit>

    internal var lambda_25: Function2<Composer?, Int, Unit> =
        composableLambdaInstance(-1318649135, false, `ComposableSingletons$SyncScreenKt$18`.INSTANCE) as Function2<Composer?, Int, Unit>

    internal var lambda_26: Function2<Composer?, Int, Unit> =
        composableLambdaInstance(-843212766, false, `ComposableSingletons$SyncScreenKt$19`.INSTANCE) as Function2<Composer?, Int, Unit>

    internal var lambda_27: Function2<Composer?, Int, Unit> =
        composableLambdaInstance(-593111487, false, `ComposableSingletons$SyncScreenKt$20`.INSTANCE) as Function2<Composer?, Int, Unit>

    internal var lambda_28: Function3<RowScope?, Composer?, Int, Unit> =
        composableLambdaInstance(-1709745509, false, `ComposableSingletons$SyncScreenKt$21`.INSTANCE) as Function3<RowScope?, Composer?, Int, Unit>

    internal var lambda_29: Function2<Composer?, Int, Unit> =
        composableLambdaInstance(-1244405571, false, `ComposableSingletons$SyncScreenKt$22`.INSTANCE) as Function2<Composer?, Int, Unit>

    /**
     * The run lambda_30 to lambda_39 wraps `$24` to `$33`. It steps past `$23`, which lambda_3
     * holds, so every suffix from `$1` to `$41` is used exactly once across the fields.
     */
    internal var lambda_30: Function2<Composer?, Int, Unit> =
        composableLambdaInstance(-1577211762, false, `ComposableSingletons$SyncScreenKt$24`.INSTANCE) as Function2<Composer?, Int, Unit>

    internal var lambda_31: Function2<Composer?, Int, Unit> =
        composableLambdaInstance(950027427, false, `ComposableSingletons$SyncScreenKt$25`.INSTANCE) as Function2<Composer?, Int, Unit>

    internal var lambda_32: Function3<RowScope?, Composer?, Int, Unit> =
        composableLambdaInstance(-1404018221, false, `ComposableSingletons$SyncScreenKt$26`.INSTANCE) as Function3<RowScope?, Composer?, Int, Unit>

    internal var lambda_33: Function3<RowScope?, Composer?, Int, Unit> =
        composableLambdaInstance(1060128983, false, `ComposableSingletons$SyncScreenKt$27`.INSTANCE) as Function3<RowScope?, Composer?, Int, Unit>

    internal var lambda_34: Function2<Composer?, Int, Unit> =
        composableLambdaInstance(-256985625, false, `ComposableSingletons$SyncScreenKt$28`.INSTANCE) as Function2<Composer?, Int, Unit>

    /**
     * Two row-shaped lambdas sit next to each other here, lambda_35 and lambda_36. Their keys
     * differ, so the two groups keep separate remembered state even if they are placed in the same
     * parent.
     */
    internal var lambda_35: Function3<RowScope?, Composer?, Int, Unit> =
        composableLambdaInstance(699061286, false, `ComposableSingletons$SyncScreenKt$29`.INSTANCE) as Function3<RowScope?, Composer?, Int, Unit>

    internal var lambda_36: Function3<RowScope?, Composer?, Int, Unit> =
        composableLambdaInstance(-780241622, false, `ComposableSingletons$SyncScreenKt$30`.INSTANCE) as Function3<RowScope?, Composer?, Int, Unit>

    internal var lambda_37: Function2<Composer?, Int, Unit> =
        composableLambdaInstance(1428310586, false, `ComposableSingletons$SyncScreenKt$31`.INSTANCE) as Function2<Composer?, Int, Unit>

    internal var lambda_38: Function2<Composer?, Int, Unit> =
        composableLambdaInstance(-1238839477, false, `ComposableSingletons$SyncScreenKt$32`.INSTANCE) as Function2<Composer?, Int, Unit>

    internal var lambda_39: Function2<Composer?, Int, Unit> =
        composableLambdaInstance(-1409678934, false, `ComposableSingletons$SyncScreenKt$33`.INSTANCE) as Function2<Composer?, Int, Unit>

    /**
     * lambda_40 and lambda_41 take the suffixes `$35` and `$36` that the lambda_4 to lambda_9 run
     * skipped.
     */
    internal var lambda_40: Function3<RowScope?, Composer?, Int, Unit> =
        composableLambdaInstance(-1155413362, false, `ComposableSingletons$SyncScreenKt$35`.INSTANCE) as Function3<RowScope?, Composer?, Int, Unit>

    /**
     * The fields are var, so assigning one replaces the shared instance for every later reader in
     * this module. Their initializers run only once, when the object is first loaded, and never
     * run again.
     */
    internal var lambda_41: Function2<Composer?, Int, Unit> =
        composableLambdaInstance(-564867078, false, `ComposableSingletons$SyncScreenKt$36`.INSTANCE) as Function2<Composer?, Int, Unit>
}
