/*
 * Builds the bar above an AutomationView: chips choose the automated parameter, the editing tool
 * and the grid, each through a list dialog that writes the choice into the view and relabels the
 * chip, and a last chip clears the chosen lane. Every change, touch edits on the view included,
 * goes through MainActivity.changed so it is autosaved.
 */
package com.jalsavan.app;

import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/** The Automação section: the parameter, tool and grid above the lane editor. */
final class AutomationSection {

    private static final String[] TOOLS = {"Desenhar", "Pontos"};

    private AutomationSection() {}

    static View build(MainActivity a, AutomationView view) {
        LinearLayout bar = new LinearLayout(a);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        TextView param = MainActivity.chip(a, Params.info(view.param()).label(), null);
        param.setOnClickListener(v -> {
            // Built at each tap, so the list follows the tracks in use now: each used channel's
            // parameters, then the contiguous ids from KICK_DECAY to BASS_RESONANCE; a picked
            // index maps back through ids.
            List<Integer> ids = new ArrayList<>();
            for (int channel : Tracks.channels()) for (int id : Params.ofChannel(channel)) ids.add(id);
            for (int id = Params.KICK_DECAY; id <= Params.BASS_RESONANCE; id++) ids.add(id);
            String[] labels = new String[ids.size()];
            for (int i = 0; i < labels.length; i++) labels[i] = Params.info(ids.get(i)).label();
            new KDialog.Builder(a).setTitle("Parâmetro").setItems(labels, (d, i) -> {
                view.setParam(ids.get(i));
                param.setText(labels[i]);
            }).show();
        });
        bar.addView(param);
        // TOOLS is indexed by Tool ordinal and mapped back with values()[i], so both must keep the
        // same order.
        TextView tool = MainActivity.chip(a, TOOLS[view.tool().ordinal()], null);
        tool.setOnClickListener(v -> new KDialog.Builder(a).setTitle("Ferramenta").setItems(TOOLS, (d, i) -> {
            view.setTool(AutomationView.Tool.values()[i]);
            tool.setText(TOOLS[i]);
        }).show());
        bar.addView(tool);
        TextView grid = MainActivity.chip(a, "Grade " + AutomationView.GRID_NAMES[view.gridIndex()], null);
        grid.setOnClickListener(v -> new KDialog.Builder(a).setTitle("Grade").setItems(AutomationView.GRID_NAMES, (d, i) -> {
            view.setGridIndex(i);
            grid.setText("Grade " + AutomationView.GRID_NAMES[i]);
        }).show());
        bar.addView(grid);
        // Clears the lane of whichever parameter the view shows at tap time.
        bar.addView(MainActivity.chip(a, "Limpar", v -> {
            a.params.clear(view.param());
            a.changed();
        }));
        // Edits by touch count as changes; the view reports each lifted finger as a click.
        view.setOnClickListener(v -> a.changed());

        return MainActivity.section(a, bar, view);
    }
}
