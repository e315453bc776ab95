/*
 * Stand-in for the Leonids particle library: a modifier moves one value of a particle from
 * `from` to `to` between start and end ms of its life, holds `to` after end and leaves the
 * particle alone before start.
 */
package com.plattysoft.leonids.modifiers;

import com.plattysoft.leonids.ParticleSystem.Particle;

public abstract class ParticleModifier {
    private final float from, to;
    private final long start, end;

    protected ParticleModifier(float from, float to, long start, long end) {
        this.from = from;
        this.to = to;
        this.start = start;
        this.end = end;
    }

    public void apply(Particle particle, long age) {
        if (age >= start) {
            float done = age >= end ? 1 : (float) (age - start) / (end - start);
            set(particle, from + (to - from) * done);
        }
    }

    protected abstract void set(Particle particle, float value);
}
