/*
 * Shows a static about screen whose toolbar gets a back icon, a fixed white title and up
 * navigation. onCreate inflates the layout before setting up the toolbar because findViewById
 * needs the inflated views.
 */
package com.alibaba.ailabs.ar.androidar;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;


public class AboutActivity extends AppCompatActivity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_about);

    onCreateToolbar();
  }

  public void onCreateToolbar() {
    Toolbar myToolbar = (Toolbar) findViewById(R.id.toolbar_about);
    myToolbar.setNavigationIcon(getResources().getDrawable(R.drawable.back));
    myToolbar.setTitle("关于火眼");

    myToolbar.setTitleTextColor(Color.WHITE);
    setSupportActionBar(myToolbar);
    // Toolbar 设置返回键
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
  }

}
