/* Stand-in for the Leonids particle library: fades a particle's alpha (0-255). */
package com.plattysoft.leonids.modifiers;

import com.plattysoft.leonids.ParticleSystem.Particle;

public class AlphaModifier extends ParticleModifier {
    public AlphaModifier(int from, int to, long start, long end) {
        super(from, to, start, end);
    }

    @Override
    protected void set(Particle particle, float value) {
        particle.alpha = (int) value;
    }
}
