package org.cocos2dx.cpp;

import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

/**
 * Sets the display cutout mode; callers must run on API 28 or later.
 */
final class DisplayCutoutModeHelper
{
	private DisplayCutoutModeHelper()
	{
	}

	@RequiresApi(28)
	static void setLayoutInDisplayCutoutMode(
		@NonNull WindowManager.LayoutParams layoutParams, int mode)
	{
		// The field exists only from API 28; calling this on earlier levels fails at runtime.
		layoutParams.layoutInDisplayCutoutMode = mode;
	}
}
