package com.alvano.mayi.ui.pulltorefresh;

/**
 * 下拉/上拉提示文字：拉动中、松开即刷新、正在刷新。
 */
public interface ILoadingLayout {

	void setPullLabel(CharSequence pullLabel);

	void setRefreshingLabel(CharSequence refreshingLabel);

	void setReleaseLabel(CharSequence releaseLabel);
}
