/*
 * Checks that the app opens on the sequencer for pattern A and that tapping the middle of the
 * third step cell turns that step on in the engine.
 */
package com.jalsavan.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;

public class StartTest extends AppTest {

    @Test
    public void opensOnTheSequencerAndATapTurnsAStepOn() {
        View sequencer = view("Sequenciador de 16 passos, padrão A");
        assertTrue(sequencer.isShown());
        float cell = (sequencer.getWidth() - Theme.dp(app, 150)) / 16f;
        tap(sequencer, Theme.dp(app, 150) + cell * 2.5f, Theme.dp(app, 40));
        assertEquals(1, AudioEngine.getStep(0, 0, 2));
    }
}
