/*
 * Stands in for the phone's effect renderer (android.media.effect's filter graphs run on the GPU, which
 * Robolectric does not have): shadows of EffectContext, whose context is made in the current GLES20StandIn
 * context, and of EffectFactory, whose effects write their input texture to their output texture unchanged.
 */
package com.android.gpu;

import android.media.effect.Effect;
import android.media.effect.EffectContext;
import android.media.effect.EffectFactory;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

public class EffectStandIn extends Effect {

    private final String name;

    EffectStandIn(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void apply(int inputTexId, int width, int height, int outputTexId) {
        GLES20StandIn.copyTexture(inputTexId, outputTexId);
    }

    @Override
    public void setParameter(String parameterKey, Object value) {
        // The copy takes no parameter.
    }

    @Override
    public void release() {
        // A copy holds nothing to free.
    }

    @Implements(EffectContext.class)
    public static class EffectContextStandIn {

        @Implementation
        protected void initInCurrentGlContext() {
            if (GLES20StandIn.CURRENT.get() == null) {
                throw new RuntimeException("No GL context is current on this thread");
            }
        }
    }

    @Implements(EffectFactory.class)
    public static class EffectFactoryStandIn {

        @Implementation
        protected Effect createEffect(String effectName) {
            return new EffectStandIn(effectName);
        }
    }
}
