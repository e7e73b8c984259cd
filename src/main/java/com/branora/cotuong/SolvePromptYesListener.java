/*
 * Reuses OptionClickListener, so answering yes opens the target board by the same path as the
 * board list.
 */
package com.branora.cotuong;

import android.content.DialogInterface;

/**
 * The "solve board N first" prompt's yes: opens board solveTargetIndex as choosing it in the
 * board list does.
 */
final class SolvePromptYesListener implements DialogInterface.OnClickListener {
	private MainActivity activity;

	SolvePromptYesListener(MainActivity activity) {
		this.activity = activity;
	}

	public final void onClick(DialogInterface dialog, int which) {
		// The dialog's own which is ignored; solveTargetIndex takes its place as the chosen list
		// position.
		new OptionClickListener(activity).onClick(dialog, activity.solveTargetIndex);
	}
}
