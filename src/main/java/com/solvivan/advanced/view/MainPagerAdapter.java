/*
 * Supplies the two pages of a fragment pager: a FireGBAFragment at page 0 and a
 * FavoritesArcadeFragment at page 1.
 */
package com.solvivan.advanced.view;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.solvivan.advanced.FavoritesArcadeFragment;
import com.solvivan.advanced.FireGBAFragment;

public class MainPagerAdapter extends FragmentPagerAdapter {
    public MainPagerAdapter(FragmentManager fm) {
        super(fm);
        new FavoritesArcadeFragment();
    }

    @Override
    public Fragment getItem(int position) {
        if (position == 0) {
            return new FireGBAFragment();
        }
        else if (position == 1){
            return new FavoritesArcadeFragment();
        }
        // Positions other than 0 and 1 fall back to a FireGBAFragment, though getCount limits the
        // pager to those two.
        return new FireGBAFragment();
    }

    @Override
    public int getCount() {
        return 2;
    }
}
