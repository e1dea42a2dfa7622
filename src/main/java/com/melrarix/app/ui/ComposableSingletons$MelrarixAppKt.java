/*
 * Holds one shared composable lambda, created once when the class loads, whose body calls
 * MelrarixApp. The getter hands out that same instance on every call, so callers reuse it rather
 * than building a new lambda.
 */
package com.melrarix.app.ui;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;
import androidx.compose.runtime.internal.ComposableLambdaKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public final class ComposableSingletons$MelrarixAppKt {
    public static final ComposableSingletons$MelrarixAppKt INSTANCE = new ComposableSingletons$MelrarixAppKt();
    /**
     * Key 1447071713 identifies this lambda's group, and false marks the instance as not tracked.
     */
    private static Function2<Composer, Integer, Unit> lambda$1447071713 = (Function2) ComposableLambdaKt.composableLambdaInstance(1447071713, false, new Function2() {
        @Override
        public final Object invoke(Object obj, Object obj2) {
            return ComposableSingletons$MelrarixAppKt.lambda$1447071713$lambda$0((Composer) obj, ((Integer) obj2).intValue());
        }
    });

    // Composable body that renders the app with its default arguments.
    private static Unit lambda$1447071713$lambda$0(Composer composer, int i) {
        ComposerKt.sourceInformation(composer, "C119@5304L10:MelrarixApp.kt#3n1v6i");
        // (i & 3) == 2 means the changed bits report no parameter change, so when skipping is
        // allowed the group is skipped.
        if ((i & 3) == 2 && composer.getSkipping()) {
            composer.skipToGroupEnd();
        } else {
            // Trace events are emitted only while a trace is running.
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(1447071713, i, -1, "com.melrarix.app.ui.ComposableSingletons$MelrarixAppKt.lambda$1447071713.<anonymous> (MelrarixApp.kt:119)");
            }
            // Mask 1 selects the default for the first parameter, so its null is not used, and 0
            // passes no changed flags.
            MelrarixAppKt.MelrarixApp(null, composer, 0, 1);
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
        }
        return Unit.INSTANCE;
    }

    public final Function2<Composer, Integer, Unit> getLambda$1447071713$app_release() {
        return lambda$1447071713;
    }
}
