package com.solvivan.advanced;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import com.solvivan.advanced.view.MainPagerAdapter;
import com.solvivan.gba.gameboyadvancedemulator.R;

/**
 * The launcher: page 0 the bundled catalogue, page 1 the online list.
 */
public class HomeActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ViewPager pager = new ViewPager(this);
        pager.setId(R.id.home_pager);
        pager.setAdapter(new MainPagerAdapter(getSupportFragmentManager()));
        setContentView(pager);
    }
}
