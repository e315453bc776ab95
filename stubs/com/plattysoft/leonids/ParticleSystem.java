/*
 * Stand-in for the Leonids particle library (com.plattysoft.leonids), which no registry here
 * serves: a small replacement written from this app's calls. Times are in ms, speeds in px/ms,
 * angles in degrees and acceleration in px/ms^2 along its angle. Particles are drawn on a view
 * laid over the activity's window.
 */
package com.plattysoft.leonids;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;

import com.plattysoft.leonids.modifiers.ParticleModifier;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

public class ParticleSystem {

    /** One live particle; modifiers set its alpha and scale. */
    public static class Particle {
        public int alpha;
        public float scale;
        float x, y, startX, startY, speedX, speedY, rotation;
        long born;
    }

    private static final int FRAME_MS = 16;

    private final Activity activity;
    private final int maxParticles;
    private final Drawable drawable;
    private final long timeToLive;
    private final Random random = new Random();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<ParticleModifier> modifiers = new ArrayList<ParticleModifier>();
    private final List<Particle> particles = new ArrayList<Particle>();

    private boolean speedByComponents;
    private float minSpeed, maxSpeed, minSpeedX, maxSpeedX, minSpeedY, maxSpeedY;
    private int minAngle, maxAngle, minRotation, maxRotation;
    private float accelerationX, accelerationY;

    private boolean emitting;
    private int emitX, emitY, particlesPerSecond, emitted;
    private long emitStart;

    private final View overlay;

    private final Runnable frame = new Runnable() {
        public void run() {
            long now = SystemClock.uptimeMillis();
            if (emitting) {
                for (long due = (now - emitStart) * particlesPerSecond / 1000; emitted < due; emitted++) {
                    if (particles.size() < maxParticles) {
                        add(emitX, emitY, now);
                    }
                }
            }
            for (Iterator<Particle> it = particles.iterator(); it.hasNext(); ) {
                Particle p = it.next();
                long age = now - p.born;
                if (age >= timeToLive) {
                    it.remove();
                    continue;
                }
                p.x = p.startX + p.speedX * age + accelerationX * age * age / 2;
                p.y = p.startY + p.speedY * age + accelerationY * age * age / 2;
                p.alpha = 255;
                p.scale = 1;
                for (ParticleModifier modifier : modifiers) {
                    modifier.apply(p, age);
                }
            }
            overlay.invalidate();
            if (emitting || !particles.isEmpty()) {
                handler.postDelayed(this, FRAME_MS);
            } else if (overlay.getParent() != null) {
                ((ViewGroup) overlay.getParent()).removeView(overlay);
            }
        }
    };

    public ParticleSystem(Activity activity, int maxParticles, int drawableResId, long timeToLive) {
        this.activity = activity;
        this.maxParticles = maxParticles;
        this.drawable = activity.getDrawable(drawableResId);
        this.timeToLive = timeToLive;
        overlay = new View(activity) {
            @Override
            protected void onDraw(Canvas canvas) {
                int w = drawable.getIntrinsicWidth(), h = drawable.getIntrinsicHeight();
                drawable.setBounds(-w / 2, -h / 2, w - w / 2, h - h / 2);
                for (Particle p : particles) {
                    canvas.save();
                    canvas.translate(p.x, p.y);
                    canvas.rotate(p.rotation);
                    canvas.scale(p.scale, p.scale);
                    drawable.setAlpha(p.alpha);
                    drawable.draw(canvas);
                    canvas.restore();
                }
            }
        };
    }

    public ParticleSystem setSpeedModuleAndAngleRange(float minSpeed, float maxSpeed, int minAngle, int maxAngle) {
        speedByComponents = false;
        this.minSpeed = minSpeed;
        this.maxSpeed = maxSpeed;
        this.minAngle = minAngle;
        this.maxAngle = maxAngle;
        return this;
    }

    public ParticleSystem setSpeedByComponentsRange(float minX, float maxX, float minY, float maxY) {
        speedByComponents = true;
        minSpeedX = minX;
        maxSpeedX = maxX;
        minSpeedY = minY;
        maxSpeedY = maxY;
        return this;
    }

    public ParticleSystem setAcceleration(float value, int angle) {
        accelerationX = (float) (value * Math.cos(Math.toRadians(angle)));
        accelerationY = (float) (value * Math.sin(Math.toRadians(angle)));
        return this;
    }

    public ParticleSystem setInitialRotationRange(int min, int max) {
        minRotation = min;
        maxRotation = max;
        return this;
    }

    public ParticleSystem addModifier(ParticleModifier modifier) {
        modifiers.add(modifier);
        return this;
    }

    /** Emits count particles at once from the centre of the emitter view. */
    public void oneShot(View emitter, int count) {
        int[] location = new int[2];
        emitter.getLocationInWindow(location);
        long now = SystemClock.uptimeMillis();
        for (int i = 0; i < count && particles.size() < maxParticles; i++) {
            add(location[0] + emitter.getWidth() / 2, location[1] + emitter.getHeight() / 2, now);
        }
        start();
    }

    /** Keeps emitting at (x, y) of the window until stopEmitting() is called. */
    public void emit(int x, int y, int particlesPerSecond) {
        emitX = x;
        emitY = y;
        this.particlesPerSecond = particlesPerSecond;
        emitted = 0;
        emitStart = SystemClock.uptimeMillis();
        emitting = true;
        start();
    }

    /** Ends the emission; the live particles play out. */
    public void stopEmitting() {
        emitting = false;
    }

    private void start() {
        // This stub lays the overlay on the window's decor view, while the Leonids library's
        // constructor that takes an Activity draws into the activity's content view
        // (android.R.id.content).
        if (overlay.getParent() == null) {
            ((ViewGroup) activity.getWindow().getDecorView()).addView(overlay,
                    new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        handler.removeCallbacks(frame);
        frame.run();
    }

    private void add(int x, int y, long now) {
        Particle p = new Particle();
        p.startX = x;
        p.startY = y;
        if (speedByComponents) {
            p.speedX = between(minSpeedX, maxSpeedX);
            p.speedY = between(minSpeedY, maxSpeedY);
        } else {
            float speed = between(minSpeed, maxSpeed);
            double angle = Math.toRadians(between(minAngle, maxAngle));
            p.speedX = (float) (speed * Math.cos(angle));
            p.speedY = (float) (speed * Math.sin(angle));
        }
        p.rotation = between(minRotation, maxRotation);
        p.born = now;
        particles.add(p);
    }

    private float between(float min, float max) {
        return min + random.nextFloat() * (max - min);
    }
}
