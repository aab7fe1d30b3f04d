/*
 * Finishes the share menu's slide-out started by SearchViewModel.onConnectStatus. When the slide
 * ends, the menu snaps back to translationY 0 and stays shown if the share device has reconnected
 * meanwhile. Otherwise it is hidden and firstMenuShow is cleared. A cancelled slide hides the menu
 * but leaves that flag as it was.
 */
package app.share;

import android.animation.Animator;
import android.view.View;

import com.ui.BottomRadioGroup;

public final class ShareMenuHideListener implements Animator.AnimatorListener {
	public final BottomRadioGroup menuGroup;
	public final SearchViewModel viewModel;

	@Override
	public final void onAnimationRepeat(Animator animator) {

	}

	public ShareMenuHideListener(SearchViewModel viewModel, BottomRadioGroup menuGroup) {
		this.viewModel = viewModel;
		this.menuGroup = menuGroup;
	}

	@Override
	public final void onAnimationCancel(Animator animation) {
		this.menuGroup.setShowMenu(false);
		this.menuGroup.setVisibility(View.GONE);
	}

	@Override
	public final void onAnimationEnd(Animator animation) {
		// A device connected while the menu slid out (a switch) keeps the menu in place.
		if (viewModel.shareManager.getShareDevice().isConnected()) {
			this.menuGroup.setTranslationY(0.0F);
			return;
		}
		this.menuGroup.setShowMenu(false);
		this.menuGroup.setVisibility(View.GONE);
		viewModel.firstMenuShow = false;
	}

	@Override
	public final void onAnimationStart(Animator animation) {
	}
}
