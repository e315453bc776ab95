/* Stand-in for the Leonids particle library: scales a particle. */
package com.plattysoft.leonids.modifiers;

import com.plattysoft.leonids.ParticleSystem.Particle;

public class ScaleModifier extends ParticleModifier {
    public ScaleModifier(float from, float to, long start, long end) {
        super(from, to, start, end);
    }

    @Override
    protected void set(Particle particle, float value) {
        particle.scale = value;
    }
}
