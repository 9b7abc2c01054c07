package com.pelrerix.app;

import android.widget.RadioGroup;

public final class ModeRadioListener implements RadioGroup.OnCheckedChangeListener {
    public final MainActivity activity;

    public ModeRadioListener(MainActivity act) {
        this.activity = act;
    }

    @Override
    public final void onCheckedChanged(RadioGroup group, int checkedId) {
        MainActivity act = this.activity;
        if (!act.modeSyncing) {
            if (checkedId == R.id.rbAuto) {
                if (act.hasAcceptedTerms()) {
                    act.setVoiceMode(false, true);
                } else {
                    act.showTermsDialog(false);
                    act.syncModeRadio();
                }
            } else {
                act.setVoiceMode(checkedId == R.id.rbVoice, true);
            }
        }
    }
}
