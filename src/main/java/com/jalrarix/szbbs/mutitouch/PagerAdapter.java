package com.jalrarix.szbbs.mutitouch;

/**
 * ViewPager 的适配器，沿用以 View 为容器的 instantiateItem/destroyItem/startUpdate/finishUpdate
 */
public abstract class PagerAdapter extends android.support.v4.view.PagerAdapter {
}
