/*
 * Finishes the share menu's slide-in started by SearchViewModel.onConnectStatus. On the first
 * show, the menu becomes visible only when the slide ends; on later shows, it becomes visible as
 * soon as the slide starts. The end marks the menu shown and clears firstMenuShow, while a cancel
 * only marks it shown.
 */
package app.share;

import android.animation.Animator;
import android.view.View;

import com.ui.BottomRadioGroup;

public final class ShareMenuShowListener implements Animator.AnimatorListener {
	public final BottomRadioGroup menuGroup;
	public final SearchViewModel viewModel;

	public ShareMenuShowListener(SearchViewModel viewModel, BottomRadioGroup menuGroup) {
		this.viewModel = viewModel;
		this.menuGroup = menuGroup;
	}

	@Override
	public final void onAnimationStart(Animator animator) {
		if (!viewModel.firstMenuShow) {
			this.menuGroup.setVisibility(View.VISIBLE);
		}

	}

	@Override
	public final void onAnimationEnd(Animator animation) {
		this.menuGroup.setShowMenu(true);
		if (viewModel.firstMenuShow) {
			this.menuGroup.setVisibility(View.VISIBLE);
		}

		viewModel.firstMenuShow = false;
	}

	@Override
	public final void onAnimationCancel(Animator animation) {
		this.menuGroup.setShowMenu(true);
	}

	@Override
	public final void onAnimationRepeat(Animator animation) {
	}
}
