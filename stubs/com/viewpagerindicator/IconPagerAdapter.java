// Stand-in for the ViewPagerIndicator library's IconPagerAdapter (com.viewpagerindicator), which no
// registry serves: the interface as ProBannerAdapter implements it.
package com.viewpagerindicator;

public interface IconPagerAdapter {
    int getIconResId(int index);

    int getCount();
}
